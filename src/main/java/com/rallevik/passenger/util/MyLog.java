/*
 * Passes debug, info and verbose messages straight to android.util.Log under the given tag.
 */
package com.rallevik.passenger.util;

import android.util.Log;

/**
 * 日志输出, 交给 android.util.Log
 */
public class MyLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
