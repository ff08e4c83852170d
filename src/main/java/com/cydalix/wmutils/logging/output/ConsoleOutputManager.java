/*
 * Configures the output named "Console", which is backed by the log4j console appender and uses
 * the base manager's defaults for everything else.
 */
package com.cydalix.wmutils.logging.output;

import com.cydalix.wmutils.logging.OutputManager;

/**
 * Output manager for the console/stdout.
 */
public class ConsoleOutputManager extends OutputManager {

    // constants
    public static final String CONSOLE_NAME = "Console";

    // constructors
    public ConsoleOutputManager() {
        super(CONSOLE_NAME);
    }

    // getters/setters
    @Override
    protected String getAppenderClassName() {
        return "org.apache.log4j.ConsoleAppender";
    }

}
