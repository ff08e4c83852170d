/*
 * Configures the output named "List", backed by the project's ListAppender, with a layout that
 * emits only the message text.
 */
package com.cydalix.wmutils.logging.output;

import com.cydalix.wmutils.logging.OutputManager;

/**
 * Output manager for a list output.
 */
public class ListOutputManager extends OutputManager {

    // constants
    public static final String LIST_NAME = "List";

    // constructors
    public ListOutputManager() {
        super(LIST_NAME);
    }

    // getters/setters
    @Override
    public String getConversionPattern() {
        // "%m" writes just the message, with no level, timestamp or line separator added.
        return "%m";
    }

    @Override
    protected String getAppenderClassName() {
        return "com.cydalix.wmutils.logging.appender.ListAppender";
    }

}
