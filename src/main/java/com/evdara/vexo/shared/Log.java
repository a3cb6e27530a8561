/*
 * Wraps android.util.Log with printf-style methods that skip formatting and output below a fixed
 * minimum level, tagging each line with the caller's class name.
 */
package com.evdara.vexo.shared;

public final class Log {
	/**
	 * At DEBUG, v() output is dropped because VERBOSE ranks below DEBUG.
	 */
	private static int LEVEL = android.util.Log.DEBUG;

	public static void v(String format, Object... objects) {
		if (android.util.Log.VERBOSE >= LEVEL) {
			android.util.Log.v(getTag(), String.format(format, objects));
		}
	}
	
	public static void d(String format, Object... objects) {
		if (android.util.Log.DEBUG >= LEVEL) {
			android.util.Log.d(getTag(), String.format(format, objects));
		}
	}

	public static void i(String format, Object... objects) {
		if (android.util.Log.INFO >= LEVEL) {
			android.util.Log.i(getTag(), String.format(format, objects));
		}
	}

	public static void w(String format, Object... objects) {
		if (android.util.Log.WARN >= LEVEL) {
			android.util.Log.w(getTag(), String.format(format, objects));
		}
	}

	public static void e(String format, Object... objects) {
		if (android.util.Log.ERROR >= LEVEL) {
			android.util.Log.e(getTag(), String.format(format, objects));
		}
	}
	
	// simple name of the calling class, taken four frames up the stack
	private static String getTag() {
		// Index 4 holds only while each public method calls getTag directly.
		String baseName = Thread.currentThread().getStackTrace()[4].getClassName();
		try {
			baseName = Class.forName(baseName).getSimpleName();
		} catch (ClassNotFoundException e) { }
		return baseName;
	}
}
