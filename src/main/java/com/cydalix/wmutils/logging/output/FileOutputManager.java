/*
 * Builds appender properties for a log file that rolls over by date. The constructor fills in
 * defaults through the setters: a daily date pattern, seven rolled files kept, no compression and
 * no archive directory. getProperties starts from the base properties and adds, under the appender
 * prefix, the file path and date pattern. It adds the compression, rolled-file limit and archive
 * directory only when they are set. Subclasses override getLogFileName to derive the file name.
 */
package com.cydalix.wmutils.logging.output;

import com.cydalix.wmutils.logging.OutputManager;
import com.cydalix.wmutils.logging.appender.ExtendedDailyRollingFileAppender;
import com.cydalix.wmutils.logging.util.FileUtil;

import java.io.File;
import java.util.Properties;

/**
 * Output manager for a log file.
 */
public class FileOutputManager extends OutputManager {

    // constants
    public static final String DAILY_ROLLING_DATE_PATTERN = "'.'yyyy-MM-dd";
    /**
     * Passing null to setMaxRolledFiles instead leaves the maxRolledFiles property out of
     * getProperties.
     */
    public static final Integer DEFAULT_MAX_ROLLED_FILES = 7;
    public static final boolean DEFAULT_COMPRESSION = false;

    // fields
    protected String logFileName;
    protected String rollingDatePattern;
    protected Integer maxRolledFiles;
    protected boolean compression;
    protected String archiveDir;

    // constructors
    protected FileOutputManager(String name) {
        // A subclass that passes a null file name must override getLogFileName, or the path will
        // end in the text "null".
        this(name, null);
    }

    public FileOutputManager(String name, String logFileName) {
        super(name);
        this.logFileName = logFileName;
        setRollingDatePattern(null);
        setMaxRolledFiles(DEFAULT_MAX_ROLLED_FILES);
        setCompression(DEFAULT_COMPRESSION);
        setArchiveDir(null);
    }

    // getters/setters
    @Override
    public Properties getProperties() {
        Properties ret = super.getProperties();
        ret.setProperty(getAppenderPrefix() + ".File", getLogFilePath());
        ret.setProperty(getAppenderPrefix() + ".DatePattern", getRollingDatePattern());
        // Compression is written only when it is true, so the default of false adds no property.
        if (getCompression()) {
            ret.setProperty(getAppenderPrefix() + ".compression", "true");
        }
        if (getMaxRolledFiles() != null) {
            ret.setProperty(getAppenderPrefix() + ".maxRolledFiles", String.valueOf(getMaxRolledFiles()));
        }
        if (getArchiveDir() != null) {
            ret.setProperty(getAppenderPrefix() + ".archiveDir", getArchiveDir());
        }
        return ret;
    }

    public String getRollingDatePattern() {
        return rollingDatePattern;
    }

    /**
     * Null restores the daily pattern, so a value set through this setter always gives a
     * DatePattern value.
     */
    public void setRollingDatePattern(String rollingDatePattern) {
        if (rollingDatePattern == null) {
            this.rollingDatePattern = DAILY_ROLLING_DATE_PATTERN;
        } else {
            this.rollingDatePattern = rollingDatePattern;
        }
    }

    public Integer getMaxRolledFiles() {
        return maxRolledFiles;
    }

    public void setMaxRolledFiles(Integer maxRolledFiles) {
        this.maxRolledFiles = maxRolledFiles;
    }

    public boolean getCompression() {
        return compression;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public String getArchiveDir() {
        return archiveDir;
    }

    public void setArchiveDir(String archiveDir) {
        this.archiveDir = archiveDir;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public String getLogFilePath() {
        // Resolves the log directory under the home directory and creates it if missing. With the
        // "/opt/wm" fallback home, this gives "/opt/wm/log/myapp.log".
        return FileUtil.getLogHome(true) + File.separator + getLogFileName();
    }

    @Override
    protected String getAppenderClassName() {
        return ExtendedDailyRollingFileAppender.class.getName();
    }

}
