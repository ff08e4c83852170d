package com.cydalix.wmutils.logging.util;

import com.cydalix.wmutils.logging.OutputManager;
import com.cydalix.wmutils.logging.WMLogConfiguration;
import com.cydalix.wmutils.logging.output.ApplicationOutputManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Parses, edits, and rewrites a logging configuration file.
 */
public class ParsedConfiguration {

    // fields
    public Set<String> loggerNames = new HashSet<String>();
    public Set<String> appenderNames = new HashSet<String>();
    private Properties props = null;

    // methods
    public ParsedConfiguration(Properties props) {
        this.props = props;

        // make sure to always include the root logger
        loggerNames.add("log4j.rootLogger");

        // extract all of the logger and appender names from the config
        for (Object obj : props.keySet()) {
            String key = (String) obj;
            if (key.startsWith("log4j.appender.")) {
                // ignore any appender sub-properties (containing dots)
                String name = key.replace("log4j.appender.", "");
                if (name.indexOf('.') == -1) {
                    appenderNames.add(name.trim());
                }
            } else if (key.startsWith("log4j.logger.")) {
                // The full key, including the "log4j.logger." prefix, is kept because it is used
                // directly as a property key.
                loggerNames.add(key.trim());
            }
        }
    }

    /**
     * Make modifications to the logger configurations for the auto-appenders: merging "auto" appenders
     * with the loggers that contain their names.
     *
     * @param autoAppenders The map of the possible auto-appenders.
     */
    public void consolidateAppenders(Map<String, OutputManager> autoAppenders) {
        // for each logger, merge any non-existing "auto" appenders with it
        for (String loggerName : loggerNames) {
            // get and parse config for appenders
            String value = props.getProperty(loggerName, "");
            // Only the root key can be missing here. "".split gives one empty part, so the level
            // becomes "" with no appenders.
            ParsedLoggerConfiguration parsed = new ParsedLoggerConfiguration(value);

            // must handle root logger specially
            if (loggerName.equals("log4j.rootLogger")) {
                parsed.setRootLoggerDefaults();
            }

            // merge
            parsed.consolidateAppenders(appenderNames, autoAppenders);

            // This rewrites the line. For example, "DEBUG,A1,unknown" becomes "DEBUG, A1".
            // appenderNames may grow here, so this must run before mergeAppenders, which only
            // visits names in that set.
            props.setProperty(loggerName, parsed.getValue());
        }
    }

    /**
     * Adds properties for the auto-appenders when those appenders do not otherwise exist in the config.
     *
     * @param autoAppenders The map of auto appenders to be configured.
     */
    public void mergeAppenders(Map<String, OutputManager> autoAppenders) {
        // for each appender, add its properties to the config properties
        for (String appenderName : appenderNames) {
            OutputManager manager = autoAppenders.get(appenderName);
            // An appender whose prefix key already exists is left as configured. Auto properties
            // also never overwrite existing keys.
            if (manager != null && props.getProperty(manager.getAppenderPrefix()) == null) {
                PropertiesUtil.merge(manager.getProperties(), props);
            }
        }
    }

    /**
     * Represents and edits a single logger configuration.
     */
    private static class ParsedLoggerConfiguration {

        // fields
        public String name;
        public Set<String> appenderNames;
        public String level;

        // methods
        public ParsedLoggerConfiguration(String value) {
            // initialize fields
            name = null;
            appenderNames = new HashSet<String>();
            level = null;

            // parse the configuration
            String[] parts = value.split(",");
            // The first comma-separated part is the level and may be empty, as in ", A1". The
            // remaining parts are appender names, and duplicates collapse.
            level = parts[0].trim();
            for (int i = 1; i < parts.length; i++) {
                appenderNames.add(parts[i].trim());
            }
        }

        /**
         * Merges any appenders of this logger configuration that can be auto-generated.
         *
         * @param allAppenderNames The set of all appenders already in the configuration.
         * @param autoAppenders    The map of possible auto-generated appenders.
         */
        public void consolidateAppenders(Set<String> allAppenderNames, Map<String, OutputManager> autoAppenders) {
            // Known appenders stay, and auto-creatable ones are registered in the shared set so
            // later loggers and mergeAppenders see them. All others are dropped from this logger.
            for (Iterator<String> iter = appenderNames.iterator(); iter.hasNext();) {
                String appenderName = iter.next();
                if (allAppenderNames.contains(appenderName)) {
                    // appender already exists, do nothing
                } else if (autoAppenders.containsKey(appenderName)) {
                    // appender will be auto-created
                    allAppenderNames.add(appenderName);
                } else {
                    // remove the reference to this non-existing appender
                    iter.remove();
                }
            }
        }

        public void setRootLoggerDefaults() {
            if (appenderNames.isEmpty()) {
                appenderNames.add(ApplicationOutputManager.APPLICATION_NAME);
            }
            // An empty level falls back to the default. The "application" appender added above
            // survives the later consolidation only if it is defined or auto-creatable.
            if (level.trim().length() == 0) {
                level = WMLogConfiguration.DEFAULT_LOG_LEVEL.toString();
            }
        }

        public String getValue() {
            // Appenders come out in HashSet order, which may differ from the input order.
            StringBuilder buf = new StringBuilder();
            buf.append(level);
            for (String appenderName : appenderNames) {
                buf.append(", ");
                buf.append(appenderName);
            }
            return buf.toString();
        }
    }
}
