/*
 * Checks DatabaseHandler on a Robolectric database. setUp stores one folder, one feed that carries
 * the string "7", and one item, then recounts the feed, so every test starts from those rows.
 * reopenAs drops the named columns, lowers the stored version, closes the handler and opens a new
 * one, so that open runs the upgrade path. The upgrade tests then check that the rows survive a
 * known upgrade. The rebuild tests check that an unknown version or a failing script leaves an
 * empty database with lastSync set back to "0".
 */
package com.cybevex.NewsJet;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.Feed;
import com.cybevex.NewsJet.DB.FeedItem;
import com.cybevex.NewsJet.DB.Folder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The local store made from the asset scripts: a fresh version-5 database, and the upgrades from
 * versions 3 and 4 through database/update/3.sql and 4.sql.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	Context context;
	DatabaseHandler handler;
	/**
	 * Row ids from setUp; they stay valid after reopenAs because an upgrade keeps the rows.
	 */
	long feedId, itemId;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		handler = new DatabaseHandler(context);
		// Folder with service id 7; the feed below carries "7", and the first test finds this
		// folder through that string.
		handler.addFolder(new Folder(null, 7, "Tech", null, null, null));
		Feed feed = new Feed(null, "Blog", "http://blog/rss", "http://blog", null, true, null, null, "7", null);
		feedId = handler.addFeedTTRSS(feed);
		FeedItem item = new FeedItem();
		// The item keeps its feed as an int, so the long row id is narrowed.
		item.setFeed_app_id((int) feedId);
		item.setItemid("42");
		item.setUrl("http://blog/42");
		// A fixed instant, so the tests can compare the exact millisecond value.
		item.setPublishedOn(new Date(1400000000000L));
		itemId = handler.addItem(item);
		// The unread count of 1 that the first test expects for the feed and its folder comes from
		// this recount, made after the item exists.
		handler.updateFeedCount(feedId);
	}

	@Test
	public void freshDatabaseStoresFoldersFeedsItemsAndCounts() {
		FeedItem item = handler.getItem(itemId);
		// setUp never set unread or stared, so these two asserts check the values addItem stores
		// by default.
		assertTrue(item.getUnread());
		assertFalse(item.getStared());
		assertEquals(1400000000000L, item.getPublishedOn().getTime());
		assertEquals(1, (int) handler.getFeed(feedId).getUnread_count());
		assertFalse(handler.getFeed(feedId).getPrefetch());
		// The folder is found through the service id string given to the feed, not through its row
		// id.
		assertEquals(1, (int) handler.getFolder(handler.getFolderIDbyServiceID("7")).getUnreadcount());
		// Queues a read mark for server id "42"; only that one id is queued for AS_READ.
		handler.addStatusSync("42", MarkAs.AS_READ);
		assertEquals("42", handler.getAllSyncIDSForType(MarkAs.AS_READ).get(0));
	}

	@Test
	public void anItemWithoutSomeDatesIsListedFoundAndUpdated() {
		assertEquals(1400000000000L, handler.getAllItems().get(0).getPublishedOn().getTime());
		// Found here by its server id and below by its row id, so both lookups must reach the same
		// row.
		FeedItem item = handler.getItem("42");
		item.setTitle("Renamed");
		assertEquals(1, handler.updateItem(item));
		assertEquals("Renamed", handler.getItem(itemId).getTitle());
	}

	@Test
	public void aReplyCutShortLeavesNoTransactionOpen() {
		// One whole item, then a reply cut off inside the second object, so reading fails with an
		// IOException partway through the array.
		String cut = "[{\"id\": \"7\", \"title\": \"Whole\"}, {\"id\": ";
		try {
			com.cybevex.NewsJet.api.TTRSS.API.readItems(new JsonReader(new StringReader(cut)), handler.getFeed(feedId), handler);
			fail();
		} catch (IOException expected) {
			// The failure must not leave a transaction open on the shared writable database, where
			// every later write would fall inside it.
			assertFalse(handler.getWritableDatabase().inTransaction());
		}
		try {
			com.cybevex.NewsJet.api.FeedlyAPI.API.readItems(new JsonReader(new StringReader(cut)), handler.getFeed(feedId), handler);
			fail();
		} catch (IOException expected) {
			assertFalse(handler.getWritableDatabase().inTransaction());
		}
		// Only setUp's item remains: neither reader keeps the item it read before the failure.
		assertEquals(1, handler.getAllItems().size());
	}

	@Test
	public void version4UpgradesThrough4sqlKeepingRows() {
		// Drops the three columns that 4.sql adds and sets version 4, so the reopen runs only
		// 4.sql.
		DatabaseHandler upgraded = reopenAs(4, "feeds.prefetch", "items.prefetched", "items.prefetchedContent");
		assertEquals(5, upgraded.getWritableDatabase().getVersion());
		assertEquals("Blog", upgraded.getFeed(feedId).getTitle());
		// Once the feed is marked for prefetch, its unread item with a URL is listed; once that
		// item has content, the list is empty.
		upgraded.setAsPrefetched(feedId, true);
		assertEquals(1, upgraded.getAllUnreadItemIDSwithURLForFeedID(feedId).size());
		upgraded.setPrefetchedContent(itemId, "<p>full</p>");
		assertEquals(0, upgraded.getAllUnreadItemIDSwithURLForFeedID(feedId).size());
		assertEquals(1, upgraded.getAllPrefetchFeeds().size());
	}

	@Test
	public void version3UpgradesThrough3sqlAnd4sql() {
		// Version 3 also lacks folders.service_id, so the reopen runs 3.sql and then 4.sql.
		DatabaseHandler upgraded = reopenAs(3, "folders.service_id", "feeds.prefetch", "items.prefetched", "items.prefetchedContent");
		Folder folder = upgraded.getAllFolders().get(0);
		// Writing a new service id and then finding the folder by it shows that the restored
		// column is both written and read.
		folder.setService_id(9);
		upgraded.updateFolder(folder);
		assertEquals(folder.getId().longValue(), (long) upgraded.getFolderIDbyServiceID("9"));
		assertEquals("42", upgraded.getItem(itemId).getItemid());
		assertFalse(upgraded.getFeed(feedId).getPrefetch());
	}

	@Test
	public void unknownOldVersionIsRebuiltEmptyAndResetsLastSync() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastSync", "123").commit();
		// A version with no known upgrade: the database comes back with no feeds, and lastSync is
		// reset.
		DatabaseHandler rebuilt = reopenAs(2);
		assertEquals(0, rebuilt.getFeedsCount());
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(context).getString("lastSync", null));
	}

	@Test
	public void aFailedUpdateScriptRebuildsTheDatabaseEmpty() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastSync", "123").commit();
		// feeds.prefetch is still there, so 4.sql stops at its first statement
		DatabaseHandler rebuilt = reopenAs(4, "items.prefetched", "items.prefetchedContent");
		assertEquals(0, rebuilt.getFeedsCount());
		assertEquals(0, rebuilt.getAllUnreadItemIDSwithURLForFeedID(feedId).size());
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(context).getString("lastSync", null));
	}

	/**
	 * Turns the database into an older one (the late columns removed, the old version set) and
	 * opens it again, as an installed app opens it after an update.
	 */
	private DatabaseHandler reopenAs(int version, String... lateColumns) {
		for (String column : lateColumns) {
			// Each "table.column" becomes, for example, "ALTER TABLE feeds DROP COLUMN prefetch";
			// this needs SQLite's DROP COLUMN support.
			handler.getWritableDatabase().execSQL("ALTER TABLE " + column.replace(".", " DROP COLUMN "));
		}
		handler.getWritableDatabase().setVersion(version);
		// setVersion writes SQLite's user_version. Closing is needed so the new handler reads that
		// older version and runs its upgrade or rebuild.
		handler.close();
		return new DatabaseHandler(context);
	}
}
