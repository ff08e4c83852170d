/*
 * Configures the file output named "security", whose log file name joins the application name and
 * that output name.
 */
package com.cydalix.wmutils.logging.output;

import com.cydalix.wmutils.logging.AppNameFactory;

/**
 * Output manager for security log file
 */
public class SecurityOutputManager extends FileOutputManager {

    // constants
    public static final String SECURITY_NAME = "security";

    // constructors
    public SecurityOutputManager() {
        super(SECURITY_NAME);
    }

    // getters/setters
    @Override
    public String getLogFileName() {
        // For an application name of "myapp" this gives "myapp-security".
        return AppNameFactory.getAppName() + "-" + SECURITY_NAME;
    }

}
