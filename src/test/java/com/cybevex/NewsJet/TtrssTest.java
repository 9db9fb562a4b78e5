/*
 * Runs the TTRSS sign-in, sync, mark and subscription paths against a live Tiny Tiny RSS server
 * and checks both the app's local database and what the server reports. Each test uses signIn and
 * sync to put an account in place and run the sync adapter inline on the test thread; it then
 * reads local rows with column, the server's state with the API, and the sync status through
 * broadcasts. When the API cannot do something, such as renaming a category or changing a password
 * hash, sql and run change the server's database or data set directly, and a finally block puts it
 * back. The shared session sid comes from setUp, and restore uses it to reset the article flags
 * after every test.
 */
package com.cybevex.NewsJet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.DatabaseHelper;
import com.cybevex.NewsJet.DB.Feed;
import com.cybevex.NewsJet.DB.FeedItem;
import com.cybevex.NewsJet.api.Services;
import com.cybevex.NewsJet.api.TTRSS.API;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tiny Tiny RSS against the real server (stubs/ttrss/setup.sh; `bash stubs/services.sh start`),
 * whose fixed data is categories 1 Tech and 2 News; feeds 1 Alpha Tech (Tech), 2 Beta News (News),
 * 3 Gamma Misc (no category); unread articles 1, 2, 5, 6, 8-11; starred 2, 6, 9. Each test puts
 * back the flags it changes (restore()).
 */
