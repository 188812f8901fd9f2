package com.ibm.rmi.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that remember where each value came from (a file, system properties, ORB.init,
 * the command line) and which names were read, so that unread names can be reported.
 */
public class SourcedProperties extends Properties {
    /**
     * Maps each key to the source recorded when it was last set; a key put while no default source
     * is set keeps whatever source it had before.
     */
    private final Map sources = new HashMap();
    private final Set used = new HashSet();
    private String defaultSource;
    private String latestSource;

    public SourcedProperties() {
    }

    /** Copies the given properties, all from one source. */
    public SourcedProperties(Properties from, String source) {
        if (from != null)
            for (Iterator i = from.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                setProperty((String) e.getKey(), (String) e.getValue(), source);
            }
    }

    /** The source recorded for values put without one; null stops recording one. */
    public void setDefaultSource(String source) {
        defaultSource = source;
    }

    /**
     * With no default source this neither changes the key's recorded source nor the latest source.
     */
    public synchronized Object put(Object key, Object value) {
        if (defaultSource != null)
            record(key, defaultSource);
        return super.put(key, value);
    }

    public synchronized Object setProperty(String key, String value, String source) {
        Object old = super.put(key, value);
        record(key, source);
        return old;
    }

    private void record(Object key, String source) {
        sources.put(key, source);
        latestSource = source;
    }

    public String getSource(String key) {
        return (String) sources.get(key);
    }

    /** The source of the value set last. */
    public String getLatestSource() {
        return latestSource;
    }

    public String getProperty(String key) {
        // Records the name even when it holds no value, so names asked for but never set are
        // tracked too.
        used.add(key);
        return super.getProperty(key);
    }

    /** Marks a name read later, while the ORB runs, so it is not reported as unread. */
    public void setDynamicProperty(String key) {
        used.add(key);
    }

    /** The names that hold a value and were never read. */
    public Set getUnusedProperties() {
        // Works on a copy so removing the read names leaves the table itself unchanged; names read
        // but never set cannot appear here.
        Set unused = new HashSet(keySet());
        unused.removeAll(used);
        return unused;
    }
}
