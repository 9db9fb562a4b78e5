// Stand-in for the Crashlytics SDK (not served by any registry): nothing is sent anywhere;
// log lines and exceptions go to android.util.Log, and keys set with setString are kept in memory.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
	private static final String TAG = "Crashlytics";
	private static final Map<String, String> sValues = new HashMap<String, String>();
	private static boolean sStarted = false;

	public static void start(Context context) {
		sStarted = true;
	}

	public static boolean isStarted() {
		return sStarted;
	}

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, String.valueOf(msg));
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, "logged exception", throwable);
	}

	public static synchronized void setString(String key, String value) {
		sValues.put(key, value);
	}

	/** Value last given to setString for key, or null. */
	public static synchronized String getString(String key) {
		return sValues.get(key);
	}
}
