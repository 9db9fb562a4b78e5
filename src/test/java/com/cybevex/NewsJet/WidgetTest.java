/*
 * Tests the home-screen widget from start to finish: it fills the local store with one feed and
 * two unread articles published at different times, creates a widget for WidgetProvider, and gets
 * the rows from WidgetService's factory. It then rebuilds what the launcher does on a tap, merging
 * the list's template intent with the row's fill-in intent, and opens FeedItemActivity with the
 * result. The account saved in setUp supplies the base URL the reader page is expected to show.
 */
package com.cybevex.NewsJet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.DatabaseHelper;
import com.cybevex.NewsJet.DB.Feed;
import com.cybevex.NewsJet.DB.FeedItem;
import com.cybevex.NewsJet.api.Services;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget as the launcher runs it: WidgetProvider sets up the list, WidgetService's
 * ListProvider gives its rows, and a tap opens the article in the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		DatabaseHelper.setDbHandler(context);
		DatabaseHandler db = DatabaseHelper.getDbHandler();
		// One feed; the articles below point to it by the row id this returns.
		long feed = db.addFeed(new Feed(null, "Town news", "http://localhost/town.xml", "http://localhost/", null, false, 2, null, "", false));
		// Published times of 1000 and 2000 ms make "Newer" the more recent article, so it must be
		// the first row.
		addItem(db, feed, "Older", 1000L);
		addItem(db, feed, "Newer", 2000L);
		Account account = new Account("admin", AccountGeneral.ACCOUNT_TYPE);
		AccountManager accounts = AccountManager.get(context);
		accounts.addAccountExplicitly(account, "password", null);
		accounts.setAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, "token");
		// The service and URL are stored on the account because the reader's page takes its
		// base_url from there.
		accounts.setUserData(account, LoginActivity.ARG_ACCOUNT_SERVICE, Services.TTRSS);
		accounts.setUserData(account, LoginActivity.ARG_ACCOUNT_URL, "http://127.0.0.1:8280");
	}

	static void addItem(DatabaseHandler db, long feed, String title, long published) {
		FeedItem item = new FeedItem();
		item.setFeed_app_id((int) feed);
		item.setFeedtitle("Town news");
		// The title doubles as the article's itemid, so each id is unique within this setup.
		item.setItemid(title);
		item.setTitle(title);
		item.setSummary(title + " summary");
		item.setPublishedOn(new Date(published));
		item.setUnread(true);
		item.setStared(false);
		db.addItem(item);
	}

	@Test
	public void widgetListsTheNewestArticlesAndATapOpensOneInTheReader() {
		int widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, R.layout.widget_layout);
		Intent list = new Intent(context, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetService.class).onGetViewFactory(list);
		// Both unread articles are listed, and the newest comes first.
		assertEquals(2, rows.getCount());
		RemoteViews newest = rows.getViewAt(0);
		newest.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as the list's adapter marks the rows it gets
		View row = newest.apply(context, null);
		assertEquals("Newer", ((TextView) row.findViewById(R.id.widget_media_title)).getText().toString());
		assertEquals("Town news", ((TextView) row.findViewById(R.id.widget_feed_name)).getText().toString());

		// the launcher's part of a tap: the list's template intent, filled in by the row
		PendingIntent template = PendingIntent.getActivity(context, widget, new Intent(context, FeedItemActivity.class), PendingIntent.FLAG_NO_CREATE);
		Intent tap = new Intent(shadowOf(template).getSavedIntent());
		// fillIn merges the row's fill-in intent into the template; the flags value 0 adds only
		// fields the template does not already have.
		tap.fillIn(((RemoteViews.RemoteResponse) row.getTag(com.android.internal.R.id.fillInIntent)).getLaunchOptions(row).first, 0);
		FeedItemActivity reader = Robolectric.buildActivity(FeedItemActivity.class, tap).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PageFragment page = (PageFragment) reader.getSupportFragmentManager().getFragments().get(0);
		assertEquals("Newer", page.title);
		assertEquals("http://127.0.0.1:8280", page.base_url);

		// the article is gone from the store by the time of a tap: the reader opens with no page
		DatabaseHelper.getDbHandler().deleteAllItems();
		FeedItemActivity emptied = Robolectric.buildActivity(FeedItemActivity.class, tap).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, emptied.mAdapter.getCount());
		// With no page open, the mark-as-read menu action must complete without throwing for the
		// test to pass.
		shadowOf(emptied).clickMenuItem(R.id.mark_as_read);
	}
}
