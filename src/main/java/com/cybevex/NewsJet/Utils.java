package com.cybevex.NewsJet;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Utils {

	/**
	 * Applies the light or dark theme chosen in pref_key_theme; call before super.onCreate.
	 */
	public static void setTheme(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (prefs.getString("pref_key_theme", "light").equals("dark")) {
			activity.setTheme(R.style.AppTheme_Dark);
		} else {
			activity.setTheme(R.style.AppTheme);
		}
	}

	public static String getUserAgent() {
		return Constants.userAgent;
	}

	/**
	 * Turns the entities that unescapeHtml4 leaves (&apos;) and line breaks in a title into plain
	 * characters.
	 */
	public static String replaceSpecialChars(String text) {
		return text.replace("&apos;", "'").replaceAll("[\\r\\n\\t]+", " ").trim();
	}

	/**
	 * "http://host/tt-rss/" gives "http://host/tt-rss", so that API paths join with one slash.
	 */
	public static String removeTrailingSlash(String url) {
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * Rebuilds the activity, so a changed theme shows.
	 */
	public static void recreateActivity(Activity activity) {
		activity.recreate();
	}
}
