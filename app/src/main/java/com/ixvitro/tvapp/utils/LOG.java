package com.ixvitro.tvapp.utils;

import android.util.Log;

/**
 * The app's log: every call writes through android.util.Log.
 */
public class LOG {

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
