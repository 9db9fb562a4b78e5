package com.cybevex.NewsJet;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.cybevex.NewsJet.ContentResolver.CRHelper;
import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.DatabaseHelper;
import com.cybevex.NewsJet.DB.FeedItem;
import com.cybevex.NewsJet.DB.Folder;
import com.cybevex.NewsJet.api.Services;
import com.cybevex.NewsJet.api.TTRSS.API;

import java.util.Arrays;
import java.util.List;

/**
 * Marks an article, or a feed or folder all, locally at once, then tells the service in the
 * background. A change the service did not take is queued in statussync under its type, and the
 * next sync sends it first.
 */
public class MarkAs {
	static String TAG = "NewsJet-MarkAs";
	public static final String AS_READ = "read";
	public static final String AS_UNREAD = "unread";
	public static final String AS_STARED = "stared";
	public static final String AS_UNSTARED = "unstared";
	public static final String FEED_ALL_AS_READ = "feed_all_as_read";
	public static final String FOLDER_ALL_AS_READ = "folder_all_as_read";

	/**
	 * unread_sid is set to sid, so an article read now stays in the list opened at sid.
	 */
	public static void MarkItemAsReadUnread(Context context, Long _id, String itemid, Long sid, String type, String authToken, String service, String user_id, String base_url) {
		FeedItem item = DatabaseHelper.getDbHandler().getItem(_id);
		if (type.equals(AS_READ) || type.equals(AS_UNREAD)) {
			item.setUnread(type.equals(AS_UNREAD));
			item.setUnread_sid(sid);
		} else {
			item.setStared(type.equals(AS_STARED));
		}
		CRHelper.updateItem(context, item);
		new MarkOperation(context, itemid, type, authToken, service, user_id, base_url).execute();
	}

	/**
	 * Marks every article of the feed or folder with local id id as read. The service knows a
	 * feed by its feed url, a folder by its id (TT-RSS) or by its label's stream id.
	 */
	public static void MarkFeedAsRead(Context context, Long id, Boolean is_folder, String authToken, String service, String user_id, String base_url) {
		DatabaseHandler db_handler = DatabaseHelper.getDbHandler();
		String service_id;
		if (is_folder) {
			Folder folder = db_handler.getFolder(id);
			if (service.equals(Services.TTRSS)) {
				service_id = folder.getService_id().toString();
			} else if (service.equals(Services.FEEDLY)) {
				service_id = "user/" + user_id + "/category/" + folder.getTitle();
			} else {
				service_id = "user/-/label/" + folder.getTitle();
			}
			db_handler.makeFolderAsRead(id, System.currentTimeMillis());
		} else {
			service_id = db_handler.getFeed(id).getFeedurl();
			db_handler.makeFeedAsRead(id, System.currentTimeMillis());
		}
		context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_FOLDERS, null);
		context.getContentResolver().notifyChange(FeedContentProvider.CONTENT_URI_ITEMS, null);
		new MarkOperation(context, service_id, is_folder ? FOLDER_ALL_AS_READ : FEED_ALL_AS_READ, authToken, service, user_id, base_url).execute();
	}

	/**
	 * Sends one change to the service; queues it when that fails.
	 */
	private static class MarkOperation extends AsyncTask<Void, Void, Void> {
		Context mContext;
		String id, type, authToken, service, user_id, base_url;

		MarkOperation(Context context, String id, String type, String authToken, String service, String user_id, String base_url) {
			mContext = context;
			this.id = id;
			this.type = type;
			this.authToken = authToken;
			this.service = service;
			this.user_id = user_id;
			this.base_url = base_url;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!send()) {
				DatabaseHelper.getDbHandler().addStatusSync(id, type);
			}
			return null;
		}

		private Boolean send() {
			List<String> ids = Arrays.asList(id);
			Boolean all = type.equals(FEED_ALL_AS_READ) || type.equals(FOLDER_ALL_AS_READ);
			try {
				if (service.equals(Services.TTRSS)) {
					if (all) {
						return API.catchupFeed(base_url, authToken, id, type.equals(FOLDER_ALL_AS_READ), mContext);
					} else if (type.equals(AS_READ) || type.equals(AS_UNREAD)) {
						return API.updateArticle(base_url, authToken, ids, type.equals(AS_UNREAD) ? 1 : 0, API.FIELD_UNREAD, mContext);
					}
					return API.updateArticle(base_url, authToken, ids, type.equals(AS_STARED) ? 1 : 0, API.FIELD_STARRED, mContext);
				} else if (service.equals(Services.FEEDLY)) {
					String saved = "user/" + user_id + "/tag/global.saved";
					if (all) {
						return com.cybevex.NewsJet.api.FeedlyAPI.API.markAs(authToken, ids, com.cybevex.NewsJet.api.FeedlyAPI.API.ACTION_ASREAD,
								type.equals(FOLDER_ALL_AS_READ) ? com.cybevex.NewsJet.api.FeedlyAPI.API.ID_TYPE_CATEGORIES : com.cybevex.NewsJet.api.FeedlyAPI.API.ID_TYPE_FEEDS, null);
					} else if (type.equals(AS_READ) || type.equals(AS_UNREAD)) {
						return com.cybevex.NewsJet.api.FeedlyAPI.API.markAs(authToken, ids, type.equals(AS_READ) ? com.cybevex.NewsJet.api.FeedlyAPI.API.ACTION_ASREAD
								: com.cybevex.NewsJet.api.FeedlyAPI.API.ACTION_KEEPUNREAD, com.cybevex.NewsJet.api.FeedlyAPI.API.ID_TYPE_ENTRIES, null);
					} else if (type.equals(AS_STARED)) {
						return com.cybevex.NewsJet.api.FeedlyAPI.API.tagAs(authToken, ids, saved);
					}
					return com.cybevex.NewsJet.api.FeedlyAPI.API.unTag(authToken, ids, saved);
				}
				String reader_url = com.cybevex.NewsJet.api.ReaderAPI.API.getBaseURL(service);
				if (all) {
					return com.cybevex.NewsJet.api.ReaderAPI.API.markAllAsRead(reader_url, authToken, id, service);
				}
				return com.cybevex.NewsJet.api.ReaderAPI.API.markAs(reader_url, authToken, ids, type, service);
			} catch (Exception e) {
				Crashlytics.log(Log.ERROR, TAG, "Mark " + type + " failed: " + e.getMessage());
				return false;
			}
		}
	}
}
