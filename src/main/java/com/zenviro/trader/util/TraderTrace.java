/*
 * Appends timestamped entries to a per-weekday text file under the app's external storage folder,
 * and runs each write on a new thread. The public writeLogFile overloads lead to a thread that
 * locks a shared array, checks the setting, creates the file if needed and then appends the type,
 * message and detail. Calls that carry a throwable first turn the exception and up to two causes
 * into stack-trace text. The file path and an existence flag are static state: file creation sets
 * them and later writes reuse them.
 */
package com.zenviro.trader.util;

import android.os.Environment;
import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TraderTrace {

	/**
	 * Lock shared by every writer thread so whole entries are appended one at a time; the
	 * zero-length array serves only as a monitor.
	 */
	public static final byte[] Async = new byte[0];
	/**
	 * Set by createLogFile; while it stays false, each write tries to create the file again before
	 * appending.
	 */
	private static boolean isLogFileExist = false;
	private static String logcotFilePath = null;

	public enum TraceType {
		INFO,
		WARNING,
		DEBUG,
		ERROR;
	}

	public static void writeLogFile(byte[] messageBytes) {
		// The bytes are decoded with the platform default charset, and the detail passed on is
		// empty rather than null.
		writeLogFile(TraceType.INFO, new String(messageBytes), "");
	}

	public static void writeLogFile(final TraceType type, final String message, final String detail) {
		TraderTrace.writeLogFileAsync(type, message, detail);
	}

	private static void writeLogFileAsync(final TraceType type, final String message, final String detail) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				TraderTrace.writeLogFileSync(type, message, detail);
			}
		};

		// Each call starts its own thread, so the caller never waits on disk I/O, and entries land
		// in the order threads take the lock rather than the order of the calls.
		Thread th = new Thread(runnable);
		th.start();
	}

	private static void writeLogFileSync(final TraceType type, final String message, final String detail) {
		synchronized(TraderTrace.Async) {
			// Read inside the lock on every write, so changing the setting affects entries not yet
			// written.
			if(TraderSetting.isWriteLogFile()) {
				try {
					if(!isLogFileExist) {
						TraderTrace.createLogFile();
					}

					// Each line of an entry ends with a space followed by the platform line
					// separator.
					String newLine = " " + System.getProperty("line.separator", "\n");
					boolean append = true;
					Calendar rightNow = Calendar.getInstance();
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
					// An entry's lines are the timestamp, then "ERROR: Message = " (or another
					// type), then the message, then the detail if there is one.
					String logInfo = dateFormat.format(rightNow.getTime()) + newLine
							+ type.toString() + ": Message = " + newLine + message + newLine;

					// A null detail adds nothing, while an empty detail still adds a blank line.
					if(detail != null) {
						logInfo += (detail + newLine);
					}

					// The file is reopened in append mode for each entry and closed in finally, so
					// no handle is held between writes.
					FileWriter writer = new FileWriter(TraderTrace.logcotFilePath, append);
					try {
						writer.write(logInfo);
						writer.flush();
					}
					finally {
						writer.close();
					}
				}
				catch(Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static String getDetailMessage(final String detail, final Throwable throwable) {
		// Returns an empty string when throwable is null.
		String message = "";

		if(throwable != null) {
			try {
				String title = "";

				if(detail == null) {
					title = "Throwable:" + throwable.getClass().toString() + MyStringHelper.NewLine;
				}
				else {
					title = "Detail:" + detail + MyStringHelper.NewLine;
					title += "Throwable:" + throwable.getClass().toString() + MyStringHelper.NewLine;
				}

				for(StackTraceElement traceElement : throwable.getStackTrace()) {
					message += traceElement.toString() + MyStringHelper.NewLine;
				}

				message = title + message;

				// At most two causes are appended
				final int MAX_CAUSEMESSAGE_COUNT = 3;
				Throwable couseThrowable = throwable.getCause();
				String couseMessage = "";
				int couseCount = 0;

				while(couseThrowable != null) {
					couseCount++;

					// With a chain A, B, C, D, causes B and C are appended, and D brings the count
					// to 3 and stops the loop.
					if(couseCount >= MAX_CAUSEMESSAGE_COUNT) {
						break;
					}

					String couseTitle = "CauseMessage:" + couseThrowable.getMessage() + " CauseThrowable:" + couseThrowable.getClass().toString();
					couseMessage += couseTitle + MyStringHelper.NewLine;

					for(StackTraceElement traceElement : couseThrowable.getStackTrace()) {
						couseMessage += traceElement.toString() + MyStringHelper.NewLine;
					}

					couseThrowable = couseThrowable.getCause();
				}

				message += couseMessage;


			}
			catch(Throwable t) {
				t.printStackTrace();
			}

		}

		return message;
	}

	public static void writeLogFile(final TraceType type, final String message, final String detail, final Throwable throwable) {

		try {
			String title = "";

			if(throwable != null) {
				title = TraderTrace.getDetailMessage(detail, throwable);
				TraderTrace.writeLogFile(type, message, title);
			}
			else {
				// Here a null detail becomes the text "null", unlike the throwable branch.
				title += detail;

				TraderTrace.writeLogFile(type, message, title);
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}

	private static void createLogFile() {
		try {
			// The folder is named after the app's package and sits at the external storage root.
			File dirsFile = new File(Environment.getExternalStorageDirectory() + File.separator
					+TraderApplication.getTrader().mAppContext.getPackageName());

			if(!dirsFile.exists()) {
				if(dirsFile.mkdirs()) {
					Log.d("MY_LOG_FILE", "Mkdirs Path = " + dirsFile.getPath());
				}
				else {
					Log.d("MY_LOG_FILE", "Mkdirs Path Fail ! #" + dirsFile.getPath());
				}
			}
			else {
				Log.d("MY_LOG_FILE", "Path = " + dirsFile.getPath());
			}

			// One log file per day of week; the next day's file is removed so logs rotate weekly
			Calendar rightNow = Calendar.getInstance();
			// This does not change DAY_OF_WEEK values, which stay 1 for Sunday through 7 for
			// Saturday, giving logcat1 to logcat7.
			rightNow.setFirstDayOfWeek(Calendar.MONDAY);
			logcotFilePath = dirsFile.getPath() + File.separator + String.format("logcat%1$d.txt", rightNow.get(Calendar.DAY_OF_WEEK));
			// Saturday gives 7 % 7 + 1 = 1, so Sunday's file is removed; Tuesday gives 3, so file
			// 4 is removed.
			String nextDayofWeek = dirsFile.getPath() + File.separator + String.format("logcat%1$d.txt", rightNow.get(Calendar.DAY_OF_WEEK) %7 + 1);

			File curFile = new File(logcotFilePath);
			File nextDayLogFile = new File(nextDayofWeek);

			if(nextDayLogFile.isFile()) {
				nextDayLogFile.delete();
			}

			if(!curFile.exists()) {
				isLogFileExist = curFile.createNewFile();

				// The stream opens without append and writes the mark at the start of the new
				// empty file.
				FileOutputStream fs = new FileOutputStream(curFile);
				try {
					// UTF-8 byte order mark
					fs.write(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
					fs.flush();
				}
				finally {
					fs.close();
				}
			}
			else {
				// An existing file is reused and appended to without a new mark.
				isLogFileExist = true;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