@RunWith(RobolectricTestRunner.class)
public class TtrssTest {
	static final String URL = "http://127.0.0.1:8280";
	/**
	 * Port 1 on loopback is used as a base URL that refuses every request, so marks sent there
	 * fail and are queued instead.
	 */
	static final String DOWN = "http://127.0.0.1:1";
	static final String DELTA = "http://[::1]/delta.xml";
	static final String FULL = AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS;
	/**
	 * The server's fixed unread and starred article ids, in the order the assertions compare them.
	 */
	static final List<String> UNREAD = Arrays.asList("1", "2", "5", "6", "8", "9", "10", "11");
	static final List<String> STARRED = Arrays.asList("2", "6", "9");
	Context context;
	AccountManager am;
	DatabaseHandler db;
	Account account;
	String sid;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		DatabaseHelper.setDbHandler(context);
		db = DatabaseHelper.getDbHandler();
		am = AccountManager.get(context);
		// AsyncTasks now run inline on the calling thread, so a button click has finished its
		// network work by the time the main looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		account = new Account("admin", AccountGeneral.ACCOUNT_TYPE);
		// A session opened directly with the API; the tests use it for their own server calls, and
		// signIn stores it as the account's token.
		sid = API.getAuthKey(URL, "admin", "password", context);
	}

	@After
	public void restore() throws Exception {
		// Order matters: everything is marked read first, then only the fixed unread ids are made
		// unread; every currently starred article (feed -1) is unstarred before the fixed starred
		// ids are starred again.
		API.catchupFeed(URL, sid, "-4", false, context);
		API.updateArticle(URL, sid, UNREAD, 1, API.FIELD_UNREAD, context);
		API.updateArticle(URL, sid, server("-1", false), 0, API.FIELD_STARRED, context);
		API.updateArticle(URL, sid, STARRED, 1, API.FIELD_STARRED, context);
	}

	@Test
	public void signInThroughLoginActivity() throws Exception {
		login("wrong");
		assertEquals("LOGIN_ERROR", ShadowToast.getTextOfLatestToast());
		assertEquals(0, am.getAccountsByType(AccountGeneral.ACCOUNT_TYPE).length);
		// a password beyond ASCII ("pässword"), as tt-rss hashes it; its sessions last while it does
		sql("UPDATE ttrss_users SET pwd_hash = 'MODE2:' || encode(sha256(convert_to(salt || 'p' || chr(228) || 'ssword', 'UTF8')), 'hex') WHERE id = 1");
		LoginActivity login;
		try {
			login = login("p\u00e4ssword");
			// the token is a live session
			assertEquals(2, API.getCategoriesList(URL, am.peekAuthToken(account, FULL), context).size());
		} finally {
			// The hash for "password" is restored in finally even if the login fails, because
			// later tests and restore sign in with it.
			sql("UPDATE ttrss_users SET pwd_hash = 'MODE2:' || encode(sha256(convert_to(salt || 'password', 'UTF8')), 'hex') WHERE id = 1");
		}
		// the password stays in the account, out of the result the caller gets
		assertEquals("p\u00e4ssword", am.getPassword(account));
		assertFalse(shadowOf(login).getResultIntent().hasExtra(LoginActivity.PARAM_USER_PASS));
		// the trailing slash is gone
		assertEquals(URL, am.getUserData(account, LoginActivity.ARG_ACCOUNT_URL));
		assertTrue(prefs().getBoolean("starredSupported", false));
		// Signing in requests exactly one sync for the new account.
		assertEquals(1, ShadowContentResolver.getStatus(account, FeedContentProvider.AUTHORITY).syncRequests);
		// only one account
		assertTrue(open(LoginActivity.class).isFinishing());
		assertEquals(context.getString(R.string.account_already_created), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstSyncLoadsFoldersFeedsUnreadAndStarred() throws Exception {
		signIn();
		prefs().edit().putBoolean("pref_key_notification", true).commit();
		// Notifications are switched on before the sync so that the sync-finished notification is
		// posted.
		sync();
		assertEquals("[1 Tech, 2 News]", column("SELECT service_id || ' ' || title FROM folders ORDER BY service_id").toString());
		// Gamma Misc has category 0: top level
		assertEquals("[Alpha Tech 1 Tech, Beta News 1 News, Gamma Misc 0 null]", column("SELECT f.title || ' ' || f.infolder || ' ' || "
				+ "IFNULL(d.title, 'null') FROM feeds f LEFT JOIN feeds2folders x ON x.feedid = f._id LEFT JOIN folders d ON d._id = x.folderid ORDER BY f.title").toString());
		// itemid is stored as text, so the cast is needed: as text "10" would sort before "2".
		assertEquals(UNREAD.toString(), column("SELECT itemid FROM items ORDER BY CAST(itemid AS INTEGER)").toString());
		assertEquals(STARRED.toString(), column("SELECT itemid FROM items WHERE stared=1 ORDER BY itemid").toString());
		// The stored summary is the content with its HTML tags removed.
		assertEquals("[<p>Body of <b>Alpha Tech</b> article 1.</p>|Body of Alpha Tech article 1.|Alpha Tech]",
				column("SELECT content || '|' || summary || '|' || feedtitle FROM items WHERE itemid='1'").toString());
		assertFalse("0".equals(prefs().getString("lastSync", "0")));
		assertEquals("[start, ok]", broadcasts("status").toString());
		// The start broadcast carries no new_items extra, hence the null; the ok broadcast reports
		// 8 new items, one for each unread article.
		assertEquals("[null, 8]", broadcasts("new_items").toString());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(context.getString(R.string.notif_sync_finished, 8), shadowOf(shadowOf(nm).getNotification(1)).getContentText());
	}

	@Test
	public void feedsWithFewerUnreadThanTheirCountStillEndTheSync() throws Exception {
		signIn();
		// once the first feed is stored, every article is read elsewhere: the counts already
		// fetched for the other feeds are too high now
		context.getContentResolver().registerContentObserver(FeedContentProvider.CONTENT_URI_ITEMS, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				try {
					// onChange cannot throw checked exceptions, so a failed API call is wrapped in
					// a RuntimeException.
					API.catchupFeed(URL, sid, "-4", false, context);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		sync();
		// What matters is that the sync still broadcasts ok even though each feed's earlier unread
		// count is now higher than what the server returns.
		assertEquals("[start, ok]", broadcasts("status").toString());
	}

	@Test
	public void marksReachTheServerAtOnce() throws Exception {
		signIn();
		sync();
		FeedItem item = db.getItem("1");
		mark(item, MarkAs.AS_READ, URL);
		mark(item, MarkAs.AS_STARED, URL);
		// Feed 1 (Alpha Tech) starts with unread 1 and 2; once article 1 is read only 2 remains.
		assertEquals("[2]", server("1", true).toString());
		assertTrue(server("-1", false).contains("1"));
		mark(item, MarkAs.AS_UNREAD, URL);
		mark(item, MarkAs.AS_UNSTARED, URL);
		assertEquals("[2, 1]", server("1", true).toString());
		assertEquals(STARRED.toString(), server("-1", false).toString());
		// Feed 3 is found by its server id, which the local store keeps in feedurl; folder 2
		// (News) is marked read by its service id, which empties feed 2 and leaves feed 1 alone.
		MarkAs.MarkFeedAsRead(context, (long) db.getFeedbyFeedURL("3").getId(), false, sid, Services.TTRSS, null, URL);
		MarkAs.MarkFeedAsRead(context, db.getFolderIDbyServiceID("2"), true, sid, Services.TTRSS, null, URL);
		assertEquals("[]", server("3", true).toString());
		assertEquals("[]", server("2", true).toString());
		assertEquals("[2, 1]", server("1", true).toString());
		// statussync holds only the changes that failed to reach the server; empty means every
		// mark went through at once.
		assertEquals(0, column("SELECT _id FROM statussync").size());
	}

	@Test
	public void queuedChangesAreKeptWhileRefusedAndSentByTheNextSync() throws Exception {
		signIn();
		sync();
		FeedItem item = db.getItem("1");
		mark(item, MarkAs.AS_READ, DOWN);
		mark(item, MarkAs.AS_STARED, DOWN);
		MarkAs.MarkFeedAsRead(context, (long) db.getFeedbyFeedURL("2").getId(), false, sid, Services.TTRSS, null, DOWN);
		// Each failed call adds one row to the queue, typed by the kind of change, in the order
		// the calls were made.
		assertEquals("[read, stared, feed_all_as_read]", column("SELECT type FROM statussync").toString());
		// a session the server no longer knows: NOT_LOGGED_IN drops the token, the queue stays
		am.setAuthToken(account, FULL, "stale");
		sync();
		assertNull(am.peekAuthToken(account, FULL));
		assertEquals(3, column("SELECT _id FROM statussync").size());
		// the authenticator signs in again with the stored password; the queue goes first
		sync();
		assertNotNull(am.peekAuthToken(account, FULL));
		assertEquals(0, column("SELECT _id FROM statussync").size());
		assertEquals("[2]", server("1", true).toString());
		assertEquals("[]", server("2", true).toString());
		// Item 1 is starred locally along with the server's three starred items; the ids are
		// single digits here, so sorting them as text gives the same order.
		assertEquals("[1, 2, 6, 9]", column("SELECT itemid FROM items WHERE stared=1 ORDER BY itemid").toString());
	}

	@Test
	public void incrementalSyncFollowsTheServer() throws Exception {
		signIn();
		sync();
		// The setup script prints ARTICLE_ID=n among its output; (?s) lets .* span line breaks so
		// the whole output is replaced by n.
		String added = run("bash", "stubs/ttrss/setup.sh", "add-article", "1", "Added <img src=\"http://localhost/pic.png\"> story")
				.replaceAll("(?s).*ARTICLE_ID=(\\d+).*", "$1");
		// elsewhere: Beta News read, the read Alpha Tech article 3 starred, News renamed
		API.updateArticle(URL, sid, Arrays.asList("5", "6"), 0, API.FIELD_UNREAD, context);
		API.updateArticle(URL, sid, Arrays.asList("3"), 1, API.FIELD_STARRED, context);
		sql("UPDATE ttrss_feed_categories SET title = 'World' WHERE id = 2");
		try {
			// The category name is put back in finally so that a failing sync does not leave the
			// server renamed for the other tests.
			sync();
		} finally {
			sql("UPDATE ttrss_feed_categories SET title = 'News' WHERE id = 2");
		}
		// The new article is stored unread, with the src of its content's img as its image URL.
		assertEquals("[1 http://localhost/pic.png]", column("SELECT unread || ' ' || imageurl FROM items WHERE itemid=?", added).toString());
		assertEquals("[]", column("SELECT itemid FROM items WHERE itemid IN ('5', '6') AND unread=1").toString());
		// Articles 5 and 6 were Beta News's only unread ones, so its count drops to 0.
		assertEquals(0, (int) db.getFeedbyFeedURL("2").getUnread_count());
		assertEquals("[Alpha Tech 0 1]", column("SELECT f.title || ' ' || i.unread || ' ' || i.stared FROM items i JOIN feeds f ON f._id = i.feed_app_id WHERE i.itemid='3'").toString());
		assertEquals("[Tech, World]", column("SELECT title FROM folders ORDER BY service_id").toString());
		// The first sync sent [null, 8]; the second sync's ok broadcast is at index 3 and reports
		// the single new article.
		assertEquals("1", broadcasts("new_items").get(3));
	}

	@Test
	public void aFeedLeavingItsCategoryGoesToTheTopLevelAndBack() throws Exception {
		signIn();
		sync();
		String feeds = "SELECT f.title || ' ' || f.infolder || ' ' || f.unread_count || ' ' || IFNULL(d.title, 'null') FROM feeds f "
				+ "LEFT JOIN feeds2folders x ON x.feedid = f._id LEFT JOIN folders d ON d._id = x.folderid WHERE f.title = 'Alpha Tech'";
		try {
			sql("UPDATE ttrss_feeds SET cat_id = NULL WHERE id = 1");
			sync();
			// With no category, the feed has infolder 0 and no folder link, while its unread count
			// of 2 (articles 1 and 2) is kept.
			assertEquals("[Alpha Tech 0 2 null]", column(feeds).toString());
			sql("UPDATE ttrss_feeds SET cat_id = 1 WHERE id = 1");
			sync();
			assertEquals("[Alpha Tech 1 2 Tech]", column(feeds).toString());
		} finally {
			// Put back in finally in case an assertion failed while the feed was outside its
			// category.
			sql("UPDATE ttrss_feeds SET cat_id = 1 WHERE id = 1");
		}
	}

	@Test
	public void unsubscribingFromEveryFeedEmptiesTheDrawer() throws Exception {
		signIn();
		sync();
		String last_sync = prefs().getString("lastSync", "0");
		try {
			for (String feed : new String[] {"1", "2", "3"})
				API.unsubscribeFromFeed(URL, sid, feed, context);
			sync();
			assertEquals(0, db.getFeedsCount());
			// A sync that ends with no feeds still records a new lastSync.
			assertFalse(last_sync.equals(prefs().getString("lastSync", "0")));
		} finally {
			// the server's fixed data again
			run("bash", "stubs/ttrss/setup.sh", "start");
			sid = API.getAuthKey(URL, "admin", "password", context);
		}
	}

	@Test
	public void subscribeThenUnsubscribeFromTheDrawer() throws Exception {
		signIn();
		SubscribeActivity screen = open(SubscribeActivity.class);
		((EditText) screen.findViewById(R.id.editSubscrURL)).setText(DELTA);
		screen.findViewById(R.id.btnSubscribe).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		try {
			assertEquals(context.getString(R.string.subscribed_successfully), ShadowToast.getTextOfLatestToast());
			// tt-rss fetches it with a new item (items it kept from an earlier subscription don't come back)
			run("bash", "stubs/ttrss/setup.sh", "add-article", deltaId(), "Delta story");
			sync();
			// The new feed is stored at the top level (infolder 0), and the condition on
			// unread_count requires the added item to have arrived.
			assertEquals("[Delta Extra 0]", column("SELECT title || ' ' || infolder FROM feeds WHERE htmlurl=? AND unread_count > 0", DELTA).toString());

			ReaderTest.unsubscribeInTheDrawer("Delta Extra");
			assertEquals(context.getString(R.string.unsubscribed_successfully), ShadowToast.getTextOfLatestToast());
			sync();
			assertEquals(0, column("SELECT _id FROM feeds WHERE htmlurl=?", DELTA).size());
		} finally {
			// deltaId is null once the drawer unsubscribe worked; otherwise the server is left
			// with its fixed three feeds by unsubscribing here.
			if (deltaId() != null)
				API.unsubscribeFromFeed(URL, sid, deltaId(), context);
		}
	}

	@Test
	public void withoutWifiOrNetworkNothingIsSynced() throws Exception {
		signIn();
		prefs().edit().putBoolean("pref_key_sync_wifi_only", true).commit();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With wifi-only on and wifi disconnected, the first sync must stop before any network
		// work.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// a periodic sync, not a manual one
		new NewsJetSyncAdapter(context, true).onPerformSync(account, new Bundle(), FeedContentProvider.AUTHORITY, null, new SyncResult());
		// With no active network at all, even the manual sync that follows must stop.
		shadowOf(cm).setActiveNetworkInfo(null);
		sync();
		// Each of the two syncs sends two broadcasts, the first without error_msg, so the errors
		// are at indexes 1 and 3.
		assertEquals("[null, " + context.getString(R.string.no_wifi) + ", null, " + context.getString(R.string.no_network) + "]",
				broadcasts("error_msg").toString());
		assertEquals(0, db.getFeedsCount());
		assertEquals("0", prefs().getString("lastSync", "0"));
	}

	/**
	 * Fills the sign-in form as a user would; the URL gets a trailing slash so the test can check
	 * that it is trimmed. The result is returned so callers can check what the activity hands
	 * back.
	 */
	LoginActivity login(String password) {
		LoginActivity login = open(LoginActivity.class);
		Spinner spinner = login.findViewById(R.id.spnService);
		// The service is chosen by finding TTRSS's position in the spinner's adapter, so the order
		// of the list does not matter.
		spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition(Services.TTRSS));
		((EditText) login.findViewById(R.id.editURL)).setText(URL + "/");
		((EditText) login.findViewById(R.id.editLogin)).setText("admin");
		((EditText) login.findViewById(R.id.editPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return login;
	}

	<T extends android.app.Activity> T open(Class<T> screen) {
		// The extras tell the screen that an account of this type is being added;
		// SubscribeActivity is opened with the same extras, where they are not needed.
		Intent intent = new Intent(context, screen).putExtra(LoginActivity.ARG_ACCOUNT_TYPE, AccountGeneral.ACCOUNT_TYPE)
				.putExtra(LoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The account as LoginActivity leaves it. */
	void signIn() {
		Bundle data = new Bundle();
		data.putString(LoginActivity.ARG_ACCOUNT_SERVICE, Services.TTRSS);
		data.putString(LoginActivity.ARG_ACCOUNT_URL, URL);
		am.addAccountExplicitly(account, "password", data);
		// Reuses setUp's session as the token, so no second login happens; the stored "password"
		// is what the authenticator uses when the token is dropped.
		am.setAuthToken(account, FULL, sid);
	}

	void sync() {
		Bundle extras = new Bundle();
		// The manual extra marks the sync as user-requested; without it the adapter treats the run
		// as a periodic sync, which the wifi-only test depends on.
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		new NewsJetSyncAdapter(context, true).onPerformSync(account, extras, FeedContentProvider.AUTHORITY, null, new SyncResult());
	}

	void mark(FeedItem item, String type, String base_url) {
		// base_url decides where the change is sent, so DOWN makes it fail and get queued while
		// URL reaches the server.
		MarkAs.MarkItemAsReadUnread(context, (long) item.get_id(), item.getItemid(), 1L, type, sid, Services.TTRSS, null, base_url);
	}

	/** The server's unread (or, for feed -1, starred) article ids of a feed. */
	List<String> server(String feed_id, boolean unread) throws Exception {
		Feed feed = new Feed();
		// The API takes a feed's server id from feedurl, so only that field is set.
		feed.setFeedurl(feed_id);
		return API.getFeedItemsIDs(URL, 0, unread, sid, feed, null, db, context);
	}

	String deltaId() throws Exception {
		// Looks the feed up by its page URL among the server's subscriptions and returns its
		// server id, or null when it is not subscribed.
		for (Feed feed : API.getSubList(URL, sid, false, context))
			if (DELTA.equals(feed.getHtmlurl()))
				return feed.getFeedurl();
		return null;
	}

	/** A statement on tt-rss's database, for what its API cannot do (rename a category, move a feed). */
	static void sql(String statement) throws Exception {
		// The statement is placed inside double quotes in the shell command, so it must not
		// contain double quotes itself; the port is that of the cluster named main in
		// pg_lsclusters.
		run("bash", "-c", "PGPASSWORD=ttrss psql -q -h 127.0.0.1 -p $(pg_lsclusters -h | awk '$2 == \"main\" {print $3}') -U ttrss -d ttrss"
				+ " -c \"" + statement + "\"");
	}

	static String run(String... command) throws Exception {
		// stderr is merged into stdout so one read collects everything, and it is read to the end
		// before waitFor so a full pipe cannot block the process.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		// A non-zero exit fails the test with the command's output as the message.
		assertEquals(out, 0, process.waitFor());
		return out;
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	List<String> broadcasts(String extra) {
		List<String> values = new ArrayList<String>();
		// Every broadcast sent since the test began, in the order sent; a broadcast without the
		// extra gives null, so positions line up with the broadcasts.
		for (Intent intent : shadowOf((Application) context).getBroadcastIntents())
			if ("com.cybevex.NewsJet.SYNC".equals(intent.getAction()))
				values.add(intent.getStringExtra(extra));
		return values;
	}

	List<String> column(String sql, String... args) {
		List<String> values = new ArrayList<String>();
		// args fill the statement's ? placeholders in order; none are needed when the statement
		// has no placeholders.
		Cursor cursor = db.getReadableDatabase().rawQuery(sql, args);
		// Only the first column of each row is kept, as a string.
		while (cursor.moveToNext())
			values.add(cursor.getString(0));
		cursor.close();
		return values;
	}
}
