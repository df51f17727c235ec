/*
 * Writes debug traces and caught exceptions, with their stack traces, to the Android log under one
 * tag.
 */
package com.cyvevex.digipass.mobile.android.core;

import android.util.Log;

/**
 * The application's log.
 */
public final class Logger {

	private static final String TAG = "ZenitheToken";

	private Logger() {
	}

	public static void debug() {
		Log.d(TAG, "trace");
	}

	public static void error(final Exception e) {
		Log.e(TAG, e.getMessage(), e);
	}
}
