/*
 * Seeds one unread article and opens FeedItemActivity on it, then calls the page's option handler
 * directly with save menu ids and checks the toast and what was stored. AsyncTasks run inline, so
 * each save's background work finishes on the calling thread and the main looper only needs idling
 * to deliver results.
 */
package com.cybevex.NewsJet;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.DatabaseHelper;
import com.cybevex.NewsJet.DB.Feed;
import com.cybevex.NewsJet.DB.FeedItem;
import com.evernote.client.android.AsyncNoteStoreClient;
import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.type.Note;
import com.microsoft.live.LiveAuthClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Scanner;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's save menus (PageFragment): to Evernote (the stand-in's note store) and to OneNote
 * (the replacement pages service; `bash stubs/services.sh start` first).
 */
@RunWith(RobolectricTestRunner.class)
public class SaveArticleTest {
	static final String URL = "http://localhost/article-1.html";
	Context context;
	PageFragment page;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		DatabaseHelper.setDbHandler(context);
		DatabaseHandler db = DatabaseHelper.getDbHandler();
		long feed = db.addFeed(new Feed(null, "Coast news", "http://localhost/coast.xml", "http://localhost/", null, false, 1, null, "", false));
		FeedItem item = new FeedItem();
		item.setFeed_app_id((int) feed);
		item.setItemid("1");
		item.setTitle("Solar kites reach the coast");
		item.setContent("<p>The first solar kites flew along the coast.</p>");
		item.setUrl(URL);
		item.setPublishedOn(new Date());
		item.setUnread(true);
		item.setStared(false);
		db.addItem(item);
		// The selected notebook preference decides where the note goes; the first test checks the
		// note's notebook against it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mSelectedNotebookGuid", AsyncNoteStoreClient.ARTICLES_NOTEBOOK_GUID).commit();
		// The existing note covers the page post; saves started from the option handler likewise
		// run at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the page post runs as soon as it is started
		FeedItemActivity reader = Robolectric.buildActivity(FeedItemActivity.class, new Intent().putExtra("cursor_position", "0").putExtra("sid", 1L)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The first fragment is taken as the page: a single item means a single page.
		page = (PageFragment) reader.getSupportFragmentManager().getFragments().get(0);
	}

	void save(int menuItem) {
		// A menu item with only an id goes straight to the handler, skipping the menu's
		// visibility.
		page.onOptionsItemSelected(new RoboMenuItem(menuItem));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savesTheArticleAsANoteInTheChosenNotebook() {
		// Clears earlier notes so that note 0 is this save's and the count below starts from it.
		AsyncNoteStoreClient.reset();
		EvernoteSession.getInstance(context, "", "", EvernoteSession.EvernoteService.PRODUCTION, false).authenticate(context);
		save(R.id.menu_save_to_evernote);
		Note note = AsyncNoteStoreClient.getNotes().get(0);
		assertEquals("Solar kites reach the coast", note.getTitle());
		assertEquals(AsyncNoteStoreClient.ARTICLES_NOTEBOOK_GUID, note.getNotebookGuid());
		assertEquals(URL, note.getAttributes().getSourceURL());
		// The note body ends with the article HTML wrapped in the note's root element.
		assertTrue(note.getContent().endsWith("<en-note>\n<p>The first solar kites flew along the coast.</p></en-note>"));
		assertEquals(context.getString(R.string.successfuly_saved_evernote), ShadowToast.getTextOfLatestToast());

		// saved again, and the page swiped away before the note store answers
		ShadowToast.reset();
		// The second save is started, then its page is removed and the transaction run at once,
		// all before the looper delivers the result.
		page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_to_evernote));
		android.support.v4.app.FragmentManager pages = page.getFragmentManager();
		pages.beginTransaction().remove(page).commit();
		pages.executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		// The note is still stored and the success toast still shown although the fragment is
		// gone.
		assertEquals(2, AsyncNoteStoreClient.getNotes().size());
		assertEquals(context.getString(R.string.successfuly_saved_evernote), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savesTheArticleAsAOneNotePage() throws Exception {
		// A fresh token each run; the same token authorizes the page listing below.
		String token = UUID.randomUUID().toString();
		LiveAuthClient.setStoredAccessToken(context, token);
		save(R.id.menu_save_to_onenote);
		assertEquals(context.getString(R.string.onenote_save_successful), ShadowToast.getTextOfLatestToast());
		HttpURLConnection pages = (HttpURLConnection) new URL("https://www.onenote.com/api/v1.0/pages").openConnection();
		pages.setRequestProperty("Authorization", "Bearer " + token);
		// The whole response body is read in one piece and the first entry of its value array is
		// taken.
		JSONObject newest = new JSONObject(new Scanner(pages.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONArray("value").getJSONObject(0);
		assertEquals("Solar kites reach the coast", newest.getString("title"));
		// The saved page keeps the article paragraph and appends a source line linking the article
		// URL.
		assertTrue(newest.getString("content").contains("The first solar kites flew along the coast.</p><p>Source: <a href=\"" + URL + "\">"));
	}

	@Test
	public void withoutASessionOneNoteSignsInThenSaves() {
		// With no stored token, the save is still expected to end with the success toast.
		LiveAuthClient.setStoredAccessToken(context, null);
		save(R.id.menu_save_to_onenote);
		assertEquals(context.getString(R.string.onenote_save_successful), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneNoteRefusingTheTokenShowsTheReason() {
		LiveAuthClient.setStoredAccessToken(context, "revoked-token");
		save(R.id.menu_save_to_onenote);
		// The failure toast carries the service's reason in the failure string.
		assertEquals(context.getString(R.string.onenote_save_fail, "Unauthorized"), ShadowToast.getTextOfLatestToast());
	}
}
