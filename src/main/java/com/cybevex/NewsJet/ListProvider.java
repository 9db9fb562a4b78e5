/*
 * Supplies the rows of a home-screen list widget from the items content provider, newest first and
 * at most 100 of them. The constructor and onDataSetChanged run the same two steps on a worker
 * thread and wait for it to finish. First getAccount loads the first sync account's token, service
 * and user id into fields. Then populateListItem replaces the shared cursor. getViewAt reads one
 * cursor row and puts those three account fields into every row's fill-in intent, so both must be
 * loaded before rows are drawn.
 */
package com.cybevex.NewsJet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.Calendar;

@SuppressLint("NewApi")
public class ListProvider implements RemoteViewsService.RemoteViewsFactory {
		private static final String TAG = "NewsJet-ListProvider";
		/**
		 * Extra key under which each row's fill-in intent carries the article's _id.
		 */
		public static String WIDGET_ARTICLE_ID = "widget_article_id";
		private Account mConnectedAccount;
		private Context mContext;
		private int appWidgetId;
		private Cursor mCursor;
		private AccountManager mAccountManager;
		/**
		 * These start empty and stay empty while no sync account exists; after a lookup that
		 * returns no token, service and user_id keep their previous values.
		 */
		String authToken = "";
		String service = "";
		String user_id = "";
		public ListProvider(Context context, Intent intent) {
			mContext = context;
			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// The account lookup blocks on getResult, so it runs on its own thread; join then
			// holds the caller until the cursor exists, so getCount sees the new rows.
			Thread thread = new Thread() {
				public void run() {
					getAccount();
					populateListItem();
				}
			};
			thread.start();

			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}

		public void getAccount() {
			mAccountManager = AccountManager.get(mContext);
			// Only accounts[0] is used. With no account, no token request is made and the fields
			// are left as they were.
			Account[] accounts = mAccountManager.getAccountsByType("com.cybevex.NewsJet.sync");


			if (accounts.length > 0) {
				getExistingAccountAuthToken(accounts[0], "Full access");
			}
		}

		private void populateListItem() {
			// Columns read by getViewAt are title, summary, feedtitle, _id and publishedOn; the
			// rest are fetched but not used here.
			String[] projection = { "_id", "title", "publishedOn", "author", "feedtitle", "url", "imageurl", "website", "summary", "unread"};

			String selection = "";

			String sortOrder = "desc";

			String limit = "100";

			// Appending "" turns CONTENT_URI_ITEMS into a String for Uri.parse, whatever its
			// declared type.
			Uri uri = Uri.parse(FeedContentProvider.CONTENT_URI_ITEMS + "");  
	        // The limit rides on the sort argument, so the provider receives "publishedOn desc
	        // LIMIT 100" and no filter.
	        mCursor = mContext.getContentResolver().query(
	                        uri,
	                        projection,
	                        selection,
	                        null,
	                        "publishedOn" + " " + sortOrder + " LIMIT " + limit );

		}
		public int getCount() {
			return mCursor != null ? mCursor.getCount() : 0;
		}

		/**
		 * The row position doubles as the id; see hasStableIds.
		 */
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		public RemoteViews getViewAt(int position) {
			String id = "";
			String title = "";
			String content = "";
			String feed_name = "";
			Calendar widget_time = Calendar.getInstance();
			// If the position is outside the cursor, the row keeps empty text, the current time
			// and an empty article id.
			if (mCursor.moveToPosition(position)) {
				title = mCursor.getString(mCursor.getColumnIndex("title"));
				content = mCursor.getString(mCursor.getColumnIndex("summary"));		
				feed_name = mCursor.getString(mCursor.getColumnIndex("feedtitle"));
				id = mCursor.getString(mCursor.getColumnIndex("_id"));
				try {
					// publishedOn is read as text holding epoch milliseconds, so "1500" becomes
					// 1500. A null or non-numeric value throws, and widget_time keeps the current
					// time.
					widget_time.setTimeInMillis(Long.valueOf(mCursor.getString(mCursor.getColumnIndex("publishedOn"))));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			RemoteViews remoteView = new RemoteViews(mContext.getPackageName(),
					R.layout.widget_list_row);

			// Only extras are set here; the action and target come from the widget's template
			// PendingIntent and are merged when stream_media_container is tapped.
			Intent fillInIntent = new Intent();
			fillInIntent.putExtra(WIDGET_ARTICLE_ID,id);
			fillInIntent.putExtra("service", service);
			fillInIntent.putExtra("user_id", user_id);
			fillInIntent.putExtra("authToken", authToken);

			remoteView.setOnClickFillInIntent(R.id.stream_media_container, fillInIntent);

			// getString returns null for a NULL column, and such views are left with the layout's
			// own text.
			if (title != null) {
				remoteView.setTextViewText(R.id.widget_media_title, title);
			}

			if (content != null) {
				remoteView.setTextViewText(R.id.widget_media_subtitle, content.trim());
			}
			if (feed_name != null) {
				remoteView.setTextViewText(R.id.widget_feed_name, feed_name);
			}


			try {
				// The time is shown relative to now, for example five minutes before now reads as
				// a "minutes ago" span.
				remoteView.setTextViewText(R.id.widget_time, DateUtils.getRelativeTimeSpanString(widget_time.getTimeInMillis()));
			} catch (Exception e) {
			}


			return remoteView;
		}

		public RemoteViews getLoadingView() {
			// Returning null lets the widget host show its default loading view.
			return null;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public boolean hasStableIds() {
			// the ids are row positions, which move when new articles come in
			return false;
		}

		public void onCreate() {
		}

		/**
		 * Runs when the host reports a data change: the old cursor is closed, then account fields
		 * and cursor are reloaded exactly as in the constructor.
		 */
		public void onDataSetChanged() {
			if (mCursor != null) {
				mCursor.close();
			}

			Thread thread = new Thread() {
				public void run() {
					getAccount();
					populateListItem();

				}
			};
			thread.start();

			try {
				thread.join();
			} catch (InterruptedException e) {
			}

		}

		public void onDestroy() {
			if (mCursor != null) {
				mCursor.close();
			}
		}

		/**
		 * Asks for a token with no options, activity or callback, then blocks on the future. When
		 * a token comes back, the service and user id are read from the account's user data under
		 * LoginActivity's keys. Any failure is logged and leaves service and user_id unchanged.
		 */
		private void getExistingAccountAuthToken(Account account, String authTokenType) {
			final AccountManagerFuture<Bundle> future = mAccountManager.getAuthToken(account, authTokenType, null, null, null, null);
			try {
				Bundle bnd = future.getResult();

				authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
				if (authToken != null) {
					String accountName = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);

					// The Account is rebuilt from the name in the result bundle, under the same
					// type used in getAccount.
					mConnectedAccount = new Account(accountName,"com.cybevex.NewsJet.sync");

					service = mAccountManager.getUserData(mConnectedAccount,LoginActivity.ARG_ACCOUNT_SERVICE);
					user_id = mAccountManager.getUserData(mConnectedAccount,LoginActivity.PARAM_USER_ID);


				}
			} catch (final Exception e) {
				e.printStackTrace();
				Log.e(TAG, e.toString());
			}
		}


	}
