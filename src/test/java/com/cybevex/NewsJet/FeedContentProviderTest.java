/*
 * Queries FeedContentProvider through the application's ContentResolver, the way the drawer and
 * the article lists query it. setUp adds one folder holding one feed, two feeds outside any
 * folder, and four items, so the drawer rows and counts are known: Tech 2, Top level 1, All read
 * 0. rows runs one query and joins the chosen columns of each row with spaces, so each assertion
 * compares a single list string. The article queries pass a session id in the sid parameter; items
 * read in that session stay in the list.
 */
package com.cybevex.NewsJet;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.cybevex.NewsJet.ContentResolver.CRHelper;
import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.DatabaseHelper;
import com.cybevex.NewsJet.DB.Feed;
import com.cybevex.NewsJet.DB.FeedItem;
import com.cybevex.NewsJet.DB.Folder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * FeedContentProvider as the screens query it: the drawer (FeedListFragment) and the article
 * lists (FeedItemActivity), and update() as CRHelper calls it when an article is marked.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedContentProviderTest {
	/**
	 * rows compares against this exact array by reference to tell a drawer query from an article
	 * query.
	 */
	static final String[] DRAWER = {"_id", "title", "type", "unread_count"};
	static final String[] ARTICLES = {"_id", "title", "unread", "stared", "publishedOn"};
	ContentResolver resolver;
	DatabaseHandler handler;
	/**
	 * Row ids from setUp: the folder, its feed, the two top-level feeds, and item a.
	 */
	long folderId, inFolder, topLevel, allRead, articleA;

	@Before
	public void setUp() {
		// DatabaseHelper keeps its handler in a static field: without this, a later test would get
		// the handler (and database) of the context of an earlier one.
		DatabaseHelper.setDbHandler(RuntimeEnvironment.getApplication());
		handler = DatabaseHelper.getDbHandler();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Folder with service id 1; inFolder is given "1", which puts it under Tech instead of at
		// the top level.
		folderId = handler.addFolder(new Folder(null, 1, "Tech", null, 0, null));
		inFolder = handler.addFeedTTRSS(new Feed(null, "In folder", "u1", "h1", null, true, 0, null, "1", false));
		// An empty folder string makes each of these two feeds a top-level row in the drawer.
		topLevel = handler.addFeed(new Feed(null, "Top level", "u2", "h2", null, false, 0, null, "", false));
		allRead = handler.addFeed(new Feed(null, "All read", "u3", "h3", null, false, 0, null, "", false));
		// a and b are unread in inFolder, c is unread and starred in topLevel, and d is read in
		// allRead; publishedOn of 1 to 4 ms sets the order.
		articleA = addItem(inFolder, "a", true, false, 1L);
		addItem(inFolder, "b", true, false, 2L);
		addItem(topLevel, "c", true, true, 3L);
		addItem(allRead, "d", false, false, 4L);
		// The drawer reads the stored counts, so each feed must be recounted after its items are
		// added.
		for (long feed : new long[]{inFolder, topLevel, allRead}) handler.updateFeedCount(feed);
	}

	@Test
	public void drawerListsUnreadFoldersAndTopLevelFeedsThenAFoldersFeeds() {
		// unread_count>0 leaves out All read; In folder never shows at the top level, because its
		// count of 2 shows on the Tech row.
		assertEquals("[Tech folder 2, Top level feed 1]", rows(CONTENT_FOLDERS(""), DRAWER, "unread_count>0", "title", "type", "unread_count"));
		assertEquals("[All read feed 0, Tech folder 2, Top level feed 1]", rows(CONTENT_FOLDERS(""), DRAWER, "", "title", "type", "unread_count"));
		// A folder row id added to the URI lists that folder's feeds instead.
		assertEquals("[In folder feed 2]", rows(CONTENT_FOLDERS("/" + folderId), DRAWER, "unread_count>0", "title", "type", "unread_count"));
	}

	@Test
	public void markingReadRecountsAndKeepsTheArticleInItsSession() {
		FeedItem item = handler.getItem(articleA);
		item.setUnread(false);
		// The read mark is stamped with session 99; only queries with sid=99 still return item a.
		item.setUnread_sid(99L);
		// Goes through the provider's update, which recounts: Tech drops from 2 to 1, and Top
		// level stays at 1.
		CRHelper.updateItem(RuntimeEnvironment.getApplication(), item);

		assertEquals("[Tech folder 1, Top level feed 1]", rows(CONTENT_FOLDERS(""), DRAWER, "unread_count>0", "title", "type", "unread_count"));
		Uri feedItems = Uri.parse(FeedContentProvider.CONTENT_URI_ITEMS + "/" + inFolder);
		// Newest first: b (2 ms), then a (1 ms), which is kept although read because its session
		// matches.
		assertEquals("[b 1, a 0]", rows(Uri.parse(feedItems + "?sid=99"), ARTICLES, "", "title", "unread"));
		// Another session id leaves out the read item.
		assertEquals("[b 1]", rows(Uri.parse(feedItems + "?sid=100"), ARTICLES, "", "title", "unread"));
		// Without a feed id the items URI spans every feed.
		assertEquals("[c 1, b 1, a 0]", rows(Uri.parse(FeedContentProvider.CONTENT_URI_ITEMS + "?sid=99"), ARTICLES, "", "title", "unread"));
		assertEquals("[c 1]", rows(Uri.parse(FeedContentProvider.CONTENT_URI_STARED + "?sid=99"), ARTICLES, "", "title", "stared"));
	}

	@Test
	public void unionsTakeASortOrderAndSelectionArguments() {
		// The ? argument and the sort order must both reach the union; 2 rows match, Tech and Top
		// level.
		Cursor folders = resolver.query(CONTENT_FOLDERS(""), DRAWER, "unread_count>?", new String[] {"0"}, "title");
		assertEquals(2, folders.getCount());
		folders.close();
		// a read in this session (sid 99) and c, unread: both halves of the union match
		handler.getWritableDatabase().execSQL("UPDATE items SET unread=0, unread_sid=99 WHERE _id=?", new Object[] {articleA});
		// The argument must be bound in both halves of the union: leaving out b keeps a and c, 2
		// rows.
		Cursor items = resolver.query(Uri.parse(FeedContentProvider.CONTENT_URI_ITEMS + "?sid=99"), ARTICLES, "title<>?", new String[] {"b"}, "publishedOn desc");
		assertEquals(2, items.getCount());
		items.close();
	}

	/**
	 * The itemid equals the title, so the tests name items by one letter; published is in ms since
	 * the epoch.
	 */
	private long addItem(long feed, String title, boolean unread, boolean stared, long published) {
		FeedItem item = new FeedItem();
		item.setFeed_app_id((int) feed);
		item.setItemid(title);
		item.setTitle(title);
		item.setUnread(unread);
		item.setStared(stared);
		item.setPublishedOn(new java.util.Date(published));
		return handler.addItem(item);
	}

	/**
	 * The path is "" for the top-level rows or "/id" for one folder's feeds.
	 */
	private static Uri CONTENT_FOLDERS(String path) {
		return Uri.parse(FeedContentProvider.CONTENT_URI_FOLDERS + path);
	}

	/** The query as the screens make it (publishedOn desc for articles), one "col col" per row. */
	private String rows(Uri uri, String[] projection, String selection, String... columns) {
		// The check is by reference, so a copy of the DRAWER array would get the article sort.
		Cursor cursor = resolver.query(uri, projection, selection, null,
				projection == DRAWER ? null : "publishedOn desc");
		List<String> out = new ArrayList<String>();
		while (cursor.moveToNext()) {
			StringBuilder row = new StringBuilder();
			// Each value is read as a string, so counts show as "2" and flags as stored 0 or 1;
			// the first value gets no leading space.
			for (String column : columns) row.append(row.length() > 0 ? " " : "").append(cursor.getString(cursor.getColumnIndex(column)));
			out.add(row.toString());
		}
		cursor.close();
		// the drawer's union comes unordered (FeedListFragment gives no sort order)
		if (projection == DRAWER) Collections.sort(out);
		return out.toString();
	}
}
