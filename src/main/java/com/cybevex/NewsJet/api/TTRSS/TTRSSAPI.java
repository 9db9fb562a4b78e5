/*
 * Mirrors the server's categories, subscriptions and articles into the local database, and sends
 * local read and star changes back. sync wipes every local table and refills it, while reSync
 * first uploads queued status changes, reconciles folders and feeds, then downloads only unread
 * article IDs not yet stored. Both pass per-feed downloads to addFeedItems2DB or addItems2DB,
 * finish with syncStared, and notify the folder and item content URIs so views refresh. The static
 * db_handler is assigned at the start of sync and reSync, and the other methods use whichever
 * handler was last set there.
 */
package com.cybevex.NewsJet.api.TTRSS;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.DatabaseHelper;
import com.cybevex.NewsJet.DB.Feed;
import com.cybevex.NewsJet.DB.Folder;
import com.cybevex.NewsJet.FeedContentProvider;
import com.cybevex.NewsJet.MarkAs;
import com.cybevex.NewsJet.R;
import com.cybevex.NewsJet.api.Services;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TTRSSAPI {
	static String TAG = "NewsJet-TTRSSAPI";
	/**
	 * Shared by every method below; assigned only inside sync and reSync.
	 */
	static DatabaseHandler db_handler;
	

	/**
	 * Full download. Folders, feeds, feed-to-folder links, items and all four status queues are
	 * cleared first, so any queued local read or star change is discarded rather than sent.
	 * Returns the sum of what addFeedItems2DB reported per feed, which can differ from the unread
	 * total shown in the progress bar.
	 */
	public static Integer sync(Context context, String auth_key, String server_url, NotificationManager mNM, NotificationCompat.Builder mBuilder, Integer notifyID, Boolean notify) throws Exception {
		db_handler = DatabaseHelper.getDbHandler();
		Integer new_items_counter = 0;
		db_handler.deleteAllFolders();
		db_handler.deleteAllFeeds();
		db_handler.deleteAllF2C();
		db_handler.deleteAllItems();
		db_handler.deleteAllStatusSyncForType("read");
		db_handler.deleteAllStatusSyncForType("unread");
		db_handler.deleteAllStatusSyncForType("stared");
		db_handler.deleteAllStatusSyncForType("unstared");
		db_handler.addFolders(API.getCategoriesList(server_url, auth_key, context));
		db_handler.addFeedsTTRSS(API.getSubList(server_url, auth_key, false, context));
		// Subscriptions are fetched twice: the list above fills the feed table, while this one,
		// passed true, supplies the unread counts that set both the progress maximum and how many
		// items each feed is asked for.
		List<Feed> unread_feeds = API.getSubList(server_url, auth_key, true, context);
		int total_unread = 0;
		for (int i = 0; i < unread_feeds.size(); i++)
			total_unread += unread_feeds.get(i).getUnread_count();
		if (notify) {
			mBuilder.setContentText(context.getString(R.string.notif_downloading_items)).setProgress(total_unread, 0, false);
			mNM.notify(notifyID, mBuilder.build());
		}
		for (Feed unread_feed : unread_feeds) {
			// The stored row, with its database id, is passed on rather than the server's object.
			Feed feed_from_db = db_handler.getFeedbyFeedURL(unread_feed.getFeedurl());
			new_items_counter = new_items_counter + addFeedItems2DB(auth_key, feed_from_db, unread_feed.getUnread_count(), server_url, context);
			context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_ITEMS, null);
			context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_FOLDERS, null);
			if (notify) {
				// Example: with total_unread 120 and a first feed reporting 60, the text reads
				// 60/120; since pages aren't trimmed the counter can pass the total.
				mBuilder.setContentText(context.getString(R.string.notif_downloading_items) + ": " + new_items_counter + "/" + total_unread).setProgress(total_unread, new_items_counter, false);
				mNM.notify(notifyID, mBuilder.build());
			}
		}
		if (notify) {
			mBuilder.setContentText(context.getString(R.string.notif_starred_sync)).setProgress(0, 0, true);
			mNM.notify(notifyID, mBuilder.build());
		}
		// Starred items are synced after unread ones, with no last sync time.
		syncStared(server_url, auth_key, null, context);
		context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_FOLDERS, null);
		context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_ITEMS, null);
		return new_items_counter;
	}

	/**
	 * Incremental update. Queued changes are uploaded before anything is downloaded, so the
	 * server's unread lists already include them when local items are matched against those lists.
	 * Each queue is cleared only when its upload returns true, so a failed upload stays queued for
	 * the next run.
	 */
	public static Integer reSync(Context context, String auth_key, String last_sync_time, String server_url, NotificationManager mNM,
			NotificationCompat.Builder mBuilder, Integer notifyID, Boolean notify) throws Exception {
		db_handler = DatabaseHelper.getDbHandler();
		Long cur_time = System.currentTimeMillis();
		Integer new_items_counter = 0;
		List<String> mark_as_unread = db_handler.getAllSyncIDSForType("unread");
		if (mark_as_unread.size() > 0)
			if (API.updateArticle(server_url, auth_key, mark_as_unread, 1, API.FIELD_UNREAD, context)) {
				db_handler.deleteAllStatusSyncForType("unread");
			}
		List<String> mark_as_read = db_handler.getAllSyncIDSForType("read");
		if (mark_as_read.size() > 0)
			if (API.updateArticle(server_url, auth_key, mark_as_read, 0, API.FIELD_UNREAD, context)) {
				db_handler.deleteAllStatusSyncForType("read");
			}
		List<String> mark_as_stared = db_handler.getAllSyncIDSForType("stared");
		if (mark_as_stared.size() > 0)
			if (API.updateArticle(server_url, auth_key, mark_as_stared, 1, API.FIELD_STARRED, context)) {
				db_handler.deleteAllStatusSyncForType("stared");
			}
		List<String> mark_as_unstared = db_handler.getAllSyncIDSForType("unstared");
		if (mark_as_unstared.size() > 0)
			if (API.updateArticle(server_url, auth_key, mark_as_unstared, 0, API.FIELD_STARRED, context)) {
				db_handler.deleteAllStatusSyncForType("unstared");
			}
		// Catch-ups go one ID at a time, folders passing true and feeds false; each success
		// removes that ID's queued rows.
		List<String> mark_feed_as_all = db_handler.getAllSyncIDSForType(MarkAs.FEED_ALL_AS_READ);
		for (int i = 0; i<mark_feed_as_all.size(); i++) {
			if (API.catchupFeed(server_url, auth_key, mark_feed_as_all.get(i), false, context)) {
				db_handler.deleteAllStatusSyncForITEMID(mark_feed_as_all.get(i));
			}
		}
		List<String> mark_folder_as_all = db_handler.getAllSyncIDSForType(MarkAs.FOLDER_ALL_AS_READ);
		for (int i = 0; i<mark_folder_as_all.size(); i++) {
			if (API.catchupFeed(server_url, auth_key, mark_folder_as_all.get(i), true, context)) {
				db_handler.deleteAllStatusSyncForITEMID(mark_folder_as_all.get(i));
			}
		}
		// Folders go first because resyncFeeds looks folders up by service ID when relinking a
		// feed.
		resyncFolders(context, auth_key, server_url);
		resyncFeeds(context, auth_key, server_url);
		int feed_counter = 0;
		if (notify) {
			mBuilder.setContentText(context.getString(R.string.notif_feed_update)).setProgress(feed_counter, 0, false);
			mNM.notify(notifyID, mBuilder.build());
		}
		// All feeds, so one with no unread left on the server has its items marked read too.
		ArrayList<Feed> server_feeds = API.getSubList(server_url, auth_key, false, context);
		for (Feed server_feed : server_feeds) {
			if (notify) {
				mBuilder.setContentText(context.getString(R.string.notif_feed_update) + ": " + feed_counter + "/" + server_feeds.size()).setProgress(server_feeds.size(), feed_counter, false);
				mNM.notify(notifyID, mBuilder.build());
				feed_counter++;
			}
			Feed feed_from_db = db_handler.getFeedbyFeedURL(server_feed.getFeedurl());
			List<String> to_download = new ArrayList<String>();
			ArrayList<String> unreead_ids = new ArrayList<String>();
			// Unread IDs are paged in fixed steps: 130 unread with a limit of 60 gives offsets 0,
			// 60 and 120, three calls.
			for (Integer counter = 0; counter < server_feed.getUnread_count(); counter += Constants._ITEMS_PER_REQUEST_LIMIT) {
				unreead_ids.addAll(API.getFeedItemsIDs(server_url, counter, true, auth_key, server_feed, null, db_handler, context));
			}
			for (int i = 0; i < unreead_ids.size(); i++) {
				// Only IDs with no stored item are fetched, so articles already held aren't
				// downloaded again.
				if (!db_handler.isIDDownloaded(unreead_ids.get(i), Services.TTRSS)) {
					to_download.add(unreead_ids.get(i));
				}
			}
			// Uses cur_time, captured once at the start, which is also the base for the week
			// cutoff below.
			db_handler.makeReadExcept(unreead_ids, (long) feed_from_db.getId(), cur_time, Services.TTRSS);
			new_items_counter = new_items_counter + addItems2DB(auth_key, feed_from_db, to_download, server_url, context);
			// The feed row takes the server's newest-item timestamp, then its stored count is
			// recalculated.
			feed_from_db.setNewestItemTimestampUsec(server_feed.getNewestItemTimestampUsec());
			db_handler.updateFeed(feed_from_db);
			db_handler.updateFeedCount((long) feed_from_db.getId());
			context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_FOLDERS, null);
			context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_ITEMS, null);
		}
		if (notify) {
			mBuilder.setContentText(context.getString(R.string.notif_starred_sync)).setProgress(0, 0, true);
			mNM.notify(notifyID, mBuilder.build());
		}
		syncStared(server_url, auth_key, null, context);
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
	 * The offset advances by what each call reports. The total can exceed recive_number because
	 * the last page isn't trimmed, and stays below it when the server runs out of items first.
	 */
	public static Integer addFeedItems2DB(String auth_key, Feed feed, Integer recive_number, String service_url, Context context) throws Exception {
		Integer counter, recived;
		// With recive_number 0 or below, no request is made and 0 is returned.
		for (counter = 0; counter < recive_number;) {
			// counter is the offset; the returned value is taken as the number of items stored
			// from that page.
			recived = API.getFeedItems(service_url, counter, true, auth_key, feed, null, db_handler, context);
			// an empty page: the server has fewer than its count said
			if (recived == 0) break;
			counter += recived;
		}
		return counter;
	}

	/**
	 * Fetches the given IDs in comma-joined batches of at most _ITEMS_PER_REQUEST_LIMIT and sums
	 * what getArticle reports. Example: 130 IDs give slices 0–60, 60–120 and 120–130. An empty
	 * list makes no request and returns 0.
	 */
	public static Integer addItems2DB(String auth_key, Feed feed, List<String> ids, String service_url, Context context) throws Exception {
		Integer counter, recived, total = 0;
		for (counter = 0; counter < ids.size();) {
			Integer end_array;
			// Clamping to ids.size() keeps subList inside the list on the last, shorter batch.
			if ((counter + Constants._ITEMS_PER_REQUEST_LIMIT) > ids.size())
				end_array = ids.size();
			else
				end_array = counter + Constants._ITEMS_PER_REQUEST_LIMIT;
			String string_ids = StringUtils.join(ids.subList(counter, end_array), ",");
			recived = API.getArticle(service_url, auth_key, feed, db_handler, string_ids, context);
			// the next batch starts after this one, however many of its articles the server still had
			total += recived;
			counter = end_array;
		}
		return total;
	}

	/**
	 * Reconciles local folders with server categories by service ID: new ones are added, changed
	 * titles updated, and local folders whose service ID the server no longer lists deleted.
	 * folders_in_db is read before the additions, so folders added here are never delete
	 * candidates.
	 */
	public static void resyncFolders(Context context, String auth, String service_url) throws Exception {
		List<Folder> folders_in_db = db_handler.getAllFolders();
		List<Folder> folders_in_api = API.getCategoriesList(service_url, auth, context);
		// Collected for the contains checks in the delete pass.
		ArrayList<Integer> folders_in_api_id = new ArrayList<Integer>();
		for (Folder aFolders_in_api : folders_in_api)
			folders_in_api_id.add(aFolders_in_api.getService_id());
		List<Folder> new_folders = new ArrayList<Folder>();
		for (Folder aFolders_in_api : folders_in_api) {
			if (!db_handler.isFolderExistByServiceID(aFolders_in_api)) {
				new_folders.add(aFolders_in_api);
			} else {
				Folder findb = db_handler.getFolder(db_handler.getFolderIDbyServiceID(aFolders_in_api.getService_id().toString()));
				// The folder is written back only when its title differs.
				if (!aFolders_in_api.getTitle().equals(findb.getTitle())) {
					findb.setTitle(aFolders_in_api.getTitle());
					db_handler.updateFolder(findb);
				}
			}
		}
		db_handler.addFolders(new_folders);
		for (Folder aFolders_in_db : folders_in_db) {
			if (!folders_in_api_id.contains(aFolders_in_db.getService_id())) {
				Log.d(TAG, "Deleting folder: " + aFolders_in_db.getTitle());
				db_handler.deleteFolderById((long) aFolders_in_db.getId());
			}
		}
		context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_FOLDERS, null);
	}

	/**
	 * Adds server subscriptions with no local row, relinks feeds whose folder string changed, then
	 * deletes local feeds the server no longer lists.
	 */
	public static void resyncFeeds(Context context, String auth, String service_url) throws Exception {
		ArrayList<Feed> feeds = API.getSubList(service_url, auth, false, context);
		for (Feed feed_in_api : feeds) {
			Long f_id = db_handler.isFeedExist(feed_in_api);
			if (f_id == null) {

				f_id = db_handler.addFeedTTRSS(feed_in_api);
			} else {
				// On a change, the feed's old folder links are removed first, so this path leaves
				// it with at most one link.
				if (!feed_in_api.getFolders().equals(db_handler.getFeed(f_id).getFolders())) {
					db_handler.deleteAllF2CForFeedID(f_id);
					Feed feed = db_handler.getFeed(f_id);
					// An empty folder string means the feed sits in no folder.
					if (feed_in_api.getFolders().length() > 0) {
						// The folder string is used directly as a category service ID for the
						// lookup.
						Folder folder = db_handler.getFolder(db_handler.getFolderIDbyServiceID(feed_in_api.getFolders()));
						db_handler.addF2C(f_id, folder);
						feed.setInfolder(true);
					} else {
						feed.setInfolder(false);
					}
					feed.setFolders(feed_in_api.getFolders());
					db_handler.updateFeed(feed);
				}
			}
		}
		// getAllFeedsExceptTTRSS needs a non-empty list; with no subscriptions left every feed goes.
		List<Feed> feeds_for_remove = feeds.size() > 0 ? db_handler.getAllFeedsExceptTTRSS(feeds) : db_handler.getAllFeeds();
		if ((feeds_for_remove != null) && (feeds_for_remove.size() > 0))
			for (Feed f : feeds_for_remove) {
				db_handler.deleteFeed(f);
			}
		context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_FOLDERS, null);
		context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_ITEMS, null);
	}

	/**
	 * Downloads starred articles through a pseudo-feed whose URL is "-1", then collects their IDs
	 * page by page, stars each page locally and unstars every other local item.
	 */
	public static void syncStared(String service_url, String auth_key, String last_sync_time, Context context) throws Exception {
		Integer counter = 0;
		Integer recived;
		// The server's starred count bounds both passes below.
		Integer total_starred = API.getCountersStarred(service_url, auth_key, context);
		Feed starred_feed = new Feed();
		starred_feed.setFeedurl("-1");
		// The offset advances by what each page reports: with 130 starred and pages of 60, 60 and
		// 10, three calls are made.
		for (counter = 0; counter < total_starred; counter += recived) {
			recived = API.getFeedItems(service_url, counter, false, auth_key, starred_feed, null, db_handler, context);
			// an empty page: fewer starred items than the counter said
			if (recived == 0) break;
		}
		ArrayList<String> items_list = new ArrayList<String>();
		// The ID pass steps by the fixed limit, whatever the article pass received.
		for (counter = 0; counter < total_starred; counter += Constants._ITEMS_PER_REQUEST_LIMIT) {
			List<String> ids = API.getFeedItemsIDs(service_url, counter, false, auth_key, starred_feed, null, db_handler, context);
			if (ids != null) {
				db_handler.starThis(ids, Services.TTRSS);
				items_list.addAll(ids);
			}
		}
		// With no starred items on the server the list is empty when it reaches unstarAllExcept.
		db_handler.unstarAllExcept(items_list, Services.TTRSS);
	}

}
