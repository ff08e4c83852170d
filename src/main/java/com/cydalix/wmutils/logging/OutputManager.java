/*
 * Produces the log4j properties for one named appender: its class under log4j.appender.<name>, the
 * DefaultLayout and a conversion pattern. Subclasses supply the appender class and may override
 * either public getter to change the result.
 */
package com.cydalix.wmutils.logging;

import com.cydalix.wmutils.logging.layout.DefaultLayout;

import java.util.Properties;

/**
 * A named log4j output that can give the properties that define it.
 */
public abstract class OutputManager {

    // constants
    public static final String DEFAULT_CONVERSION_PATTERN = "%d{ISO8601} %h %a [%t] %-5p %c - %m%n";

    // fields
    protected String name;

    // constructors
    public OutputManager(String name) {
        this.name = name;
    }

    // getters/setters
    public String getName() {
        return name;
    }

    public String getAppenderPrefix() {
        // With name "application" the prefix is "log4j.appender.application"; every key set below
        // extends it.
        return "log4j.appender." + name;
    }

    public Properties getProperties() {
        Properties ret = new Properties();
        ret.setProperty(getAppenderPrefix(), getAppenderClassName());
        ret.setProperty(getAppenderPrefix() + ".layout", DefaultLayout.class.getName());
        ret.setProperty(getAppenderPrefix() + ".layout.ConversionPattern", getConversionPattern());
        return ret;
    }

    /**
     * The %h and %a in the default pattern are converted by DefaultLayout, the layout
     * getProperties always sets.
     */
    public String getConversionPattern() {
        return DEFAULT_CONVERSION_PATTERN;
    }

    protected abstract String getAppenderClassName();

}
