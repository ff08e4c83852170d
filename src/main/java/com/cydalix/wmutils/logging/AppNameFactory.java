package com.cydalix.wmutils.logging;

/**
 * Gives the application name that names the log files and fills %a.
 */
public class AppNameFactory {

    // constants
    public static final String APP_NAME_PROPERTY = "wm.app.name";
    public static final String DEFAULT_APP_NAME = "wm";

    /**
     * Reads the wm.app.name system property on every call, so a change is seen at once.
     */
    public static String getAppName() {
        return System.getProperty(APP_NAME_PROPERTY, DEFAULT_APP_NAME);
    }

}
