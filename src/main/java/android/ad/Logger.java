/*
 * Writes error messages to the Android log, tagged with the given class's simple name.
 */
package android.ad;

import android.util.Log;

public final class Logger {
	public static void e(Class<?> cls, String msg) {
		Log.e(cls.getSimpleName(), msg);
	}
}
