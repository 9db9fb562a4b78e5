package com.cybevex.NewsJet;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.microsoft.live.LiveAuthClient;
import com.cybevex.NewsJet.OneNote.OneNoteConstants;

import java.util.HashMap;

/**
 * Holds what the screens share: the analytics trackers and the one Live sign-in client that
 * OneNote uses.
 */
public class NewsJetApp extends Application {
	private static final String PROPERTY_ID = "UA-00000000-0";

	public enum TrackerName {
		APP_TRACKER
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	private LiveAuthClient mAuthClient;

	@Override
	public void onCreate() {
		super.onCreate();
		mAuthClient = new LiveAuthClient(this, OneNoteConstants.CLIENT_ID);
	}

	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		}
		return mTrackers.get(trackerId);
	}

	public LiveAuthClient getAuthClient() {
		return mAuthClient;
	}
}
