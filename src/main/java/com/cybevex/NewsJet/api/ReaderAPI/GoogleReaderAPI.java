package com.cybevex.NewsJet.api.ReaderAPI;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.DatabaseHelper;
import com.cybevex.NewsJet.DB.Feed;
import com.cybevex.NewsJet.DB.UnreadFeeds;
import com.cybevex.NewsJet.FeedContentProvider;
import com.cybevex.NewsJet.MarkAs;
import com.cybevex.NewsJet.R;
import com.cybevex.NewsJet.api.FeedlyAPI.API.ContinuationIDs;
import com.cybevex.NewsJet.api.FeedlyAPI.FeedlyAPI;
import com.cybevex.NewsJet.api.FeedlyAPI.API.ContinuationItems;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync of the Reader-style services (BazQux, InoReader, The Old Reader), in the shape of
 * TTRSSAPI: a full first sync and incremental ones that send queued changes first.
 */
public class GoogleReaderAPI {
	static String TAG = "NewsJet-GoogleReaderAPI";
	/**
	 * Assigned at the start of sync and reSync.
	 */
	static DatabaseHandler db_handler;

	/**
	 * Full rebuild: wipes local folders, feeds, links, items and queued read/star changes, then
	 * loads labels, subscriptions, the unread items of each feed and the starred items. Returns
	 * the number of unread items received.
	 */
	public static Integer sync(Context context, String auth_key, String service, NotificationManager mNM, NotificationCompat.Builder mBuilder, Integer notifyID, Boolean notify) throws Exception {
		db_handler = DatabaseHelper.getDbHandler();
		String base_url = API.getBaseURL(service);
		Integer new_items_counter = 0;
		db_handler.deleteAllFolders();
		db_handler.deleteAllFeeds();
		db_handler.deleteAllF2C();
		db_handler.deleteAllItems();
		db_handler.deleteAllStatusSyncForType(MarkAs.AS_READ);
		db_handler.deleteAllStatusSyncForType(MarkAs.AS_UNREAD);
		db_handler.deleteAllStatusSyncForType(MarkAs.AS_STARED);
		db_handler.deleteAllStatusSyncForType(MarkAs.AS_UNSTARED);
		// Folders first: addFeeds links each feed to its folders by title.
		db_handler.addFolders(API.getTagList(base_url, auth_key, service));
		db_handler.addFeeds(API.getSubList(base_url, auth_key, service));
		List<UnreadFeeds> unread_feeds = API.getUnreadList(base_url, auth_key, service);
		int total_unread = 0;
		for (UnreadFeeds unread_feed : unread_feeds)
			total_unread += unread_feed.getCount();
		if (notify) {
			mBuilder.setContentText(context.getString(R.string.notif_downloading_items)).setProgress(total_unread, 0, false);
			mNM.notify(notifyID, mBuilder.build());
		}
		for (UnreadFeeds unread_feed : unread_feeds) {
			Feed feed_from_db = db_handler.getFeedbyFeedURL(unread_feed.getId());
			new_items_counter = new_items_counter + addFeedItems2DB(auth_key, feed_from_db, base_url);
			feed_from_db.setNewestItemTimestampUsec(unread_feed.getNewestItemTimestampUsec());
			db_handler.updateFeed(feed_from_db);
			db_handler.updateFeedCount((long) feed_from_db.getId());
			context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_ITEMS, null);
			context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_FOLDERS, null);
			if (notify) {
				mBuilder.setContentText(context.getString(R.string.notif_downloading_items) + ": " + new_items_counter + "/" + total_unread).setProgress(total_unread, new_items_counter, false);
				mNM.notify(notifyID, mBuilder.build());
			}
		}
		if (notify) {
			mBuilder.setContentText(context.getString(R.string.notif_starred_sync)).setProgress(0, 0, true);
			mNM.notify(notifyID, mBuilder.build());
		}
		syncStared(base_url, auth_key, service);
		context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_FOLDERS, null);
		context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_ITEMS, null);
		return new_items_counter;
	}

	/**
	 * Incremental sync. Each queued change is deleted only when the server took it; otherwise it
	 * stays for the next run. Returns the number of new items received.
	 */
	public static Integer reSync(Context context, String auth_key, String last_sync_time, String service, NotificationManager mNM,
			NotificationCompat.Builder mBuilder, Integer notifyID, Boolean notify) throws Exception {
		db_handler = DatabaseHelper.getDbHandler();
		String base_url = API.getBaseURL(service);
		Long cur_time = System.currentTimeMillis();
		Integer new_items_counter = 0;
		// Local changes are pushed before pulling, so makeReadExcept below doesn't mark items read
		// that the user just marked unread locally.
		String[] types = {MarkAs.AS_UNREAD, MarkAs.AS_READ, MarkAs.AS_STARED, MarkAs.AS_UNSTARED};
		for (String type : types) {
			List<String> ids = db_handler.getAllSyncIDSForType(type);
			if (ids.size() > 0 && API.markAs(base_url, auth_key, ids, type, service)) {
				db_handler.deleteAllStatusSyncForType(type);
			}
		}
		List<String> mark_all = db_handler.getAllSyncIDSForType(MarkAs.FEED_ALL_AS_READ);
		mark_all.addAll(db_handler.getAllSyncIDSForType(MarkAs.FOLDER_ALL_AS_READ));
		// Each stream is cleared separately, so a failed one only leaves that one queued.
		for (String stream_id : mark_all) {
			if (API.markAllAsRead(base_url, auth_key, stream_id, service)) {
				db_handler.deleteAllStatusSyncForITEMID(stream_id);
			}
		}
		// Labels and subscriptions are matched by title and stream id, as Feedly's are.
		FeedlyAPI.resyncFolders(context, API.getTagList(base_url, auth_key, service));
		FeedlyAPI.resyncFeeds(context, API.getSubList(base_url, auth_key, service));
		ArrayList<UnreadFeeds> unread_feeds = API.getUnreadList(base_url, auth_key, service);
		// Every stored feed is checked: one the server no longer counts has nothing unread left.
		List<Feed> db_feeds = db_handler.getAllFeeds();
		int feed_counter = 0;
		for (Feed feed_from_db : db_feeds) {
			if (notify) {
				mBuilder.setContentText(context.getString(R.string.notif_feed_update) + ": " + feed_counter + "/" + db_feeds.size()).setProgress(db_feeds.size(), feed_counter, false);
				mNM.notify(notifyID, mBuilder.build());
				feed_counter++;
			}
			UnreadFeeds ufeed = null;
			for (UnreadFeeds unread_feed : unread_feeds) {
				if (unread_feed.getId().equals(feed_from_db.getFeedurl())) {
					ufeed = unread_feed;
				}
			}
			ArrayList<String> unread_ids = new ArrayList<String>();
			if (ufeed != null) {
				unread_ids = getAllItemIDs(auth_key, feed_from_db.getFeedurl(), true, base_url);
				feed_from_db.setNewestItemTimestampUsec(ufeed.getNewestItemTimestampUsec());
				db_handler.updateFeed(feed_from_db);
			}
			List<String> to_download = new ArrayList<String>();
			for (String id : unread_ids) {
				if (!db_handler.isIDDownloaded(id, service)) {
					to_download.add(id);
				}
			}
			// Anything in this feed the server no longer lists as unread becomes read locally.
			db_handler.makeReadExcept(unread_ids, (long) feed_from_db.getId(), cur_time, service);
			new_items_counter = new_items_counter + addItems2DB(auth_key, feed_from_db, to_download, base_url);
			db_handler.updateFeedCount((long) feed_from_db.getId());
			context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_FOLDERS, null);
			context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_ITEMS, null);
		}
		if (notify) {
			mBuilder.setContentText(context.getString(R.string.notif_starred_sync)).setProgress(0, 0, true);
			mNM.notify(notifyID, mBuilder.build());
		}
		syncStared(base_url, auth_key, service);
		if (notify) {
			mBuilder.setContentText(context.getString(R.string.notif_finalize)).setProgress(0, 0, true);
			mNM.notify(notifyID, mBuilder.build());
		}
		// drop read items older than seven days
		db_handler.deleteAllReadItemsOlder(cur_time - DateUtils.WEEK_IN_MILLIS);
		context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_FOLDERS, null);
		context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_ITEMS, null);
		return new_items_counter;
	}

	/**
	 * Stores the feed's unread items page by page, following the continuation.
	 */
	public static Integer addFeedItems2DB(String auth_key, Feed feed, String base_url) throws Exception {
		Integer counter = 0;
		String continuation = null;
		do {
			ContinuationItems page = API.getFeedItems(base_url, auth_key, feed.getFeedurl(), continuation, true, feed, db_handler);
			counter += page.getCounter();
			continuation = page.getContinuation();
		} while (!continuation.equals("-1"));
		return counter;
	}

	/**
	 * Fetches the items with these ids in batches of API._ITEMS_PER_REQUEST; a null feed files
	 * each under the feed of its origin.
	 */
	public static Integer addItems2DB(String auth_key, Feed feed, List<String> ids, String base_url) throws Exception {
		Integer counter = 0;
		for (int start = 0; start < ids.size(); start += API._ITEMS_PER_REQUEST) {
			counter += API.getItemsByID(base_url, auth_key, ids.subList(start, Math.min(start + API._ITEMS_PER_REQUEST, ids.size())), feed, db_handler);
		}
		return counter;
	}

	/**
	 * All short item ids of a stream, following the continuation.
	 */
	public static ArrayList<String> getAllItemIDs(String auth_key, String stream_id, Boolean onlyUnRead, String base_url) throws Exception {
		ArrayList<String> ids = new ArrayList<String>();
		String continuation = null;
		do {
			ContinuationIDs page = API.getItemIDs(base_url, auth_key, stream_id, onlyUnRead, continuation);
			ids.addAll(page.getIDs());
			continuation = page.getContinuation();
		} while (!continuation.equals("-1"));
		return ids;
	}

	/**
	 * Starred items not stored yet (read ones too) are fetched; then exactly the server's starred
	 * items are starred locally.
	 */
	public static void syncStared(String base_url, String auth_key, String service) throws Exception {
		ArrayList<String> starred_ids = getAllItemIDs(auth_key, API.STATE_STARRED, false, base_url);
		List<String> to_download = new ArrayList<String>();
		for (String id : starred_ids) {
			if (!db_handler.isIDDownloaded(id, service)) {
				to_download.add(id);
			}
		}
		addItems2DB(auth_key, null, to_download, base_url);
		db_handler.starThis(starred_ids, service);
		db_handler.unstarAllExcept(starred_ids, service);
	}

}
