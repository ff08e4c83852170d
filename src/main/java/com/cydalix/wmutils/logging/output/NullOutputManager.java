package com.cydalix.wmutils.logging.output;

import com.cydalix.wmutils.logging.OutputManager;

/**
 * Output manager for a null output.
 */
public class NullOutputManager extends OutputManager {

    // constants
    public static final String NULL_NAME = "Null";

    // constructors
    public NullOutputManager() {
        super(NULL_NAME);
    }

    // getters/setters
    @Override
    protected String getAppenderClassName() {
        // log4j's NullAppender discards every event, so loggers bound to this output produce
        // nothing.
        return "org.apache.log4j.varia.NullAppender";
    }

}
