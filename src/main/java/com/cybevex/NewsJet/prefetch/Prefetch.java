package com.cybevex.NewsJet.prefetch;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.DatabaseHelper;
import com.cybevex.NewsJet.DB.Feed;
import com.cybevex.NewsJet.DB.FeedItem;
import com.cybevex.NewsJet.R;
import com.cybevex.NewsJet.Readability.FullPostAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the full post (through the parser service) of every unread, not yet prefetched item of
 * the feeds chosen for prefetching, so they can be read offline. A page that fails is logged and
 * left for the next sync.
 */
public class Prefetch {
	static String TAG = "NewsJet-Prefetch";

	public static void prefetchAll(Context context, NotificationManager mNM, NotificationCompat.Builder mBuilder, Integer notifyID, Boolean notify) {
		DatabaseHandler db_handler = DatabaseHelper.getDbHandler();
		List<FeedItem> items = new ArrayList<FeedItem>();
		for (Feed feed : db_handler.getAllPrefetchFeeds()) {
			items.addAll(db_handler.getAllUnreadItemIDSwithURLForFeedID(Long.valueOf(feed.getId())));
		}
		Crashlytics.log(Log.INFO, TAG, "prefetching " + items.size() + " items");
		int done = 0;
		for (FeedItem item : items) {
			if (notify) {
				mBuilder.setContentText(context.getString(R.string.notif_prefetch) + ": " + done + "/" + items.size()).setProgress(items.size(), done, false);
				mNM.notify(notifyID, mBuilder.build());
			}
			try {
				db_handler.setPrefetchedContent(Long.valueOf(item.get_id()), FullPostAPI.getUrlContent(item.getUrl()));
			} catch (Exception e) {
				Crashlytics.log(Log.ERROR, TAG, "prefetch failed for " + item.getUrl() + ": " + e.getMessage());
			}
			done++;
		}
	}
}
