/*
 * Extends log4j's daily rolling file appender with cleanup of rolled files and an optional
 * timer-driven rollover. Each time setFile opens a log, rolled copies of that log are handled in
 * three steps: they are moved to an archive directory, trimmed to a maximum count, and then
 * gzipped. activateOptions parses the string properties into the real* fields before the base
 * class opens the file. When forced rolling is on, a Timer task checks whether the roll time has
 * passed with nothing logged. If so, it appends a dummy event so that the base class rolls over.
 * lastLogTime and nextRollTime are shared between the logging thread and the timer thread, under
 * the appender's lock.
 */
package com.cydalix.wmutils.logging.appender;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class ExtendedDailyRollingFileAppender extends DailyRollingFileAppender {

	/**
	 * Message of the dummy event that forceRoll appends; the event is written to the new log file
	 * like any other event, so the text marks it as noise.
	 */
	public static final String ROLLOVER_MESSAGE = "daily log processing event, please ignore";
	private static final String COMPRESSION_SUFFIX = ".gz";

	/**
	 * Raw configuration strings, parsed only in activateOptions; null selects the default.
	 */
	private String maxRolledFiles;
	private String compression;
	private String archiveDir;

	// when enabled, a timer forces a rollover even if nothing has been logged since the roll time
	private String forceRoll;

	/**
	 * Parsed values used at runtime; a null or negative realMaxRolledFiles disables deletion.
	 */
	protected Integer realMaxRolledFiles;
	protected boolean realCompression;
	protected String realArchiveDir;
	protected boolean realForceRoll;
	/**
	 * Replaced on every setRealForceRoll call and accessed only while holding this appender's
	 * lock.
	 */
	protected Timer autorollTimer;
	/**
	 * Time of the last real or dummy event, compared with nextRollTime to tell whether logging has
	 * already caused the base class to roll.
	 */
	protected long lastLogTime;
	protected long nextRollTime;
	/**
	 * When positive, replaces both the one-hour timer period and the midnight roll time with now
	 * plus this interval.
	 */
	protected long forceRollTestIntervalMillis;
	protected final AutorollDummyLogger dummyLogger = new AutorollDummyLogger();

	/**
	 * Used for configuration-driven setup, where the setters run first and then activateOptions.
	 */
	public ExtendedDailyRollingFileAppender() {
		super();
		setRealMaxRolledFiles(null);
		setRealCompression(false);
		setRealArchiveDir(null);
		realForceRoll = false;
		forceRollTestIntervalMillis = 0;
	}

	public ExtendedDailyRollingFileAppender(Layout layout, String filename, String datePattern)
			throws IOException {
		this(layout, filename, datePattern, null, false, null);
	}

	public ExtendedDailyRollingFileAppender(Layout layout, String filename, String datePattern,
			Integer maxRolledFiles, boolean compression, String archiveDir) throws IOException {
		this(layout, filename, datePattern, maxRolledFiles, compression, archiveDir, 0);
	}

	public ExtendedDailyRollingFileAppender(Layout layout, String filename, String datePattern,
			Integer maxRolledFiles, boolean compression, String archiveDir,
			int autorollTimerSeconds) throws IOException {
		super(layout, filename, datePattern);
		setRealMaxRolledFiles(maxRolledFiles);
		setRealCompression(compression);
		setRealArchiveDir(archiveDir);
		realForceRoll = false;
		// A positive autorollTimerSeconds turns on forced rolling with that period, as
		// forceRollTestIntervalMillis does.
		forceRollTestIntervalMillis = autorollTimerSeconds * 1000L;
		// log4j's constructor opened the file before these settings were stored.
		setFile(filename, true, getBufferedIO(), getBufferSize());
		// As in activateOptions, forced rolling starts once the file is open.
		setRealForceRoll(autorollTimerSeconds > 0);
	}

	public String getMaxRolledFiles() {
		return (maxRolledFiles);
	}

	public void setMaxRolledFiles(String maxRolledFiles) {
		this.maxRolledFiles = maxRolledFiles;
	}

	public String getCompression() {
		return (compression);
	}

	public void setCompression(String compression) {
		this.compression = compression;
	}

	public String getArchiveDir() {
		return (archiveDir);
	}

	public void setArchiveDir(String archiveDir) {
		this.archiveDir = archiveDir;
	}

	public String getForceRoll() {
		return (forceRoll);
	}

	public void setForceRoll(String forceRoll) {
		this.forceRoll = forceRoll;
	}

	/**
	 * Parsing happens before super.activateOptions because the base class opens the file through
	 * the overridden setFile, which reads the real* values. A non-numeric maxRolledFiles throws
	 * NumberFormatException. parseBoolean maps anything other than "true" (ignoring case) to
	 * false, so "yes" turns compression off.
	 */
	@Override
	public void activateOptions() {
		if (getMaxRolledFiles() == null) {
			setRealMaxRolledFiles(null);
		} else {
			setRealMaxRolledFiles(Integer.parseInt(getMaxRolledFiles()));
		}
		if (getCompression() == null) {
			setRealCompression(false);
		} else {
			setRealCompression(Boolean.parseBoolean(getCompression()));
		}
		if (getArchiveDir() == null) {
			setRealArchiveDir(null);
		} else {
			setRealArchiveDir(getArchiveDir());
		}
		super.activateOptions();
		if (getForceRoll() == null) {
			setRealForceRoll(false);
		} else {
			setRealForceRoll(Boolean.parseBoolean(getForceRoll()));
		}
	}

	public long getForceRollTestIntervalMillis() {
		return (forceRollTestIntervalMillis);
	}

	public void setForceRollTestIntervalMillis(long forceRollTestIntervalMillis) {
		this.forceRollTestIntervalMillis = forceRollTestIntervalMillis;
	}

	public long getNextRollTime() {
		return (nextRollTime);
	}

	protected void setRealMaxRolledFiles(Integer realMaxRolledFiles) {
		this.realMaxRolledFiles = realMaxRolledFiles;
	}

	protected Integer getRealMaxRolledFiles() {
		return (realMaxRolledFiles);
	}

	protected boolean getRealCompression() {
		return (realCompression);
	}

	protected void setRealCompression(boolean realCompression) {
		this.realCompression = realCompression;
	}

	protected void setRealArchiveDir(String realArchiveDir) {
		this.realArchiveDir = realArchiveDir;
	}

	protected String getRealArchiveDir() {
		return (realArchiveDir);
	}

	protected boolean getRealForceRoll() {
		return (realForceRoll);
	}

	/**
	 * Any running timer is cancelled first, so each call leaves at most one timer. When rolling is
	 * enabled at 14:30 with no test interval, the task first runs at the next midnight and then
	 * every hour.
	 */
	protected void setRealForceRoll(boolean realForceRoll) {
		this.realForceRoll = realForceRoll;
		synchronized (this) {
			if (autorollTimer != null) {
				autorollTimer.cancel();
				autorollTimer = null;
			}
			if (realForceRoll) {
				calculateNextRollTime();
				Date startDate = new Date(nextRollTime);
				autorollTimer = new Timer();
				long interval;
				if (forceRollTestIntervalMillis > 0) {
					interval = forceRollTestIntervalMillis;
				} else {
					interval = 3600000L;
				}
				autorollTimer.scheduleAtFixedRate(new AutorollTimerTask(this), startDate, interval);
			}
		}
	}

	@Override
	public synchronized void close() {
		// The timer thread is not a daemon, so it is cancelled with the appender.
		setRealForceRoll(false);
		super.close();
	}

	/**
	 * Records real logging, so that shouldForceRoll can see that an event after the roll time
	 * already triggered the base class rollover.
	 */
	@Override
	protected void subAppend(LoggingEvent event) {
		synchronized (this) {
			lastLogTime = System.currentTimeMillis();
		}
		super.subAppend(event);
	}

	@Override
	public void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
			throws IOException {
		super.setFile(fileName, append, bufferedIO, bufferSize);
		File logFile = new File(fileName);
		// A bare file name has no parent, so rolled files are looked for in the current directory.
		File directory = logFile.getParent() != null ? new File(logFile.getParent()) : new File(".");
		File archive = directory;
		// If the archive directory cannot be created, or the path is not a directory, rolled files
		// stay next to the log.
		if (getRealArchiveDir() != null) {
			File tmp = new File(getRealArchiveDir());
			if (!tmp.exists()) {
				tmp.mkdirs();
			}
			if (tmp.exists() && tmp.isDirectory()) {
				archive = tmp;
			}
		}
		if (!archive.equals(directory)) {
			// Moving comes first, so the trimming and compression below see every rolled file in
			// one place.
			archiveFiles(archive, findRolledLogFiles(directory, logFile.getName()));
		}
		// A limit of zero deletes every rolled file in the archive.
		if (getRealMaxRolledFiles() != null && getRealMaxRolledFiles() >= 0) {
			deleteExcessFiles(findRolledLogFiles(archive, logFile.getName()));
		}
		// Compression runs after trimming, so files about to be deleted are not compressed first.
		if (getRealCompression()) {
			compressFiles(findRolledLogFiles(archive, logFile.getName()));
		}
		if (realForceRoll) {
			calculateNextRollTime();
		}
	}

	private List<File> findRolledLogFiles(File directory, final String fileName) {
		return (Arrays.asList(directory.listFiles(new RolledFileFilter(directory, fileName))));
	}

	protected void archiveFiles(File archive, List<File> files) {
		for (File file : files) {
			file.renameTo(new File(archive, file.getName()));
		}
	}

	/**
	 * Sorting by path puts older files first when the date suffix sorts lexically. For example,
	 * five files with a limit of three delete the first two. Arrays.asList gives a fixed-size
	 * list, which can still be sorted in place.
	 */
	protected void deleteExcessFiles(List<File> files) {
		int numToDelete = files.size() - getRealMaxRolledFiles();
		if (numToDelete > 0) {
			Collections.sort(files);
			for (File file : files) {
				file.delete();
				if (--numToDelete <= 0) {
					break;
				}
			}
		}
	}

	/**
	 * Skips files that are already gzipped. It replaces any existing .gz of the same name and
	 * reads each file wholly into memory before writing it.
	 */
	protected void compressFiles(List<File> files) {
		for (File file : files) {
			if (file.getName().endsWith(COMPRESSION_SUFFIX)) {
				continue;
			}

			if (file.exists()) {
				File compressedFile = new File(file.getPath() + COMPRESSION_SUFFIX);
				if (compressedFile.exists()) {
					compressedFile.delete();
				}
				FileOutputStream fos = null;
				GZIPOutputStream gzos;
				byte[] bytes = null;
				try {
					bytes = readCompletely(file);
				} catch (IOException ioe) {
					// An unreadable file is left uncompressed and kept.
					continue;
				}
				try {
					fos = new FileOutputStream(compressedFile);
					gzos = new GZIPOutputStream(fos);
					gzos.write(bytes);
					gzos.close();
					fos.close();
				} catch (IOException ioe) {
					// A partial .gz is closed and removed, and the original is kept. The original is
					// deleted only after a complete write.
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException closeFailure) {
							// the partial .gz is removed below either way
						}
					}
					if (compressedFile.exists()) {
						compressedFile.delete();
					}
					continue;
				}
				file.delete();
			}
		}
	}

	/**
	 * Files over Integer.MAX_VALUE bytes are rejected, because the whole content must fit one
	 * array.
	 */
	protected byte[] readCompletely(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		long length = file.length();
		if (length > Integer.MAX_VALUE) {
			fis.close();
			throw new IOException("File: " + file.getName() + " is too large");
		}
		byte[] bytes = new byte[(int) length];
		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than asked, so the loop continues until the array is full or
		// the end of the file is reached. If the file shrank after its length was taken, the short
		// read throws below.
		while ((offset < bytes.length)
				&& ((numRead = fis.read(bytes, offset, bytes.length - offset)) >= 0)) {
			offset += numRead;
		}
		if (offset < bytes.length) {
			fis.close();
			throw new IOException("Could not completely read file: " + file.getName());
		}
		fis.close();
		return (bytes);
	}

	// next midnight in the default time zone, or now plus the test interval if one is set
	private synchronized void calculateNextRollTime() {
		if (forceRollTestIntervalMillis > 0) {
			nextRollTime = System.currentTimeMillis() + forceRollTestIntervalMillis;
		} else {
			Calendar c = Calendar.getInstance();
			c.setTimeZone(TimeZone.getDefault());
			c.setTimeInMillis(System.currentTimeMillis());
			// Adding a day and then zeroing the time gives the next midnight, so a call at 23:59
			// yields a roll one minute later.
			c.add(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			nextRollTime = c.getTimeInMillis();
		}
	}

	/**
	 * If an event arrived at or after the roll time, the base class has already rolled, so only
	 * the roll time moves forward. Otherwise a roll is forced once the current time reaches
	 * nextRollTime. For example, with the last log at 22:00 and the timer firing at midnight, the
	 * result is true. With an event at 00:05, the 01:00 check returns false and sets the next
	 * midnight.
	 */
	protected synchronized boolean shouldForceRoll() {
		boolean shouldForceRoll;
		if (lastLogTime >= nextRollTime) {
			calculateNextRollTime();
			shouldForceRoll = false;
		} else {
			if (System.currentTimeMillis() >= nextRollTime) {
				shouldForceRoll = true;
			} else {
				shouldForceRoll = false;
			}
		}
		return (shouldForceRoll);
	}

	protected synchronized void forceRoll() {
		// The roll time is advanced first so later timer checks do not roll again. The dummy event
		// makes the base appender perform its time-based rollover, under the same lock as doAppend.
		calculateNextRollTime();
		// The dummy logger's class name is the event's fully qualified caller class.
		LoggingEvent e = new LoggingEvent(dummyLogger.getClass().getName(), dummyLogger, Level.INFO,
				ROLLOVER_MESSAGE, null);
		append(e);
	}

	/**
	 * Accepts regular files whose full path is the log path followed by a dot, four digits, any
	 * number of "-NN", "-AM" or "-PM" groups, and an optional ".gz". A yyyy-MM-dd suffix is one
	 * such name.
	 */
	public static class RolledFileFilter implements FileFilter {

		private static final String EXTENSION = "\\.[0-9]{4}(-([0-9]{2}|AM|PM))*("
				+ Pattern.quote(COMPRESSION_SUFFIX) + ")?";
		private Pattern pattern;

		public RolledFileFilter(File directory, String fileName) {
			File file = new File(directory, fileName);
			// Quoting makes dots and separators in the path literal. The path is built from the
			// same directory object that listFiles uses, so the prefixes line up.
			String escaped = Pattern.quote(file.getPath());
			pattern = Pattern.compile(escaped + EXTENSION);
		}

		public boolean accept(File file) {
			if (!file.isFile()) {
				return (false);
			}

			Matcher matcher = pattern.matcher(file.getPath());
			return (matcher.matches());
		}

	}

	/**
	 * Runs on the timer's own thread. The check and the roll are separate synchronized calls on
	 * the appender.
	 */
	static class AutorollTimerTask extends TimerTask {

		protected ExtendedDailyRollingFileAppender target;

		public AutorollTimerTask(ExtendedDailyRollingFileAppender target) {
			super();
			this.target = target;
		}

		@Override
		public void run() {
			if (target.shouldForceRoll()) {
				target.forceRoll();
			}
		}

	}

	/**
	 * Serves only as the source logger for forced-roll events, named after the appender class.
	 */
	public static class AutorollDummyLogger extends Logger {

		public AutorollDummyLogger() {
			super(ExtendedDailyRollingFileAppender.class.getName());
		}

	}

}
