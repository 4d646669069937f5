package com.zenviro.trader;

import android.content.Context;
import android.util.Log;

import com.zenviro.trader.util.TraderTrace;

/**
 * Logs to logcat and, while TraderSetting.isWriteLogFile() is on, to the TraderTrace log file too.
 * A null message is logged as "null"; nothing here throws.
 */
public final class TraderLog {

	private TraderLog() {
	}

	public static void d(String tag, String msg) {
		d(tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable tr) {
		Log.d(tag, String.valueOf(msg), tr);
		writeLogFile(TraderTrace.TraceType.DEBUG, tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
		writeLogFile(TraderTrace.TraceType.INFO, tag, msg, null);
	}

	public static void w(String tag, String msg) {
		w(tag, msg, null);
	}

	public static void w(String tag, Throwable tr) {
		w(tag, String.valueOf(tr), tr);
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(tag, String.valueOf(msg), tr);
		writeLogFile(TraderTrace.TraceType.WARNING, tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		e(tag, msg, null);
	}

	public static void e(String tag, Throwable tr) {
		e(tag, String.valueOf(tr), tr);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
		writeLogFile(TraderTrace.TraceType.ERROR, tag, msg, tr);
	}

	public static void initBuglyCrashReport(Context ctx) {
		// The remote crash-report service is one a test run can't reach and is not rebuilt; this only logs.
		Log.i("TraderLog", "initBuglyCrashReport: no crash-report service");
	}

	/**
	 * The tag goes into the entry's detail line. Checked here so no writer thread starts while
	 * the file is off.
	 */
	private static void writeLogFile(TraderTrace.TraceType type, String tag, String msg, Throwable tr) {
		if (TraderSetting.isWriteLogFile()) {
			TraderTrace.writeLogFile(type, msg, tag, tr);
		}
	}
}
