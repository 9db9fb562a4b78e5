/*
 * Checks the three services handled by ReaderAPI through the API, the sync adapter and the app's
 * screens, over HTTP. setUp builds a user name that differs per test from the nanosecond clock,
 * plus an account of that name. signIn logs in through the API and stores the account as
 * LoginActivity would, while login drives the LoginActivity form itself. Tests sync with
 * NewsJetSyncAdapter and change the server with the same token between syncs. They check the
 * database with raw SQL through column, and the server through ReaderAPI calls such as
 * serverUnread.
 */
package com.cybevex.NewsJet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.DatabaseHelper;
import com.cybevex.NewsJet.DB.FeedItem;
import com.cybevex.NewsJet.DB.UnreadFeeds;
import com.cybevex.NewsJet.api.ReaderAPI.API;
import com.cybevex.NewsJet.api.Services;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BazQux, InoReader and The Old Reader against the replacement server (stubs/server/reader.py;
 * `bash stubs/services.sh start`): sign-in, first and incremental sync, marks sent at once or
 * queued, subscribe and unsubscribe. Each test signs in a new server user, whose start is two
 * feeds: Tech (label Tech, 23 items, the oldest read and starred) and World (3 items).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	static final String TECH = "feed/http://localhost/reader-tech.xml";
	static final String WORLD = "feed/http://localhost/reader-world.xml";
	/**
	 * A plain URL, not a stream id; tests prepend "feed/" where a stream id is needed.
	 */
	static final String SCIENCE = "http://localhost/reader-science.xml";
	static final String FULL = AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS;
	Context context;
	AccountManager am;
	DatabaseHandler db;
	String user;
	Account account;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		DatabaseHelper.setDbHandler(context);
		db = DatabaseHelper.getDbHandler();
		am = AccountManager.get(context);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The name differs per test, so each test signs in a new server user.
		user = "reader" + System.nanoTime() + "@example.com";
		account = new Account(user, AccountGeneral.ACCOUNT_TYPE);
	}

	@Test
	public void signInThroughLoginActivityForEachService() throws Exception {
		for (String service : new String[] {Services.BAZQUX, Services.INOREADER, Services.THEOLDREADER}) {
			// A wrong password shows the invalid-credentials toast and adds no account.
			login(service, "wrong");
			assertEquals(context.getString(R.string.invalid_username_password), ShadowToast.getTextOfLatestToast());
			assertEquals(0, am.getAccountsByType(AccountGeneral.ACCOUNT_TYPE).length);
			login(service, "secret");
			assertEquals(service, am.getUserData(account, LoginActivity.ARG_ACCOUNT_SERVICE));
			// the stored token is good on that service's host
			assertEquals("Tech", API.getTagList(API.getBaseURL(service), am.peekAuthToken(account, FULL), service).get(0).getTitle());
			// Removing the account lets the next service create one under the same name.
			am.removeAccountExplicitly(account);
		}
	}

	@Test
	public void firstSyncLoadsFoldersFeedsUnreadAndStarred() throws Exception {
		signIn(Services.BAZQUX);
		sync();
		assertEquals("[Tech]", column("SELECT title FROM folders").toString());
		// The folder's count is Tech's: 23 items minus the read oldest gives 22.
		assertEquals("[22]", column("SELECT unread_count FROM folders").toString());
		// 22 unread come in pages of 20 and 2
		assertEquals(22, unread(TECH));
		assertTrue(db.getFeedbyFeedURL(TECH).getInfolder());
		assertEquals(3, unread(WORLD));
		assertFalse(db.getFeedbyFeedURL(WORLD).getInfolder());
		// the starred item is read, so only the starred stream brings it
		assertEquals("[Tech story 1]", column("SELECT title FROM items WHERE stared=1 AND unread=0").toString());
		// Each item's image URL is stored; Tech story 5 has img05.
		assertEquals("[http://localhost/tech/img05.png]", column("SELECT imageurl FROM items WHERE title='Tech story 5'").toString());
		// Every stored item id uses the long form: 23 Tech plus 3 World makes 26.
		assertEquals(26, column("SELECT _id FROM items WHERE itemid LIKE ?", API.ITEM_ID_PREFIX + "%").size());
	}

	@Test
	public void incrementalSyncFollowsTheServer() throws Exception {
		String service = Services.INOREADER, base = API.getBaseURL(service);
		String token = signIn(service);
		sync();
		// another client of the same user
		List<String> newest = API.getItemIDs(base, token, TECH, true, null).getIDs().subList(0, 1);
		API.markAs(base, token, newest, MarkAs.AS_READ, service);
		API.markAs(base, token, API.getItemIDs(base, token, API.STATE_STARRED, false, null).getIDs(), MarkAs.AS_UNSTARED, service);
		API.markAs(base, token, newest, MarkAs.AS_STARED, service);
		API.subscribeToFeed(base, token, SCIENCE, service);
		API.unsubscribeFromFeed(base, token, WORLD, service);
		sync();
		// 22 unread minus the one read on the server.
		assertEquals(21, unread(TECH));
		assertEquals(2, unread("feed/" + SCIENCE));
		assertNull(db.getFeedbyFeedURL(WORLD));
		// The star moved from Tech story 1 to the newest item.
		assertEquals("[Tech story 23]", column("SELECT title FROM items WHERE stared=1").toString());
		// only the new items were fetched: 23 Tech and 2 Science
		assertEquals(25, db.getItemsCount());
	}

	@Test
	public void markAsTellsTheServerAtOnce() throws Exception {
		String service = Services.THEOLDREADER, base = API.getBaseURL(service);
		String token = signIn(service);
		sync();
		FeedItem item = db.getItem(Long.valueOf(column("SELECT _id FROM items WHERE title='World report 3'").get(0)));
		mark(item, MarkAs.AS_READ, token, service);
		mark(item, MarkAs.AS_STARED, token, service);
		assertEquals(2, serverUnread(base, token, service, WORLD));
		// The starred stream returns short ids; they are converted to the stored long form before
		// comparing.
		assertTrue(DatabaseHandler.ArrayConvertFromShort2Long(API.getItemIDs(base, token, API.STATE_STARRED, false, null).getIDs(), service).contains(item.getItemid()));
		mark(item, MarkAs.AS_UNREAD, token, service);
		mark(item, MarkAs.AS_UNSTARED, token, service);
		assertEquals(3, serverUnread(base, token, service, WORLD));
		// Only Tech story 1 stays starred.
		assertEquals(1, API.getItemIDs(base, token, API.STATE_STARRED, false, null).getIDs().size());
		// Marks the folder read by its local row id; true here goes with a folder id, and false
		// below goes with a feed id.
		MarkAs.MarkFeedAsRead(context, Long.valueOf(column("SELECT _id FROM folders").get(0)), true, token, service, null, null);
		assertEquals(0, serverUnread(base, token, service, TECH));
		// Every mark went through at once, so nothing is queued.
		assertEquals(0, column("SELECT _id FROM statussync").size());
	}

	@Test
	public void aRefusedChangeIsQueuedKeptWhileRefusedAndSentByTheNextSync() throws Exception {
		String service = Services.BAZQUX, base = API.getBaseURL(service);
		String token = signIn(service);
		sync();
		FeedItem item = db.getItem(Long.valueOf(column("SELECT _id FROM items WHERE title='World report 3'").get(0)));
		// The server refuses "stale", so both changes are queued instead of sent.
		mark(item, MarkAs.AS_STARED, "stale", service);
		MarkAs.MarkFeedAsRead(context, (long) db.getFeedbyFeedURL(TECH).getId(), false, "stale", service, null, null);
		assertEquals("[stared, feed_all_as_read]", column("SELECT type FROM statussync").toString());
		// The account's token is stale too, so the next sync is refused.
		am.setAuthToken(account, FULL, "stale");
		sync();
		// refused: the token is dropped and the queue kept
		assertNull(am.peekAuthToken(account, FULL));
		assertEquals(2, column("SELECT type FROM statussync").size());
		// the account manager's part: it asks the authenticator, which signs in with the stored password
		new NewsJetAuthenticator(context).getAuthToken(null, account, FULL, null);
		sync();
		// The sync with the new token sends both queued changes and empties the queue.
		assertEquals(0, column("SELECT type FROM statussync").size());
		assertEquals(0, serverUnread(base, token, service, TECH));
		assertEquals("[Tech story 1, World report 3]", column("SELECT title FROM items WHERE stared=1 ORDER BY title").toString());
		assertEquals(0, unread(TECH));
	}

	@Test
	public void subscribeActivityAddsTheSharedFeed() throws Exception {
		signIn(Services.INOREADER);
		// text shared with the app
		Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, SCIENCE);
		SubscribeActivity screen = Robolectric.buildActivity(SubscribeActivity.class, shared).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.btnSubscribe).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.subscribed_successfully), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		sync();
		assertEquals(2, unread("feed/" + SCIENCE));
	}

	@Test
	public void unsubscribeFromTheDrawer() throws Exception {
		signIn(Services.THEOLDREADER);
		sync();
		// Opens the main screen, waits for the drawer, and unsubscribes from the row titled World
		// News.
		unsubscribeInTheDrawer("World News");
		assertEquals(context.getString(R.string.unsubscribed_successfully), ShadowToast.getTextOfLatestToast());
		// The server no longer lists World, so this sync removes it locally.
		sync();
		assertNull(db.getFeedbyFeedURL(WORLD));
	}

	@Test
	public void shortIdsBecomeLongOnlyForReaderServices() {
		// 42 is hexadecimal 2a, padded to 16 digits after the prefix.
		assertEquals(API.ITEM_ID_PREFIX + "000000000000002a", API.ShortID2Long("42", Services.BAZQUX));
		// negative ids are the 64 bits in two's complement
		assertEquals(API.ITEM_ID_PREFIX + "fffffffffffffffe", API.ShortID2Long("-2", Services.INOREADER));
		// An id already in the long form comes back unchanged.
		assertEquals(API.ITEM_ID_PREFIX + "88c9f643426b9182", API.ShortID2Long(API.ITEM_ID_PREFIX + "88c9f643426b9182", Services.THEOLDREADER));
		// Ids for other services stay as given.
		assertEquals("42", API.ShortID2Long("42", Services.TTRSS));
	}

	/**
	 * Fills LoginActivity's form for this test's user and taps Login; the result shows up as a
	 * toast and in the account manager.
	 */
	void login(String service, String password) {
		Intent intent = new Intent(context, LoginActivity.class).putExtra(LoginActivity.ARG_ACCOUNT_TYPE, AccountGeneral.ACCOUNT_TYPE)
				.putExtra(LoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		Spinner spinner = login.findViewById(R.id.spnService);
		spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition(service));
		((EditText) login.findViewById(R.id.editLogin)).setText(user);
		((EditText) login.findViewById(R.id.editPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void prefetchThroughTheSyncStoresTheFullPostsOfChosenFeeds() throws Exception {
		signIn(Services.THEOLDREADER);
		// Prefetch in sync is on, but no feed is chosen yet, so the first sync stores nothing.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_prefetch_feeds", true).commit();
		sync();
		assertEquals("[]", column("SELECT title FROM items WHERE prefetched=1").toString());
		// Choosing World makes the next sync prefetch its 3 items.
		db.setAsPrefetched((long) db.getFeedbyFeedURL(WORLD).getId(), true);
		sync();
		// the World items link to pages served here, whose main HTML the parser hands back
		assertEquals(3, column("SELECT title FROM items WHERE prefetched=1 AND prefetchedContent LIKE '%<h1>%'").size());
		assertEquals(3, column("SELECT title FROM items WHERE prefetched=1").size());
	}

	/** The account as LoginActivity leaves it, for a new server user; returns its token. */
	String signIn(String service) throws Exception {
		// The token comes straight from the API; "secret" is also stored as the account password,
		// which the authenticator uses to sign in again.
		String token = API.getGoogleAuthKey(API.getBaseURL(service), user, "secret", service);
		Bundle data = new Bundle();
		data.putString(LoginActivity.ARG_ACCOUNT_SERVICE, service);
		am.addAccountExplicitly(account, "secret", data);
		am.setAuthToken(account, FULL, token);
		return token;
	}

	void sync() {
		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		new NewsJetSyncAdapter(context, true).onPerformSync(account, extras, FeedContentProvider.AUTHORITY, null, new SyncResult());
	}

	void mark(FeedItem item, String type, String token, String service) {
		// The mark is sent at once when the token works, and queued when the server refuses it.
		MarkAs.MarkItemAsReadUnread(context, (long) item.get_id(), item.getItemid(), 1L, type, token, service, null, null);
	}

	int unread(String feedurl) {
		return db.getFeedbyFeedURL(feedurl).getUnread_count();
	}

	/**
	 * Looks the feed up in the server's unread list; a feed missing from that list counts as 0.
	 */
	static int serverUnread(String base, String token, String service, String feedurl) throws Exception {
		for (UnreadFeeds feed : API.getUnreadList(base, token, service))
			if (feed.getId().equals(feedurl))
				return feed.getCount();
		return 0;
	}

	/** Long-presses the feed's row in the drawer of a new main screen and picks Unsubscribe. */
	static void unsubscribeInTheDrawer(String feed_title) throws Exception {
		FeedListActivity main = Robolectric.buildActivity(FeedListActivity.class).setup().get();
		FeedListFragment drawer = (FeedListFragment) main.getSupportFragmentManager().findFragmentById(R.id.feed_list);
		// the drawer's loader queries in the background
		for (int i = 0; i < 50 && drawer.getExpandableListAdapter().getGroupCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		int group = 0;
		// The title must be in the drawer, or the walk runs past the last group.
		while (!feed_title.equals(title(drawer, group)))
			group++;
		// the long-pressed row's menu item
		final ExpandableListView.ExpandableListContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null, ExpandableListView.getPackedPositionForGroup(group), 0);
		// The fragment reads the row from getMenuInfo, so this menu item returns the packed group
		// position.
		drawer.onContextItemSelected(new RoboMenuItem(FeedListFragment.MENU_UNSUBSCRIBE) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String title(FeedListFragment drawer, int group) {
		// Each group is a cursor placed on its drawer row.
		Cursor cursor = (Cursor) drawer.getExpandableListAdapter().getGroup(group);
		return cursor.getString(cursor.getColumnIndex("title"));
	}

	List<String> column(String sql, String... args) {
		List<String> values = new ArrayList<String>();
		// Raw SQL on the handler's database; the first column of each row is read as a string.
		Cursor cursor = db.getReadableDatabase().rawQuery(sql, args);
		while (cursor.moveToNext())
			values.add(cursor.getString(0));
		cursor.close();
		return values;
	}
}
