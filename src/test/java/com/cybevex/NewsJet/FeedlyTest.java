/*
 * Runs Feedly sign-in, sync and queued changes end to end over HTTP. setUp runs AsyncTasks on the
 * calling thread and gets a token pair for a new server user: code() follows the sign-in page's
 * redirect, and API.getToken exchanges that code. Most tests then store the pair with addAccount
 * the way sign-in would, and run the sync adapter directly with sync. Between syncs a test changes
 * the server with the same token, as another client would. It then checks folders, feeds, unread
 * counts and stars in the database with raw SQL through column.
 */
package com.cybevex.NewsJet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.DatabaseHelper;
import com.cybevex.NewsJet.DB.FeedItem;
import com.cybevex.NewsJet.api.FeedlyAPI.API;
import com.cybevex.NewsJet.api.FeedlyAPI.FeedlyLogin;
import com.cybevex.NewsJet.api.Services;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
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
 * Feedly against the replacement server (stubs/server/feedly.py; `bash stubs/services.sh start`):
 * sign-in through LoginActivity and FeedlyLogin, first and incremental sync through the sync
 * adapter, queued changes, a refused token (on the main screen too) and its refresh. Every sign-in
 * is a new server user.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedlyTest {
	/**
	 * Stream ids are "feed/" plus the feed URL; getFeedbyFeedURL is queried with the whole stream
	 * id.
	 */
	static final String TECH = "feed/http://localhost/feedly-tech.xml";
	static final String NEWS = "feed/http://localhost/feedly-news&more.xml";
	static final String MISC = "feed/http://localhost/feedly-misc.xml";
	Context context;
	AccountManager am;
	DatabaseHandler db;
	/**
	 * Tokens and user id of the server user made in setUp; each code() call makes a new user.
	 */
	API.FeedlyAuth auth;
	/**
	 * Sign-in through LoginActivity must create an account of this same name, because the
	 * assertions read it.
	 */
	Account account;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Points the static DatabaseHelper at this test's application, so the sync adapter and the
		// screens write to the same database as db.
		DatabaseHelper.setDbHandler(context);
		db = DatabaseHelper.getDbHandler();
		am = AccountManager.get(context);
		// AsyncTasks run inline, so work started by a click is done before the next statement.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		auth = API.getToken(code(authUrl()));
		account = new Account("Feedly", AccountGeneral.ACCOUNT_TYPE);
	}

	@Test
	public void signInThroughFeedlyLoginMakesTheAccount() throws Exception {
		signIn(new Intent(context, LoginActivity.class).putExtra(LoginActivity.ARG_ACCOUNT_TYPE, AccountGeneral.ACCOUNT_TYPE)
				.putExtra(LoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, true));
		assertEquals(Services.FEEDLY, am.getUserData(account, LoginActivity.ARG_ACCOUNT_SERVICE));
		assertNotNull(am.getUserData(account, LoginActivity.PARAM_USER_REFRESH_TOKEN));
		String token = am.peekAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS);
		// Two categories, the new user's starting folders News and Tech.
		assertEquals(2, API.getCategoriesListJSON(token).size());
		// the stored user id is the token's user: its saved stream is readable with the token
		String user_id = am.getUserData(account, LoginActivity.PARAM_USER_ID);
		// The new user starts with one saved entry.
		assertEquals(1, API.getIDSListForFeed(token, "user/" + user_id + "/tag/global.saved", false, "10", null).getIDs().size());

		// the refresh token no longer works: the authenticator asks for the sign-in again, which
		// keeps the account and stores its new tokens
		am.invalidateAuthToken(AccountGeneral.ACCOUNT_TYPE, token);
		am.setUserData(account, LoginActivity.PARAM_USER_REFRESH_TOKEN, "revoked");
		// No cached token and a refused refresh token, so the bundle carries an Intent under
		// KEY_INTENT instead of a token.
		Bundle result = new NewsJetAuthenticator(context).getAuthToken(null, account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, null);
		signIn((Intent) result.getParcelable(AccountManager.KEY_INTENT));
		// Still one account: signing in again updates it and adds none.
		assertEquals(1, am.getAccountsByType(AccountGeneral.ACCOUNT_TYPE).length);
		token = am.peekAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS);
		assertEquals(2, API.getCategoriesListJSON(token).size());
		// The newly stored refresh token is accepted, unlike "revoked".
		assertNotNull(API.getTokenWithRefresh(am.getUserData(account, LoginActivity.PARAM_USER_REFRESH_TOKEN)).getAccess_token());
	}

	/** LoginActivity opened with intent, Feedly chosen, its sign-in page passed through FeedlyLogin. */
	void signIn(Intent intent) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		Spinner spinner = login.findViewById(R.id.spnService);
		spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition(Services.FEEDLY));
		login.findViewById(R.id.btnLogin).performClick();
		// LoginActivity does not sign in itself for this service; it starts FeedlyLogin for a
		// result.
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(FeedlyLogin.class.getName(), started.intent.getComponent().getClassName());

		FeedlyLogin feedly = Robolectric.buildActivity(FeedlyLogin.class, started.intent).setup().get();
		// FeedlyLogin's content view is the WebView, the first child of the content frame.
		WebView web = (WebView) ((ViewGroup) feedly.findViewById(android.R.id.content)).getChildAt(0);
		// The page the WebView loaded is the sign-in URL; fetching it yields a code for a new
		// server user.
		String code = code(shadowOf(web).getLastLoadedUrl());
		// Plays the redirect that carries the code; FeedlyLogin's client handles it and must
		// finish.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/?code=" + code);
		assertTrue(feedly.isFinishing());
		// Robolectric does not pass results between activities, so FeedlyLogin's result is handed
		// to LoginActivity here.
		shadowOf(login).receiveResult(started.intent, shadowOf(feedly).getResultCode(), shadowOf(feedly).getResultIntent());
		// Runs what LoginActivity posted to the main thread after it got the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anEntrysSavedTagStarsItAndItsReadTagDoesNot() throws Exception {
		// %1$s appears twice, so the tag's id and its label get the same name.
		String entry = "{\"id\": \"e\", \"tags\": [{\"id\": \"user/u/tag/%1$s\", \"label\": \"%1$s\"}]}";
		assertTrue(API.readItem(new JsonReader(new StringReader(String.format(entry, "global.saved")))).getStared());
		assertFalse(API.readItem(new JsonReader(new StringReader(String.format(entry, "global.read")))).getStared());
	}

	@Test
	public void firstSyncLoadsEverythingAndTheNextFollowsTheServer() throws Exception {
		addAccount();
		sync();
		assertEquals("[News 2, Tech 55]", column("SELECT title || ' ' || unread_count FROM folders ORDER BY title").toString());
		// 55 unread come in two pages of 50 and 5: paging ends when the server gives no continuation.
		assertEquals(55, (int) db.getFeedbyFeedURL(TECH).getUnread_count());
		assertEquals(2, (int) db.getFeedbyFeedURL(NEWS).getUnread_count());
		// Only one entry starts out saved.
		assertEquals("[News item 4]", starred().toString());

		String token = auth.getAccess_token();
		// The newest unread Tech entry, which the final check lists as Tech story 55.
		String tech_item = API.getIDSListForFeed(token, TECH, true, "1", null).getIDs().get(0);
		// Marks the whole Tech feed read on the server.
		API.markAs(token, Arrays.asList(TECH), API.ACTION_ASREAD, API.ID_TYPE_FEEDS, null);
		API.tagAs(token, Arrays.asList(tech_item), saved());
		// a feed link opened with the app (VIEW) goes through SubscribeActivity
		SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(MISC.substring(5)))).setup().get();
		// Lets the activity's posted work finish before the click; the same applies before the
		// isFinishing check.
		shadowOf(Looper.getMainLooper()).idle();
		subscribe.findViewById(R.id.btnSubscribe).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(subscribe.isFinishing());
		API.uhnsubscribeFromFeed(token, NEWS, null);
		sync();
		// The second sync follows every server change: Tech is read, MISC has 2 unread outside any
		// folder, News is gone, and the saved Tech entry is starred.
		assertEquals(0, (int) db.getFeedbyFeedURL(TECH).getUnread_count());
		assertEquals(2, (int) db.getFeedbyFeedURL(MISC).getUnread_count());
		assertFalse(db.getFeedbyFeedURL(MISC).getInfolder());
		assertNull(db.getFeedbyFeedURL(NEWS));
		assertEquals("[News item 4, Tech story 55]", starred().toString());
	}

	@Test
	public void queuedChangesReachTheServerAndAreDeleted() throws Exception {
		addAccount();
		sync();
		String token = auth.getAccess_token();
		String item = API.getIDSListForFeed(token, TECH, true, "1", null).getIDs().get(0);
		db.addStatusSync(item, MarkAs.AS_READ);
		db.addStatusSync(item, MarkAs.AS_STARED);
		// Unstars the one entry saved at the start.
		db.addStatusSync(API.getIDSListForFeed(token, saved(), false, "10", null).getIDs().get(0), MarkAs.AS_UNSTARED);
		// Marks the News category read by its user/<id>/category/<label> id.
		db.addStatusSync("user/" + auth.getId() + "/category/News", MarkAs.FOLDER_ALL_AS_READ);
		sync();
		for (String type : new String[] {MarkAs.AS_READ, MarkAs.AS_STARED, MarkAs.AS_UNSTARED, MarkAs.FOLDER_ALL_AS_READ})
			assertEquals(0, db.getAllSyncIDSForType(type).size());
		// Tech's 55 unread minus the one queued read leaves 54; News drops out of the list
		// entirely.
		assertEquals(54, (int) API.getUnreadList(token).get(0).getCount());
		assertEquals(1, API.getUnreadList(token).size());
		// The saved stream now holds only the newly starred Tech entry.
		assertEquals(Arrays.asList(item), API.getIDSListForFeed(token, saved(), false, "10", null).getIDs());
		assertEquals("[Tech story 55]", starred().toString());
	}

	@Test
	public void aRefusedTokenIsDroppedAndTheRefreshTokenGetsANewOne() throws Exception {
		addAccount();
		sync();
		// news item 3: read at the start, not saved, so not stored yet
		String item = API.getIDSListForFeed(auth.getAccess_token(), NEWS, false, "2", null).getIDs().get(1);
		// Queues an unread mark for an entry that has no local row.
		db.addStatusSync(item, MarkAs.AS_UNREAD);
		API.getTokenWithRefresh(auth.getRefresh_token()); // the account's access token is stale now
		sync();
		// The refused sync drops the account's token but keeps the queued change.
		assertNull(am.peekAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS));
		assertEquals(1, db.getAllSyncIDSForType(MarkAs.AS_UNREAD).size());

		// With no cached token, the authenticator gets a new one from the stored refresh token.
		Bundle result = new NewsJetAuthenticator(context).getAuthToken(null, account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, null);
		assertNotNull(result.getString(AccountManager.KEY_AUTHTOKEN));
		sync();
		assertEquals(0, db.getAllSyncIDSForType(MarkAs.AS_UNREAD).size());
		// The retried mark reached the server: News has its 2 unread plus item 3.
		assertEquals(3, (int) db.getFeedbyFeedURL(NEWS).getUnread_count());
	}

	@Test
	public void aRefusedTokenEndsTheMainScreensSyncWithItsError() throws Exception {
		addAccount();
		FeedListActivity main = Robolectric.buildActivity(FeedListActivity.class).setup().get();
		// Refreshing on the server makes the account's stored access token stale before the menu
		// is used.
		API.getTokenWithRefresh(auth.getRefresh_token());
		// The menu only requests a sync (one request is recorded); the test then runs that sync
		// itself.
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		assertEquals(1, ShadowContentResolver.getStatus(account, FeedContentProvider.AUTHORITY).syncRequests);
		sync();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, main.findViewById(R.id.sync_progress).getVisibility());
		// Formatting sync_error with an empty argument gives the text before the error detail,
		// which the toast must start with.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.sync_error, "")));
	}

	@Test
	public void markAsStarsAndReadsAtOnce() throws Exception {
		addAccount();
		sync();
		String itemid = API.getIDSListForFeed(auth.getAccess_token(), TECH, true, "1", null).getIDs().get(0);
		FeedItem item = db.getItem(Long.valueOf(column("SELECT _id FROM items WHERE itemid=?", itemid).get(0)));
		// Stars and then reads the same item with a working token; both reach the server and
		// neither is queued.
		MarkAs.MarkItemAsReadUnread(context, (long) item.get_id(), item.getItemid(), 1L, MarkAs.AS_STARED, auth.getAccess_token(), Services.FEEDLY, auth.getId(), null);
		MarkAs.MarkItemAsReadUnread(context, (long) item.get_id(), item.getItemid(), 1L, MarkAs.AS_READ, auth.getAccess_token(), Services.FEEDLY, auth.getId(), null);
		assertTrue(API.getIDSListForFeed(auth.getAccess_token(), saved(), false, "10", null).getIDs().contains(item.getItemid()));
		assertEquals(54, (int) API.getUnreadList(auth.getAccess_token()).get(0).getCount());
		assertEquals(0, db.getAllSyncIDSForType(MarkAs.AS_STARED).size() + db.getAllSyncIDSForType(MarkAs.AS_READ).size());
	}

	String saved() {
		return "user/" + auth.getId() + "/tag/global.saved";
	}

	/**
	 * Stores the service, user id and refresh token as user data and the access token as the
	 * full-access token, as sign-in would.
	 */
	void addAccount() {
		Bundle data = new Bundle();
		data.putString(LoginActivity.ARG_ACCOUNT_SERVICE, Services.FEEDLY);
		data.putString(LoginActivity.PARAM_USER_ID, auth.getId());
		data.putString(LoginActivity.PARAM_USER_REFRESH_TOKEN, auth.getRefresh_token());
		am.addAccountExplicitly(account, null, data);
		am.setAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, auth.getAccess_token());
	}

	void sync() {
		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		// Runs one sync on this thread with a manual-sync extras bundle; the SyncResult is not
		// checked.
		new NewsJetSyncAdapter(context, true).onPerformSync(account, extras, "com.cybevex.NewsJet.contentprovider", null, new SyncResult());
	}

	List<String> starred() {
		return column("SELECT title FROM items WHERE stared=1 ORDER BY title");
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

	static String authUrl() {
		return "https://cloud.feedly.com/v3/auth/auth?response_type=code&client_id=c&redirect_uri=http%3A%2F%2Flocalhost";
	}

	/** The code that the sign-in page's redirect carries (each visit is a new server user). */
	static String code(String auth_url) throws Exception {
		// Redirects are not followed, so the 302 and its Location header can be read; the code is
		// Location's code query parameter.
		HttpURLConnection connection = (HttpURLConnection) new URL(auth_url).openConnection();
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		return Uri.parse(connection.getHeaderField("Location")).getQueryParameter("code");
	}
}
