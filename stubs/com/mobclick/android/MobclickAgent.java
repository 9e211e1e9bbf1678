/*
 * Small replacement for the MobClick analytics SDK, which no registry serves: it reports to the
 * Android log instead of a server. onError reports the app's uncaught crashes and hands them on;
 * onResume and onPause record each session of a screen with its length.
 */
package com.mobclick.android;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";
	private static boolean reportingErrors;
	private static long resumedAt;

	public static synchronized void onError(Context context) {
		if (reportingErrors) {
			return;
		}
		reportingErrors = true;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable error) {
				Log.e(TAG, "crash in thread " + thread.getName(), error);
				if (previous != null) {
					previous.uncaughtException(thread, error);
				}
			}
		});
	}

	public static void onResume(Context context) {
		resumedAt = SystemClock.elapsedRealtime();
		Log.i(TAG, "session start: " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(TAG, "session end: " + context.getClass().getName() + ", "
				+ (SystemClock.elapsedRealtime() - resumedAt) + " ms");
	}
}
