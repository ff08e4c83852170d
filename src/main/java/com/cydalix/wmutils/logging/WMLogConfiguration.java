package com.cydalix.wmutils.logging;

import com.cydalix.wmutils.logging.output.ApplicationOutputManager;
import com.cydalix.wmutils.logging.output.BillingOutputManager;
import com.cydalix.wmutils.logging.output.ConsoleOutputManager;
import com.cydalix.wmutils.logging.output.ListOutputManager;
import com.cydalix.wmutils.logging.output.NullOutputManager;
import com.cydalix.wmutils.logging.output.SecurityOutputManager;
import com.cydalix.wmutils.logging.util.FileUtil;
import com.cydalix.wmutils.logging.util.ParsedConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;

/**
 * Configures log4j from a properties file, adding the standard outputs its loggers name.
 */
public class WMLogConfiguration {

    // constants
    public static final Level DEFAULT_LOG_LEVEL = Level.INFO;

    /**
     * Loads the file as FileUtil.loadProperties finds it, completes it with the standard outputs
     * and hands it to log4j.
     *
     * @param fileName Name of the configuration file.
     */
    public static void configure(String fileName) {
        Properties props = FileUtil.loadProperties(fileName);
        Map<String, OutputManager> autoAppenders = new HashMap<String, OutputManager>();
        OutputManager[] managers = { new ApplicationOutputManager(), new BillingOutputManager(),
                new SecurityOutputManager(), new ConsoleOutputManager(), new ListOutputManager(),
                new NullOutputManager() };
        for (OutputManager manager : managers) {
            autoAppenders.put(manager.getName(), manager);
        }
        ParsedConfiguration parsed = new ParsedConfiguration(props);
        parsed.consolidateAppenders(autoAppenders);
        parsed.mergeAppenders(autoAppenders);
        PropertyConfigurator.configure(props);
    }

}
