/*
 * Checks that Prefetch.prefetchAll stores the full post of unread items only for feeds marked for
 * prefetch, and only when the item has no content yet. It also checks that
 * FullPostFeedListActivity's checked rows show, and change, the feeds' flag. setUp adds the chosen
 * feed with the flag set and the other feed without it. Items point at pages on localhost, and
 * prefetched reads the stored prefetchedContent directly, giving null when nothing was stored.
 */
package com.cybevex.NewsJet;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.DatabaseHelper;
import com.cybevex.NewsJet.DB.Feed;
import com.cybevex.NewsJet.DB.FeedItem;
import com.cybevex.NewsJet.prefetch.Prefetch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Prefetch: the feeds chosen in FullPostFeedListActivity get the full post (through the parser
 * service; `bash stubs/services.sh start` first) of their unread articles stored.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefetchTest {
	Context context;
	DatabaseHandler db;
	long chosen, other;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		DatabaseHelper.setDbHandler(context);
		db = DatabaseHelper.getDbHandler();
		// The last Feed argument is true here and false for other; the prefetch and the list
		// screen both read it as the feed's flag.
		chosen = db.addFeed(new Feed(null, "Coast news", "http://localhost/coast.xml", "http://localhost/", null, false, 0, null, "", true));
		other = db.addFeed(new Feed(null, "Town news", "http://localhost/town.xml", "http://localhost/", null, false, 0, null, "", false));
	}

	/**
	 * Stores an unread, unstarred item whose itemid is its URL.
	 */
	long addItem(long feed, String url) {
		FeedItem item = new FeedItem();
		item.setFeed_app_id((int) feed);
		item.setItemid(url);
		item.setUrl(url);
		item.setPublishedOn(new Date());
		item.setUnread(true);
		item.setStared(false);
		return db.addItem(item);
	}

	String prefetched(long item) {
		Cursor cursor = db.getReadableDatabase().rawQuery("SELECT prefetchedContent FROM items WHERE _id=?", new String[]{String.valueOf(item)});
		// The row must exist, because moveToFirst's result is not checked before the read.
		cursor.moveToFirst();
		String content = cursor.getString(0);
		cursor.close();
		return content;
	}

	@Test
	public void storesTheFullPostOfUnreadArticlesOfChosenFeedsOnce() {
		long article = addItem(chosen, "http://localhost/article-1.html");
		long done = addItem(chosen, "http://localhost/article-2.html");
		// An item that already has content is skipped, so "kept" must survive.
		db.setPrefetchedContent(done, "kept");
		long notChosen = addItem(other, "http://localhost/article-3.html");
		// The assertions run right after, so the prefetch must be done when this call returns.
		Prefetch.prefetchAll(context, null, null, 1, false);
		// The parser's main HTML of the page, starting with an article element.
		assertTrue(prefetched(article).startsWith("<article>\n<h1>Solar kites reach the coast</h1>"));
		assertEquals("kept", prefetched(done));
		// The item in the feed that was not chosen stays without content.
		assertNull(prefetched(notChosen));
	}

	@Test
	public void aPageThatFailsDoesNotStopTheRest() {
		// Both items are in the chosen feed, but this URL has no page.
		long missing = addItem(chosen, "http://localhost/missing.html");
		long article = addItem(chosen, "http://localhost/article-2.html");
		Prefetch.prefetchAll(context, null, null, 1, false);
		assertNull(prefetched(missing));
		assertTrue(prefetched(article).contains("A library opens at night"));
	}

	@Test
	public void prefetchFeedListTogglesTheFeedsFlag() {
		FullPostFeedListActivity screen = Robolectric.buildActivity(FullPostFeedListActivity.class).setup().get();
		ListView list = ((ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.full_post_feedlist_fragment)).getListView();
		// One row is checked and one is not, matching the two feeds' flags.
		assertTrue(list.isItemChecked(0));
		assertFalse(list.isItemChecked(1));
		// Clicking the unchecked row sets that feed's flag, so both feeds are now prefetch feeds.
		shadowOf(list).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, db.getAllPrefetchFeeds().size());
	}
}
