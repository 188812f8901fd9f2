package com.ibm.rmi.ras;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the ORB's user messages by key in the ORBMessages resource bundle.
 */
public final class Utility {
    private static final String BUNDLE = "com.ibm.rmi.ras.ORBMessages";

    private Utility() {
    }

    /** Returns the message for the key, or the key itself when the bundle has none. */
    public static String getMessage(String key) {
        try {
            // The bundle is looked up on every call. A missing bundle also throws
            // MissingResourceException, so the key comes back then too.
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
