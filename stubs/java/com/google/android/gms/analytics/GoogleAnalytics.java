// Stand-in for Google Analytics (Play services, not served by any registry): it sends nothing;
// it only counts the activities reported as started and not yet stopped.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;
	private int mStartedActivities = 0;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public void reportActivityStart(Activity activity) {
		mStartedActivities++;
	}

	public void reportActivityStop(Activity activity) {
		mStartedActivities--;
	}

	/** Activities reported as started minus those reported as stopped. */
	public int getStartedActivities() {
		return mStartedActivities;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public Tracker newTracker(int configResId) {
		return new Tracker(String.valueOf(configResId));
	}
}
