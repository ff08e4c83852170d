/*
 * Tests ExtendedDailyRollingFileAppender on files in a temporary folder. One test seeds rolled
 * files and checks that opening the appender archives, compresses and trims them. The other checks
 * the timer-driven forced roll of a file left idle past its roll time, the lock the timer writes
 * under, that close stops the timer, and that logging after the roll time cancels the forced roll.
 */
package com.cydalix.wmutils.logging.appender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtendedDailyRollingFileAppenderTest {

    private static final String DAILY = "'.'yyyy-MM-dd";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes UTF-8 text, gzipped when asked, so a test can seed both plain and already compressed
     * rolled files.
     */
    private File write(File file, String text, boolean gzip) throws IOException {
        try (OutputStream os = gzip ? new GZIPOutputStream(new FileOutputStream(file))
                : new FileOutputStream(file)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private String read(File file, boolean gzip) throws IOException {
        try (InputStream is = gzip ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0;) {
                bytes.write(buf, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    @Test
    public void openingTheFileArchivesTrimsAndCompressesRolledFiles() throws IOException {
        File root = dir.getRoot();
        // Four dated rolled files, one already gzipped, plus a non-dated file and another log's
        // rolled file that must be left alone.
        write(new File(root, "app.log.2026-12-10"), "day 10", false);
        write(new File(root, "app.log.2026-12-11.gz"), "day 11", true);
        write(new File(root, "app.log.2026-12-12"), "day 12", false);
        write(new File(root, "app.log.2026-12-13"), "day 13", false);
        write(new File(root, "app.log.bak"), "backup", false);
        write(new File(root, "other.log.2026-12-10"), "other", false);
        File archive = new File(root, "archive");

        // Arguments after the date pattern: keep 2 rolled files, compress them, and move them to
        // archive.
        ExtendedDailyRollingFileAppender appender = new ExtendedDailyRollingFileAppender(
                new PatternLayout("%m%n"), new File(root, "app.log").getPath(), DAILY, 2, true,
                archive.getPath());
        appender.close();

        String[] archived = archive.list();
        Arrays.sort(archived);
        // Only the two newest dates, 12 and 13, survive, both compressed into the archive; 10 and
        // the already compressed 11 are gone.
        assertArrayEquals(new String[] { "app.log.2026-12-12.gz", "app.log.2026-12-13.gz" }, archived);
        assertEquals("day 12", read(new File(archive, "app.log.2026-12-12.gz"), true));
        String[] left = root.list();
        Arrays.sort(left);
        // app.log is created on open; the backup and the other log's file stay because they don't
        // match app.log plus the date pattern.
        assertArrayEquals(new String[] { "app.log", "app.log.bak", "archive", "other.log.2026-12-10" },
                left);
    }

    @Test
    public void forcedRollRollsAnIdleFileButNotOneLoggedToAfterTheRollTime() throws Exception {
        File log = write(new File(dir.getRoot(), "app.log"), "yesterday\n", false);
        // One day back, 24 * 3600 * 1000 = 86,400,000 ms, so the file's last change falls in the
        // previous period.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        log.setLastModified(yesterday);
        // DAILY formats as a dot plus the date, so the roll target is app.log.<yesterday's date>.
        File rolled = new File(log.getPath() + new SimpleDateFormat(DAILY).format(new Date(yesterday)));

        final Thread[] timerThread = new Thread[1];
        final boolean[] writtenUnderLock = new boolean[1];
        final ExtendedDailyRollingFileAppender appender = new ExtendedDailyRollingFileAppender();
        appender.setLayout(new PatternLayout("%m%n") {
            @Override
            public String format(LoggingEvent event) {
                timerThread[0] = Thread.currentThread();
                // AppenderSkeleton.doAppend is synchronized on the appender, so this is true only
                // if the timer formats under that same lock.
                writtenUnderLock[0] = Thread.holdsLock(appender);
                return super.format(event);
            }
        });
        appender.setFile(log.getPath());
        appender.setDatePattern(DAILY);
        appender.setForceRoll("true");
        appender.setForceRollTestIntervalMillis(100);
        appender.activateOptions();
        try {
            for (int i = 0; i < 100 && !rolled.exists(); i++) {
                Thread.sleep(50);
            }
            // The rename comes first; the message is written under the same lock, so it is there
            // once the lock is free.
            synchronized (appender) {
                assertEquals("yesterday\n", read(rolled, false));
                assertTrue(read(log, false).startsWith(ExtendedDailyRollingFileAppender.ROLLOVER_MESSAGE));
            }
        } finally {
            appender.close();
        }
        // timerThread[0] is the thread that formatted the rollover message; it must end once the
        // appender is closed.
        timerThread[0].join(5000);
        assertFalse("close stops the timer thread", timerThread[0].isAlive());
        assertTrue("the timer writes under the lock doAppend takes", writtenUnderLock[0]);

        ExtendedDailyRollingFileAppender busy = new ExtendedDailyRollingFileAppender(
                new PatternLayout("%m%n"), new File(dir.getRoot(), "busy.log").getPath(), DAILY);
        // nextRollTime is reachable because the test shares the appender's package; setting it to
        // now puts the file past its roll time.
        busy.nextRollTime = System.currentTimeMillis();
        assertTrue(busy.shouldForceRoll());
        busy.doAppend(new LoggingEvent(Logger.class.getName(), Logger.getLogger("x"), Level.INFO,
                "after the roll time", null));
        // An event logged after the roll time clears the need to force a roll.
        assertFalse(busy.shouldForceRoll());
        busy.close();
    }

}
