/*
 * Runs WMLogConfiguration end to end against a temporary wm.home. Each test writes a properties
 * file into its etc folder, configures log4j from it, logs, then inspects the live appenders, the
 * files under the log folder or the captured console streams. Setup pins the app name to "orders"
 * and resets log4j, so file names such as orders.log are known.
 */
package com.cydalix.wmutils.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydalix.wmutils.logging.appender.ExtendedDailyRollingFileAppender;
import com.cydalix.wmutils.logging.appender.ListAppender;
import com.cydalix.wmutils.logging.output.FileOutputManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.varia.NullAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WMLogConfigurationTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    /**
     * These buffers receive everything written to System.out and System.err during a test,
     * including log4j's own error reports on System.err.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        System.setProperty("wm.home", home.getRoot().getPath());
        System.setProperty(AppNameFactory.APP_NAME_PROPERTY, "orders");
        // Redirected before any configuring, so outputs the test creates write into the buffers.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        LogManager.resetConfiguration();
    }

    @After
    public void tearDown() {
        // Reset comes before the streams are restored, so no appender from this test keeps writing
        // to them or carries into the next test.
        LogManager.resetConfiguration();
        System.setOut(stdout);
        System.setErr(stderr);
        System.clearProperty("wm.home");
        System.clearProperty(AppNameFactory.APP_NAME_PROPERTY);
    }

    private void configure(String... lines) throws IOException {
        // TemporaryFolder.newFolder fails if etc already exists, so this helper can run only once
        // per test.
        File etc = home.newFolder("etc");
        Files.write(new File(etc, "test.properties").toPath(), Arrays.asList(lines));
        // Only the bare name is passed; UtilTest shows loadProperties falling back to wm.home/etc.
        WMLogConfiguration.configure("test.properties");
    }

    private String read(String logFileName) throws IOException {
        return new String(Files.readAllBytes(new File(home.getRoot(), "log/" + logFileName).toPath()),
                StandardCharsets.UTF_8);
    }

    private String host() throws IOException {
        // Keeps only the first label of the host name, e.g. "node7.lan" gives "node7", the form
        // these tests expect %h to print.
        return InetAddress.getLocalHost().getHostName().split("\\.")[0];
    }

    @Test
    public void configureCompletesTheFileWithDefaultsAndStandardOutputs() throws IOException {
        // The file names no root logger, an appender that exists nowhere, a redefined Console and
        // just one option of application.
        configure("log4j.logger.a=DEBUG, nosuch, Console",
                "log4j.appender.Console=" + ListAppender.class.getName(),
                "log4j.appender.Console.layout=org.apache.log4j.PatternLayout",
                "log4j.appender.application.maxRolledFiles=3");

        Logger root = Logger.getRootLogger();
        // Root still gets INFO and the application appender, whose maxRolledFiles of 3 comes from
        // the file merged with the standard definition.
        assertEquals(WMLogConfiguration.DEFAULT_LOG_LEVEL, root.getLevel());
        ExtendedDailyRollingFileAppender application = (ExtendedDailyRollingFileAppender) root
                .getAppender("application");
        assertEquals("3", application.getMaxRolledFiles());

        Logger a = Logger.getLogger("a");
        assertEquals(Level.DEBUG, a.getLevel());
        a.info("kept");
        // Console kept the file's ListAppender and plain PatternLayout, whose default %m%n adds
        // the line separator.
        assertEquals(Arrays.asList("kept" + System.lineSeparator()),
                ((ListAppender) a.getAppender("Console")).getMessages());
        // The unknown appender name must not make log4j report an error.
        assertFalse(err.toString(), err.toString().contains("nosuch"));
    }

    @Test
    public void applicationBillingAndSecurityLogsAreWrittenInTheLogFolder() throws IOException {
        configure("log4j.rootLogger=INFO, application",
                "log4j.logger.billing=INFO, billing",
                "log4j.logger.security=INFO, security");

        Logger.getRootLogger().info("started");
        Logger.getLogger("billing").info("charged");
        Logger.getLogger("security").info("signed in");

        ExtendedDailyRollingFileAppender application = (ExtendedDailyRollingFileAppender) Logger
                .getRootLogger().getAppender("application");
        // With no options in the file, application uses the standard date pattern and keeps 7
        // rolled files.
        assertEquals(FileOutputManager.DAILY_ROLLING_DATE_PATTERN, application.getDatePattern());
        assertEquals("7", application.getMaxRolledFiles());
        // Each standard output writes its own file named from the app name.
        String[][] expected = { { "orders.log", "started" }, { "orders-billing", "charged" },
                { "orders-security", "signed in" } };
        for (String[] fileAndMessage : expected) {
            String log = read(fileAndMessage[0]);
            assertTrue(log, log.contains(fileAndMessage[1]));
            // The default pattern prints host then app name between spaces, e.g. " node7 orders ".
            assertTrue(log, log.contains(" " + host() + " orders "));
        }
        // The root event reaches only its own appender, not billing's file.
        assertFalse(read("orders-billing").contains("started"));
    }

    @Test
    public void listKeepsBareMessagesAndNullWritesNothing() throws IOException {
        configure("log4j.rootLogger=INFO, List",
                "log4j.logger.quiet=INFO, Null",
                "log4j.additivity.quiet=false");

        Logger.getRootLogger().info("one");
        Logger.getRootLogger().info("two");
        Logger quiet = Logger.getLogger("quiet");
        quiet.info("nobody hears");

        ListAppender list = (ListAppender) Logger.getRootLogger().getAppender("List");
        // Unlike Console above, List's standard layout keeps messages without a line separator,
        // and quiet's event never reaches it because additivity is off.
        assertEquals(Arrays.asList("one", "two"), list.getMessages());
        assertTrue(quiet.getAppender("Null") instanceof NullAppender);
        // Nothing reached System.out, so neither output writes to the console.
        assertEquals("", out.toString());
    }

    @Test
    public void defaultLayoutConvertsAppNamePerEventAndHost() throws IOException {
        configure("log4j.rootLogger=INFO, List",
                "log4j.appender.List.layout.ConversionPattern=%a@%h %m");

        Logger.getRootLogger().info("first");
        // The change shows up in the next event, as AppNameFactory reads the property on each
        // call.
        System.setProperty(AppNameFactory.APP_NAME_PROPERTY, "payments");
        Logger.getRootLogger().info("second");

        ListAppender list = (ListAppender) Logger.getRootLogger().getAppender("List");
        assertEquals(Arrays.asList("orders@" + host() + " first", "payments@" + host() + " second"),
                list.getMessages());
    }

    @Test
    public void fileOutputManagerGivesAWorkingRollingFileOutput() throws IOException {
        FileOutputManager manager = new FileOutputManager("audit", "audit.log");
        manager.setMaxRolledFiles(3);
        manager.setCompression(true);
        manager.setArchiveDir("archive");
        Properties props = manager.getProperties();

        String prefix = "log4j.appender.audit";
        File logFile = new File(home.getRoot(), "log/audit.log");
        assertEquals(ExtendedDailyRollingFileAppender.class.getName(), props.getProperty(prefix));
        // The File value is the given name under wm.home's log folder.
        assertEquals(logFile.getPath(), props.getProperty(prefix + ".File"));
        assertEquals("3", props.getProperty(prefix + ".maxRolledFiles"));
        assertEquals("true", props.getProperty(prefix + ".compression"));
        assertEquals("archive", props.getProperty(prefix + ".archiveDir"));

        manager.setMaxRolledFiles(null);
        manager.setCompression(false);
        props = manager.getProperties();
        // A null maxRolledFiles and compression off leave their keys out instead of writing empty
        // or false values.
        assertFalse(props.containsKey(prefix + ".maxRolledFiles"));
        assertFalse(props.containsKey(prefix + ".compression"));

        props.setProperty("log4j.rootLogger", "INFO, audit");
        PropertyConfigurator.configure(props);
        Logger.getRootLogger().info("audited");
        // Expected line part: app name, thread, level padded to five by %-5p, logger name root,
        // message.
        assertTrue(read("audit.log").contains(" orders [main] INFO  root - audited"));
    }

}
