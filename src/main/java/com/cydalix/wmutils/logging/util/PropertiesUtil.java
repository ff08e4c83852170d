package com.cydalix.wmutils.logging.util;

import java.util.Properties;

/**
 * Utility class for manipulating java.util.Properties.
 */
public class PropertiesUtil {

    /**
     * Merges the contents of a source Properties object with a target Properties object.  Key /
     * Value properties that already exist in the target are retained and are not overwritten.
     *
     * @param source The source properties
     * @param target The target properties; new values are added to it
     */
    public static void merge(Properties source, Properties target) {
        // The target wins on conflicts. Target A=1 with source A=2 keeps A=1 and warns on stderr.
        // Only keys stored directly in source are copied, and containsKey ignores the target's
        // defaults.
        for (Object obj : source.keySet()) {
            String key = (String) obj;

            // non-existing properties are added to target
            // otherwise they are skipped
            if (!target.containsKey(key)) {
                target.setProperty(key, source.getProperty(key));
            } else {
                System.err.println("Property: " + key + "=" + target.get(key)
                        + " will not be overridden with duplicate: " + key + "=" + source.get(key));
            }
        }
    }
}
