// Stand-in for the Google Analytics Tracker (Play services, not served by any registry):
// it only remembers the tracking id it was made with; nothing is sent.
package com.google.android.gms.analytics;

public class Tracker {
	private final String mTrackingId;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public String getTrackingId() {
		return mTrackingId;
	}
}
