package com.cybevex.NewsJet.api.FeedlyAPI;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.DatabaseHelper;
import com.cybevex.NewsJet.DB.Feed;
import com.cybevex.NewsJet.DB.FeedWithCategories;
import com.cybevex.NewsJet.DB.Folder;
import com.cybevex.NewsJet.DB.UnreadFeeds;
import com.cybevex.NewsJet.FeedContentProvider;
import com.cybevex.NewsJet.MarkAs;
import com.cybevex.NewsJet.R;
import com.cybevex.NewsJet.api.Services;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Feedly sync, the same shape as TTRSSAPI: folders are Feedly's categories (matched by title),
 * feeds are subscriptions (matched by their "feed/..." id, kept as feed URL), and starred items
 * are the entries of the user's global.saved tag.
 */
public class FeedlyAPI {
	static String TAG = "NewsJet-FeedlyAPI";
	/**
	 * Assigned only at the start of sync and reSync, so the other methods here need one of them to
	 * have run first.
	 */
	static DatabaseHandler db_handler;

	/**
	 * Full rebuild: wipes local folders, feeds, links, items and queued changes (dropped unsent),
	 * then refetches everything. Returns the number of unread items received.
	 */
	public static Integer sync(Context context, String auth_key, String user_id, NotificationManager mNM, NotificationCompat.Builder mBuilder, Integer notifyID, Boolean notify) throws Exception {
		db_handler = DatabaseHelper.getDbHandler();
		Integer new_items_counter = 0;
		db_handler.deleteAllFolders();
		db_handler.deleteAllFeeds();
		db_handler.deleteAllF2C();
		db_handler.deleteAllItems();
		for (String type : new String[] {MarkAs.AS_READ, MarkAs.AS_UNREAD, MarkAs.AS_STARED, MarkAs.AS_UNSTARED, MarkAs.FEED_ALL_AS_READ, MarkAs.FOLDER_ALL_AS_READ})
			db_handler.deleteAllStatusSyncForType(type);
		// Folders first: addFeeds links each feed to its folders by title.
		db_handler.addFolders(API.getCategoriesListJSON(auth_key));
		db_handler.addFeeds(API.getSubListJSON(auth_key));
		List<UnreadFeeds> unread_feeds = getUnreadList(auth_key);
		int total_unread = 0;
		for (UnreadFeeds unread_feed : unread_feeds)
			total_unread += unread_feed.getCount();
		if (notify) {
			mBuilder.setContentText(context.getString(R.string.notif_downloading_items)).setProgress(total_unread, 0, false);
			mNM.notify(notifyID, mBuilder.build());
		}
		for (UnreadFeeds unread_feed : unread_feeds) {
			Feed feed_from_db = db_handler.getFeedbyFeedURL(unread_feed.getId());
			if (feed_from_db == null)
				continue;
			// Pages until the server gives no continuation, which API reports as "-1".
			String continuation = "";
			do {
				API.ContinuationItems page = API.getFeedItems(unread_feed.getId(), continuation, true, auth_key, feed_from_db, null, db_handler);
				new_items_counter += page.getCounter();
				continuation = page.getContinuation();
			} while (!continuation.equals("-1"));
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
		syncStared(auth_key, user_id);
		context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_FOLDERS, null);
		context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_ITEMS, null);
		return new_items_counter;
	}

	/**
	 * Incremental sync. Queued changes go first; each is deleted only when the server took it, so
	 * a failure keeps it for the next run. Returns the number of new items received.
	 */
	public static Integer reSync(Context context, String auth_key, String last_sync_time, String user_id, NotificationManager mNM,
			NotificationCompat.Builder mBuilder, Integer notifyID, Boolean notify) throws Exception {
		db_handler = DatabaseHelper.getDbHandler();
		Long cur_time = System.currentTimeMillis();
		Integer new_items_counter = 0;
		// Local changes are pushed before pulling, so makeReadExcept below doesn't mark items read
		// that the user just marked unread locally.
		List<String> mark_as_unread = db_handler.getAllSyncIDSForType(MarkAs.AS_UNREAD);
		if (mark_as_unread.size() > 0)
			if (API.markAs(auth_key, mark_as_unread, API.ACTION_KEEPUNREAD, API.ID_TYPE_ENTRIES, null)) {
				db_handler.deleteAllStatusSyncForType(MarkAs.AS_UNREAD);
			}
		List<String> mark_as_read = db_handler.getAllSyncIDSForType(MarkAs.AS_READ);
		if (mark_as_read.size() > 0)
			if (API.markAs(auth_key, mark_as_read, API.ACTION_ASREAD, API.ID_TYPE_ENTRIES, null)) {
				db_handler.deleteAllStatusSyncForType(MarkAs.AS_READ);
			}
		List<String> mark_as_stared = db_handler.getAllSyncIDSForType(MarkAs.AS_STARED);
		if (mark_as_stared.size() > 0)
			if (API.tagAs(auth_key, mark_as_stared, savedStream(user_id))) {
				db_handler.deleteAllStatusSyncForType(MarkAs.AS_STARED);
			}
		List<String> mark_as_unstared = db_handler.getAllSyncIDSForType(MarkAs.AS_UNSTARED);
		if (mark_as_unstared.size() > 0)
			if (API.unTag(auth_key, mark_as_unstared, savedStream(user_id))) {
				db_handler.deleteAllStatusSyncForType(MarkAs.AS_UNSTARED);
			}
		// A feed is queued by its feed id, a folder by its category stream id; each is cleared
		// separately, so a failed one alone stays queued.
		for (String feed_id : db_handler.getAllSyncIDSForType(MarkAs.FEED_ALL_AS_READ)) {
			if (API.markAs(auth_key, Arrays.asList(feed_id), API.ACTION_ASREAD, API.ID_TYPE_FEEDS, null)) {
				db_handler.deleteAllStatusSyncForITEMID(feed_id);
			}
		}
		for (String category_id : db_handler.getAllSyncIDSForType(MarkAs.FOLDER_ALL_AS_READ)) {
			if (API.markAs(auth_key, Arrays.asList(category_id), API.ACTION_ASREAD, API.ID_TYPE_CATEGORIES, null)) {
				db_handler.deleteAllStatusSyncForITEMID(category_id);
			}
		}
		// Folders first, so resyncFeeds can link feeds to newly added folders by title.
		resyncFolders(context, API.getCategoriesListJSON(auth_key));
		resyncFeeds(context, API.getSubListJSON(auth_key));
		HashMap<String, UnreadFeeds> unread_feeds = new HashMap<String, UnreadFeeds>();
		for (UnreadFeeds unread_feed : getUnreadList(auth_key))
			unread_feeds.put(unread_feed.getId(), unread_feed);
		// Every local feed is checked: one missing from the counts has no unread items left.
		List<Feed> db_feeds = db_handler.getAllFeeds();
		int feed_counter = 0;
		for (Feed feed : db_feeds) {
			if (notify) {
				mBuilder.setContentText(context.getString(R.string.notif_feed_update) + ": " + feed_counter + "/" + db_feeds.size()).setProgress(db_feeds.size(), feed_counter, false);
				mNM.notify(notifyID, mBuilder.build());
				feed_counter++;
			}
			UnreadFeeds unread_feed = unread_feeds.get(feed.getFeedurl());
			ArrayList<String> unread_ids = new ArrayList<String>();
			if (unread_feed != null) {
				unread_ids = getIDs(auth_key, feed.getFeedurl(), true);
				feed.setNewestItemTimestampUsec(unread_feed.getNewestItemTimestampUsec());
			}
			List<String> to_download = new ArrayList<String>();
			for (String id : unread_ids) {
				if (!db_handler.isIDDownloaded(id, Services.FEEDLY)) {
					to_download.add(id);
				}
			}
			// Anything in this feed the server no longer lists as unread becomes read locally.
			db_handler.makeReadExcept(unread_ids, (long) feed.getId(), cur_time, Services.FEEDLY);
			new_items_counter += addItems2DB(auth_key, feed, to_download);
			db_handler.updateFeed(feed);
			db_handler.updateFeedCount((long) feed.getId());
			context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_FOLDERS, null);
			context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_ITEMS, null);
		}
		if (notify) {
			mBuilder.setContentText(context.getString(R.string.notif_starred_sync)).setProgress(0, 0, true);
			mNM.notify(notifyID, mBuilder.build());
		}
		syncStared(auth_key, user_id);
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

	static String savedStream(String user_id) {
		return "user/" + user_id + "/tag/global.saved";
	}

	/**
	 * The unread counts of the feed streams; API gives null when the reply has no counts.
	 */
	static List<UnreadFeeds> getUnreadList(String auth_key) throws IOException {
		List<UnreadFeeds> unread_feeds = API.getUnreadList(auth_key);
		return unread_feeds != null ? unread_feeds : new ArrayList<UnreadFeeds>();
	}

	/**
	 * All entry ids of a stream, page by page until the continuation is "-1".
	 */
	static ArrayList<String> getIDs(String auth_key, String stream_id, Boolean unread) throws IOException {
		ArrayList<String> ids = new ArrayList<String>();
		String continuation = "";
		do {
			API.ContinuationIDs page = API.getIDSListForFeed(auth_key, stream_id, unread, Constants._IDS_PER_REQUEST, continuation);
			if (page.getIDs() != null) {
				ids.addAll(page.getIDs());
			}
			continuation = page.getContinuation();
		} while (!continuation.equals("-1"));
		return ids;
	}

	/**
	 * Fetches and stores the entries with the given ids in batches of _ITEMS_PER_REQUEST.
	 */
	static Integer addItems2DB(String auth_key, Feed feed, List<String> ids) throws Exception {
		Integer counter = 0;
		int per_request = Integer.valueOf(Constants._ITEMS_PER_REQUEST);
		for (int i = 0; i < ids.size(); i += per_request) {
			counter += API.getItemsByID(auth_key, new ArrayList<String>(ids.subList(i, Math.min(i + per_request, ids.size()))), feed, db_handler);
		}
		return counter;
	}

	/**
	 * Matches by title, as Feedly's categories (and the Reader services' labels) are known by
	 * label. Server categories missing locally are added; local folders the server no longer has
	 * are deleted.
	 */
	public static void resyncFolders(Context context, List<Folder> folders_in_api) throws Exception {
		DatabaseHandler db_handler = DatabaseHelper.getDbHandler();
		List<Folder> folders_in_db = db_handler.getAllFolders();
		ArrayList<String> titles_in_api = new ArrayList<String>();
		List<Folder> new_folders = new ArrayList<Folder>();
		for (Folder folder : folders_in_api) {
			titles_in_api.add(folder.getTitle());
			if (!db_handler.isFolderExist(folder)) {
				new_folders.add(folder);
			}
		}
		db_handler.addFolders(new_folders);
		for (Folder folder : folders_in_db) {
			if (!titles_in_api.contains(folder.getTitle())) {
				Log.d(TAG, "Deleting folder: " + folder.getTitle());
				db_handler.deleteFolderById((long) folder.getId());
			}
		}
		context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_FOLDERS, null);
	}

	/**
	 * New subscriptions are added; when a feed's folders changed, its links are replaced. Feeds
	 * the server no longer lists are deleted with their items.
	 */
	public static void resyncFeeds(Context context, ArrayList<FeedWithCategories> feeds) throws Exception {
		DatabaseHandler db_handler = DatabaseHelper.getDbHandler();
		List<FeedWithCategories> new_feeds = new ArrayList<FeedWithCategories>();
		for (FeedWithCategories feed_in_api : feeds) {
			Long f_id = db_handler.isFeedExist(feed_in_api.getFeed());
			if (f_id == null) {
				new_feeds.add(feed_in_api);
			} else {
				Feed feed = db_handler.getFeed(f_id);
				if (!feed_in_api.getFeed().getFolders().equals(feed.getFolders())) {
					db_handler.deleteAllF2CForFeedID(f_id);
					db_handler.addF2C(f_id, feed_in_api.getFolders());
					feed.setFolders(feed_in_api.getFeed().getFolders());
					feed.setInfolder(feed_in_api.getFeed().getInfolder());
					db_handler.updateFeed(feed);
				}
			}
		}
		db_handler.addFeeds(new_feeds);
		// getAllFeedsExcept needs a non-empty list; with no subscriptions left every feed goes.
		List<Feed> feeds_for_remove = feeds.size() > 0 ? db_handler.getAllFeedsExcept(feeds) : db_handler.getAllFeeds();
		for (Feed f : feeds_for_remove) {
			db_handler.deleteFeed(f);
		}
		context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_FOLDERS, null);
		context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_ITEMS, null);
	}

	/**
	 * Saved entries not stored yet (read ones, or from feeds not subscribed) are fetched without a
	 * local feed; then exactly the saved entries are starred.
	 */
	public static void syncStared(String auth_key, String user_id) throws Exception {
		ArrayList<String> ids = getIDs(auth_key, savedStream(user_id), false);
		List<String> to_download = new ArrayList<String>();
		for (String id : ids) {
			if (!db_handler.isIDDownloaded(id, Services.FEEDLY)) {
				to_download.add(id);
			}
		}
		addItems2DB(auth_key, null, to_download);
		db_handler.starThis(ids, Services.FEEDLY);
		db_handler.unstarAllExcept(ids, Services.FEEDLY);
	}
}
