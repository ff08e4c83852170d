/*
 * Configures the file output named "application", whose log file takes the application name plus a
 * ".log" suffix.
 */
package com.cydalix.wmutils.logging.output;

import com.cydalix.wmutils.logging.AppNameFactory;

/**
 * Output manager for application log file
 */
public class ApplicationOutputManager extends FileOutputManager {

    // constants
    public static final String APPLICATION_NAME = "application";

    // constructors
    public ApplicationOutputManager() {
        super(APPLICATION_NAME);
    }

    // getters/setters
    @Override
    public String getLogFileName() {
        // For an application name of "myapp" this gives "myapp.log".
        return AppNameFactory.getAppName() + ".log";
    }

}
