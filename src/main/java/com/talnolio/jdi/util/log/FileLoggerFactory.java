/*
 * Writes every log line of its loggers to one UTF-8 file chosen when the factory is built. The
 * constructor optionally adds a timestamp to the name, then creates the file, falling back to
 * numbered names when that fails. The factory is enabled only if a file was created. FileLogger
 * instances are cached per category and send each line to writeIntoFile, which runs the registered
 * listeners, formats the line and flushes it under the factory's lock.
 */
package com.talnolio.jdi.util.log;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileLoggerFactory extends LoggerFactory implements Closeable {

	private static final int MIN_FILE_INDEX = 1;
	private static final int MAX_FILE_INDEX = 100000;
	/**
	 * SimpleDateFormat is not thread-safe, and the factories' locks do not guard a static, so each
	 * thread has its own.
	 */
	private static final ThreadLocal<DateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]", Locale.ENGLISH));

	private final File logFile;
	private final PrintWriter fileWriter;
	/**
	 * Guarded by its own monitor in getLogger, not by the factory lock.
	 */
	private final Map<String, FileLogger> categoryMap = new HashMap<String, FileLogger>();
	private final String logHeader;
	private final boolean doNotOverride;

	private final List<LoggerFactoryListener> loggerFactoryListeners = Collections.synchronizedList(new ArrayList<LoggerFactoryListener>());
	/**
	 * Set while listeners run, so a listener that logs does not trigger the listeners again on the
	 * nested write.
	 */
	private volatile boolean callingListeners;

	/**
	 * Gives each thread a short numeric label, counting from 0 in the order threads first write
	 * through this factory.
	 */
	private final ThreadLocal<String> shortThreadName = new ThreadLocal<String>() {
		private final AtomicInteger count = new AtomicInteger();
		@Override
		protected String initialValue() {
			String name = String.valueOf(count.getAndIncrement());
			set(name);
			Thread t = Thread.currentThread();
			getLogger("Logger").log("Started logging in thread: "+t.getName()+" daemon="+t.isDaemon());
			return name;
		}
	};

	public FileLoggerFactory(File logFile) {
		this(logFile, false, "Log file " + DATE_FORMAT.get().format(new Date()));
	}

	/**
	 * A null file, or one that cannot be created, leaves both logFile and fileWriter null, which
	 * disables the factory. Creation errors are printed to standard error.
	 */
	public FileLoggerFactory(final @Nullable File logFile, final boolean doNotOverride, final String logHeader) {
		this.logHeader = logHeader == null ? "" : logHeader;
		this.doNotOverride = doNotOverride;
		if (logFile == null) {
			this.logFile = null;
			fileWriter = null;
		} else {
			File theFile = null;
			PrintWriter theFileWriter = null;
			try {
				theFile = generateLogFile(addTimestampToName(logFile), doNotOverride);
				if (theFile !=  null) {
					theFileWriter = new PrintWriter(new BufferedWriter(
												new OutputStreamWriter(new FileOutputStream(theFile), "UTF8")));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				theFile = null;
				theFileWriter = null;
			} finally {
				// Assigned in finally so both final fields are set exactly once on every path.
				this.fileWriter = theFileWriter;
				this.logFile = theFile;
			}
		}
		// Write log header
		writeIntoFileWithoutFormatting(this.logHeader + "\n\n");
	}

	/**
	 * Finds log files built from one base name, with or without an index. For "debug.log" it
	 * accepts "debug.log" and "debug.3.log", since both split into name "debug" and extension
	 * "log". It returns an empty array on any failure.
	 */
	static public File[] findLogFilesForBase(File rootFolder, String logFileBaseName) {
		try {
			final String name = getFileNameWithoutExtension(logFileBaseName);
			final String extension = getFileExtension(logFileBaseName);
			
			File[] files = rootFolder.listFiles(new FileFilter() {
				@Override
				public boolean accept (File pathname) {
					if (pathname.isDirectory()) {
						return false;
					}
					String fileName = pathname.getName();
					String thatname = getFileNameWithoutExtension(fileName);
					String thatextension = getFileExtension(fileName);
					return name.equals(thatname) && extension.equals(thatextension);
				}
			});
			return files == null ? new File[0] : files;
		} catch (Exception ex) {
			ex.printStackTrace();
			return new File[0];
		}
	}

	public boolean isEnabled() {
		return logFile != null;
	}

	/**
	 * Inserts the index before the extension: ("debug.log", 3) gives "debug.3.log" and ("debug",
	 * 3) gives "debug.3". With several dots the middle part is lost, so ("a.b.log", 3) gives
	 * "a.3.log".
	 */
	static String getLogFileNameForIndex(String baseFileName, int index) {
		String name = getFileNameWithoutExtension(baseFileName);
		String extension = getFileExtension(baseFileName);
		return name + '.' + index + (extension.length() == 0 ? "" : '.' + extension);
	}

	/**
	 * Synchronized on the class, so factories built at the same time do not race for one name.
	 * When the given file cannot be made, indices 1 to 99999 are tried in order and the first that
	 * works is used. If none works, it returns null.
	 */
	static synchronized File generateLogFile(@Nullable File file, boolean doNotOverride) {
		if (file == null)
			return null;
		File result = null;
		try {
			makeFile(file, doNotOverride);
			result = file;
		} catch (IOException ex) {
			String baseFileName = file.getName();
			for (int i = MIN_FILE_INDEX; i < MAX_FILE_INDEX; ++i) {
				File newFile = new File (file.getParent(), getLogFileNameForIndex(baseFileName, i));
				try {
					makeFile(newFile, doNotOverride);
					result = newFile;
					break;
				} catch (IOException e) {
					// Nothing to do here
				}
			}
		}
		return result;
	}

	/**
	 * When rebel.di.log.timestamped is true, it keeps the name up to the first dot, appends
	 * -yyyyMMdd-HHmmss and always ends in .log, whatever the original extension was.
	 */
	static File addTimestampToName(@NotNull File in) {
		boolean timestamped = RebelConf.getBooleanOrDefault("rebel.di.log.timestamped", /*defaultValue:*/ false);
		if (timestamped) {
			String filenameWithTimestamp = getFileNameWithoutExtension(in.getName()) + new SimpleDateFormat("-yyyyMMdd-HHmmss", Locale.ENGLISH).format(new Date()) +".log";
			return new File(in.getParentFile(), filenameWithTimestamp);
		} else {
			return in;
		}
	}

	static String getFileNameWithoutExtension(String name) {
		int dotIndex = name.indexOf('.');
		if (dotIndex >= 0) {
			return name.substring(0, dotIndex);
		}
		return name;
	}

	static String getFileExtension(String name) {
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex >= 0) {
			return name.substring(dotIndex + 1);
		}
		return "";
	}

	/**
	 * With doNotOverride, an existing file counts as a failure, which makes generateLogFile move
	 * on to a numbered name. Otherwise the old file is deleted and recreated.
	 */
	static void makeFile(File file, boolean doNotOverride) throws IOException {
		if (file.exists()) {
			if (doNotOverride) {
				throw new IOException("Can't override the file");
			} else {
				if (!file.delete())
					throw new IOException("Can't delete file");
			}
		}
		if (!file.createNewFile())
			throw new IOException("Can't create file");
	}

	/**
	 * Used for the header, which is written as is, without a timestamp, thread or category.
	 */
	synchronized void writeIntoFileWithoutFormatting(String text) {
		if (fileWriter == null)
			return;
		try {
			fileWriter.print(text == null ? "" : text);
			fileWriter.flush();
		} catch (Throwable thr) {
			thr.printStackTrace();
		}
	}

	/**
	 * Listeners run first on each write while this lock is held. Each line reads as date, thread
	 * label, category and text, and is flushed at once. Errors are printed, not thrown, so logging
	 * does not break the caller.
	 */
	synchronized void writeIntoFile(final FileLogger logger, final String text) {
		if (fileWriter == null)
			return;
		try {
			if (!callingListeners) {
				try {
					callingListeners = true;
					for (LoggerFactoryListener listener : loggerFactoryListeners) {
						listener.beforeWrite();
					}
				} finally {
					callingListeners = false;
				}
			}
			String thread = shortThreadName.get();
			String dateTime = DATE_FORMAT.get().format(new Date());
			String category = logger.getCategory();
			fileWriter.append(dateTime).append(" [").append(thread).append("] [").append(category).append("] ").append(text).println();
			fileWriter.flush();
		} catch (Throwable thr) {
			thr.printStackTrace();
		}
	}

	/**
	 * A null category maps to "default". Each category gets one FileLogger, which is reused on
	 * later calls.
	 */
	public Logger getLogger(String category) {
		String cat = category == null? "default" : category;
		synchronized (categoryMap) {
			FileLogger logger = categoryMap.get(cat);
			if (logger == null) {
				logger = new FileLogger(this, cat);
				categoryMap.put(cat, logger);
			}
			return logger;
		}
	}
	
	@Override
	public void addLoggerFactoryListener(LoggerFactoryListener listener){
		loggerFactoryListeners.add(listener);
	}

	@Override
	public synchronized void close() throws IOException {
		if (fileWriter == null)
			return;
		fileWriter.close();
	}

	@Override
	public String toString() {
		return "File =" + logFile + ", doNotOverride=" + doNotOverride + ", logHeader="+ logHeader ;
	}
}
