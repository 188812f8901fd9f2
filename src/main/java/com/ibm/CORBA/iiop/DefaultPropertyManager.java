package com.ibm.CORBA.iiop;

import java.util.Properties;

/**
 * A property manager over one Properties object, set once the ORB has read the managed names.
 */
public abstract class DefaultPropertyManager implements PropertyManager {
    protected Properties props = new Properties();

    protected void setInitialProperties(Properties initial) {
        // This keeps the caller's object rather than a copy. Later setProperty calls write into
        // it.
        props = initial;
    }

    public String getProperty(String name) {
        return props.getProperty(name);
    }

    public boolean setProperty(String name, String value) {
        props.setProperty(name, value);
        // Every value is accepted.
        return true;
    }

    /** Names that an applet may give as URLs of property files; none by default. */
    public String[] getAppletURLPropertyNames() {
        return new String[0];
    }
}
