/*
 * Drives the reading screens through Robolectric against a database seeded in setUp: a Tech folder
 * holding Alpha and Beta, two feeds outside it, and an account whose token is "refused". Each test
 * reaches the main screen through startMain or open and acts by tapping rows, choosing menu items
 * and swiping pages. It then reads back what the lists show through rows, what the database holds
 * through column and query, and what the web view last loaded. AsyncTasks run inline, but loaders
 * still finish in the background, so checks are wrapped in eventually, which idles the main looper
 * and retries. WebViewPlay shadows WebView so a long press, and the href lookup that follows it,
 * can be played without a real engine.
 */
package com.cybevex.NewsJet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cybevex.NewsJet.DB.DatabaseHandler;
import com.cybevex.NewsJet.DB.DatabaseHelper;
import com.cybevex.NewsJet.DB.Feed;
import com.cybevex.NewsJet.DB.FeedItem;
import com.cybevex.NewsJet.DB.Folder;
import com.cybevex.NewsJet.api.Services;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing and reading as a user does it: the main screen (FeedListActivity with its drawer
 * FeedListFragment), the reader it opens (FeedItemActivity with PageFragment), the article views
 * and mark all as read. The account's service (the replacement BazQux, `bash stubs/services.sh
 * start`) refuses its token (or it has none), so changes are queued for the next sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReadingTest.WebViewPlay.class, qualifiers = "w360dp-h640dp")
public class ReadingTest {
	/**
	 * The Coast news list newest first: its items are 1, 3, 5 and 7 hours old, so Kites comes
	 * first and Harbour last.
	 */
	static final String COAST = "[Kites, Library, Bread, Harbour]";
	/**
	 * Bread is Coast news's third item, 5 hours old, and item builds its URL as (5 + 1) / 2 =
	 * article-3.
	 */
	static final String BREAD_URL = "http://localhost/article-3.html";
	Context context;
	DatabaseHandler db;
	SharedPreferences prefs;
	Account account = new Account("reader@example.com", AccountGeneral.ACCOUNT_TYPE);
	ActivityController<FeedListActivity> screen;
	FeedListActivity main;
	ListView drawer, articles;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		DatabaseHelper.setDbHandler(context);
		db = DatabaseHelper.getDbHandler();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// AsyncTasks run on the calling thread, so their results are in place when the next step
		// starts; loader queries still run elsewhere and need eventually.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		long tech = db.addFolder(new Folder(null, 1, "Tech", null, 0, null));
		feed("Alpha", tech, "Chips", "Robots");
		long beta = feed("Beta", tech);
		// Beta's only item is read but starred, so Beta has no unread count; it never appears in
		// the drawer and is reached only through the Starred list.
		item(beta, "Old news", 7, false, true);
		// Counts are recomputed after items are added so the drawer's badges match the rows.
		db.updateFeedCount(beta);
		feed("Coast news", null, "Kites", "Library", "Bread", "Harbour");
		feed("Quiet", null);
		// Signs in with a token that the assertions expect the service to turn down, so changes
		// stay queued locally.
		signIn("refused");
	}

	/** The account as LoginActivity leaves it, with a token the service refuses or none. */
	void signIn(String token) {
		AccountManager accounts = AccountManager.get(context);
		Bundle data = new Bundle();
		data.putString(LoginActivity.ARG_ACCOUNT_SERVICE, Services.BAZQUX);
		// The account's user data records which service it belongs to, and the auth token is then
		// set for full access.
		accounts.addAccountExplicitly(account, null, data);
		accounts.setAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, token);
	}

	/** A feed (in folder when not null) with unread articles published 1, 3, 5... hours ago (2, 4... for a folder's). */
	long feed(String title, Long folder, String... titles) {
		long feed = db.addFeed(new Feed(null, title, "http://localhost/" + title.split(" ")[0].toLowerCase() + ".xml", "http://localhost/", null, folder != null, 0, null, "", false));
		if (folder != null) db.addF2C(feed, folder);
		// Feeds outside a folder get items 1, 3, 5... hours old, and feeds in a folder get 2, 4...
		// hours old, so lists that merge both interleave them: Kites (1), Chips (2), Library (3),
		// Robots (4), Bread (5), Harbour (7).
		for (int i = 0; i < titles.length; i++) item(feed, titles[i], 2 * i + (folder != null ? 2 : 1), true, false);
		db.updateFeedCount(feed);
		return feed;
	}

	void item(long feed, String title, int hoursAgo, boolean unread, boolean stared) {
		FeedItem item = new FeedItem();
		item.setFeed_app_id((int) feed);
		item.setFeedtitle(db.getFeed(feed).getTitle());
		item.setItemid(title);
		item.setTitle(title);
		item.setAuthor("Ann");
		// Each item has one paragraph, plus a small image linked to a larger one, which the
		// long-press test aims at.
		item.setContent("<p>" + title + " today.</p><a href=\"http://localhost/img/" + title + ".jpg\"><img src=\"http://localhost/img/" + title + "-small.jpg\"></a>");
		// Integer division pairs the ages: 1 and 2 hours both give article-1, 5 gives article-3
		// and 7 gives article-4.
		item.setUrl("http://localhost/article-" + (hoursAgo + 1) / 2 + ".html");
		// Ages count back from Robolectric's clock, so they stay fixed relative to the time the
		// app reads.
		item.setPublishedOn(new Date(ShadowSystem.currentTimeMillis() - hoursAgo * 3600000L));
		item.setUnread(unread);
		item.setStared(stared);
		db.addItem(item);
	}

	@Test
	public void drawerShowsUnreadFoldersAndFeedsAndEachChoiceListsItsArticles() {
		startMain();
		// Quiet and Beta have no unread items and stay hidden; Alpha is inside the collapsed Tech
		// folder, whose badge 2 is Alpha's two unread items.
		eventually(() -> assertEquals("[Latest, Starred, Tech 2, Coast news 4]", rows(drawer)));
		eventually(() -> assertEquals("[Kites, Chips, Library, Robots, Bread, Harbour]", rows(articles)));
		// the feed's favicon, fetched from its site
		eventually(() -> assertNotNull(((ImageView) row(drawer, "Coast news").findViewById(R.id.favico)).getDrawable()));
		// The group button expands the folder, so Alpha appears under Tech with its own badge.
		row(drawer, "Tech").findViewById(R.id.group_button).performClick();
		eventually(() -> assertEquals("[Latest, Starred, Tech 2, Alpha 2, Coast news 4]", rows(drawer)));
		choose("Starred", "[Old news]");
		choose("Alpha", "[Chips, Robots]");
		choose("Tech", "[Chips, Robots]");
		choose("Coast news", COAST);
		choose("Latest", "[Kites, Chips, Library, Robots, Bread, Harbour]");

		// Refresh should ask for exactly one manual sync of this account on the feed provider's
		// authority.
		menu(main, R.id.menu_refresh);
		ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(account, FeedContentProvider.AUTHORITY);
		assertEquals(1, sync.syncRequests);
		assertTrue(sync.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
	}

	@Test
	public void theTappedArticleOpensAndTheReaderSharesMarksAndStarsIt() {
		FeedItemActivity reader = open("Coast news", COAST, "Bread");
		assertEquals("Bread " + BREAD_URL, shared(reader));
		// swiping marks the page landed on as read; this session's lists keep it, a new one does not
		reader.pager.setCurrentItem(3);
		assertEquals("0", column("unread", "Harbour"));
		eventually(() -> assertEquals("Harbour http://localhost/article-4.html", shared(reader)));
		// The list on the main screen is not requeried by the swipe, so it still shows every
		// title.
		eventually(() -> assertEquals(COAST, rows(articles)));
		// Choosing the feed again requeries unread items only, so Bread (read when it was opened)
		// and Harbour (read by the swipe) drop out.
		choose("Coast news", "[Kites, Library]");
		// Each press toggles the flag: the first press makes Harbour unread again and the second
		// press makes it read; starring toggles the same way.
		menu(reader, R.id.mark_as_read);
		assertEquals("1", column("unread", "Harbour"));
		menu(reader, R.id.mark_as_read);
		assertEquals("0", column("unread", "Harbour"));
		menu(reader, R.id.mark_as_stared);
		assertEquals("1", column("stared", "Harbour"));
		menu(reader, R.id.mark_as_stared);
		assertEquals("0", column("stared", "Harbour"));
	}

	@Test
	public void fontDialogChangesFontSizeAndSpacingAndThePageRedraws() {
		FeedItemActivity reader = open("Coast news", COAST, "Bread");
		menu(reader, R.id.menuFont);
		View dialog = ((DialogFragment) reader.getSupportFragmentManager().findFragmentByTag("font_dialog")).getView();
		((Spinner) dialog.findViewById(R.id.fontSpinner)).setSelection(2);
		dialog.findViewById(R.id.textPlusButton).performClick();
		dialog.findViewById(R.id.linespacePlusButton).performClick();
		idle();
		// One press on each plus button gives size 110 and spacing 130; spinner entry 2 is Serif.
		assertEquals("Serif 110 130", prefs.getString("fontName", "") + " " + prefs.getInt("fontSize", 0) + " " + prefs.getInt("spaceSize", 0));
		// The page is loaded again with the new body style, which shows that the settings reached
		// the web view.
		assertTrue(loaded(page(reader)).contains("body {font-family: 'Serif'; font-size: 110%; line-height: 130%;"));
	}

	@Test
	public void hotCornersTurnPages() {
		prefs.edit().putBoolean("pref_key_hot_corners", true).commit();
		FeedItemActivity reader = open("Tech", "[Chips, Robots]", "Chips");
		// With hot corners on, a tap near the bottom right turns to the next article.
		tap(page(reader), 0.9f, 0.9f);
		assertEquals("Robots", page(reader).title);
		// The bottom-left tap goes back to Chips; the bottom-middle tap falls outside both corners
		// and leaves Chips shown.
		tap(page(reader), 0.1f, 0.9f);
		tap(page(reader), 0.5f, 0.9f);
		assertEquals("Chips", page(reader).title);
	}

	@Test
	public void webViewFullPostReadabilityAndPrefetchedViews() {
		prefs.edit().putBoolean("pref_key_prefetch_feeds", true).commit();
		// The prefetched copy is keyed by the item's row id, looked up by title.
		db.setPrefetchedContent(Long.valueOf(column("_id", "Bread")), "<p>Bread kept for offline reading.</p>");
		PageFragment page = page(open("Coast news", COAST, "Bread"));
		// The page starts with a small header holding the feed title and the author, followed by
		// the item's own content.
		assertTrue(loaded(page).contains("<p><small style=\"line-height:normal;\">Coast news / Ann</small></p>"));
		assertTrue(loaded(page).contains("<p>Bread today.</p>"));
		menu(page.getActivity(), R.id.menu_web_view);
		// The web view option loads the article URL itself instead of HTML data.
		assertEquals(BREAD_URL, shadowOf(page.webView).getLastLoadedUrl());
		menu(page.getActivity(), R.id.menu_fullpost);
		// Full post shows content that is not in the stored item, and choosing it again returns to
		// the stored content.
		assertTrue(loaded(page).contains("<h1>Bread without an oven</h1>"));
		menu(page.getActivity(), R.id.menu_fullpost);
		assertTrue(loaded(page).contains("<p>Bread today.</p>"));
		menu(page.getActivity(), R.id.menu_readability);
		assertTrue(loaded(page).contains("<h1>Bread without an oven</h1>"));
		// With prefetching on, the prefetched option shows the copy stored above.
		menu(page.getActivity(), R.id.menu_prefetched);
		assertTrue(loaded(page).contains("<p>Bread kept for offline reading.</p>"));
	}

	@Test
	public void longPressOnAnImageOffersDownloadAndCopyLink() {
		PageFragment page = page(open("Coast news", COAST, "Bread"));
		String image = "http://localhost/img/Bread-small.jpg";
		WebViewPlay web = Shadow.extract(page.webView);
		// the image alone, then the image inside its link to a larger one
		for (int choice = 0; choice < 2; choice++) {
			// Pass 0 hits a bare image, so no link is given; pass 1 hits the same image inside a
			// link to the large one.
			web.link = choice == 0 ? null : "http://localhost/img/Bread.jpg";
			shadowOf(page.webView).setHitTestResult(ShadowWebView.createHitTestResult(choice == 0 ? WebView.HitTestResult.IMAGE_TYPE : WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, image));
			web.longPress();
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("[Download image, Copy link]", Arrays.toString(shadowOf(dialog).getItems()));
			// Pass 0 picks Download image and pass 1 picks Copy link; both use the image source
			// rather than the link, as the checks below expect.
			shadowOf(dialog).clickOnItem(choice);
		}
		DownloadManager downloads = (DownloadManager) page.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(image, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
		assertEquals(image, ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void markAllAsReadOnAFeedAndAFolderZeroesThemAndQueuesThemForTheNextSync() {
		// a new user: the sign-in screen comes up, and the main screen takes the account on return
		AccountManager.get(context).removeAccountExplicitly(account);
		startMain();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The account returns without a token, and pausing and resuming the main screen lets it
		// pick the account up.
		signIn(null);
		screen.pause().resume();
		choose("Coast news", COAST);
		menu(main, R.id.menu_mark_all_read);
		eventually(() -> assertEquals("[Latest, Starred, Tech 2]", rows(drawer)));
		choose("Tech", "[Chips, Robots]");
		menu(main, R.id.menu_mark_all_read);
		eventually(() -> assertEquals("[Latest, Starred]", rows(drawer)));
		// Four feed rows and one folder row, all zero, including Beta and Quiet, which had none
		// unread to begin with.
		assertEquals("[0, 0, 0, 0, 0]", query("SELECT unread_count FROM feeds UNION ALL SELECT unread_count FROM folders"));
		// The feed is queued by its URL and the folder by the label id built from its title.
		assertEquals("[feed_all_as_read http://localhost/coast.xml, folder_all_as_read user/-/label/Tech]", query("SELECT type || ' ' || itemid FROM statussync"));
	}

	void startMain() {
		screen = Robolectric.buildActivity(FeedListActivity.class).setup();
		main = screen.get();
		// The drawer is the fragment's expandable list, so folder and feed rows appear as they are
		// expanded.
		drawer = ((FeedListFragment) main.getSupportFragmentManager().findFragmentById(R.id.feed_list)).getExpandableListView();
		articles = (ListView) main.findViewById(R.id.article_list);
	}

	/** Chooses title in the drawer and waits for its articles. */
	void choose(String title, String expected) {
		eventually(() -> tap(drawer, title));
		eventually(() -> assertEquals(expected, rows(articles)));
	}

	/** Taps an article of a feed or folder on the main screen; the reader starts as the started intent says. */
	FeedItemActivity open(String choice, String rows, String title) {
		startMain();
		choose(choice, rows);
		tap(articles, title);
		// The reader is built from the intent the main screen started, so it gets exactly the
		// extras the app sends.
		FeedItemActivity reader = Robolectric.buildActivity(FeedItemActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The page may settle after setup, so the title is polled until the tapped article shows.
		eventually(() -> assertEquals(title, page(reader).title));
		return reader;
	}

	/** The page the reader shows: the pager's primary item. */
	static PageFragment page(FeedItemActivity reader) {
		// The pager's current page is the one fragment with a true user-visible hint; the other
		// pages kept around have false.
		for (Fragment fragment : reader.getSupportFragmentManager().getFragments())
			if (fragment instanceof PageFragment && fragment.getUserVisibleHint()) return (PageFragment) fragment;
		throw new AssertionError("no page shown");
	}

	/** Subject and text of the share button's intent (held by its ShareActionProvider's chooser model). */
	static String shared(FeedItemActivity reader) {
		try {
			// The chooser model class is reached by reflection and its methods made accessible;
			// the model registered under the default history file holds the intent that the share
			// provider was given.
			Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
			Method get = model.getMethod("get", Context.class, String.class), intent = model.getMethod("getIntent");
			get.setAccessible(true);
			intent.setAccessible(true);
			Intent share = (Intent) intent.invoke(get.invoke(null, reader, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
			return share.getStringExtra(Intent.EXTRA_SUBJECT) + " " + share.getStringExtra(Intent.EXTRA_TEXT);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static String loaded(PageFragment page) {
		// The data passed in the last loadDataWithBaseURL call, which is how the page shows stored
		// HTML.
		return shadowOf(page.webView).getLastLoadDataWithBaseURL().data;
	}

	/** Chooses a menu item that the action bar shows. */
	static void menu(Activity activity, int item) {
		Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		// Fails when the item is hidden rather than clicking it anyway, so each test also checks
		// that the option is offered.
		assertTrue(bar.getMenu().findItem(item).isVisible());
		shadowOf(activity).clickMenuItem(item);
		idle();
	}

	/** A finger's tap on the page's web view at the given fractions of the page's width and height. */
	static void tap(PageFragment page, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The fractions are scaled by the page view's size: 0.9 on a 360-pixel-wide view gives x =
		// 324.
		x *= page.getView().getWidth();
		y *= page.getView().getHeight();
		page.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down then an up 50 ms later, at the same point, make a short tap; the looper then
		// advances a second so work posted after the tap runs.
		page.webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Taps the list's row that starts with text, as a finger does. */
	static void tap(ListView list, String text) {
		View row = row(list, text);
		int position = list.getPositionForView(row);
		// Rows with their own click listener take a direct click, and the rest go through the
		// list's item click with their position and id.
		if (row.hasOnClickListeners()) row.performClick(); // the drawer's headers
		else list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	static View row(ListView list, String text) {
		// Only rows currently laid out are searched, and a prefix is enough, so "Tech" finds "Tech
		// 2".
		for (int i = 0; i < list.getChildCount(); i++)
			if (text(list.getChildAt(i)).startsWith(text)) return list.getChildAt(i);
		throw new AssertionError("no row " + text + " in " + rows(list));
	}

	/** What the list's rows show: visible titles and badges (the relative time left out). */
	static String rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) rows.add(text(list.getChildAt(i)));
		return rows.toString();
	}

	static String text(View row) {
		String text = "";
		// Shown views among these ids are joined in this fixed order, title before badge, and
		// hidden ones are skipped.
		for (int id : new int[] {R.id.latest, R.id.stared, R.id.item_txt, R.id.item_number, R.id.article_title}) {
			TextView view = (TextView) row.findViewById(id);
			if (view != null && view.isShown()) text = (text + " " + view.getText()).trim();
		}
		return text;
	}

	String column(String column, String title) {
		// Brackets are stripped from the list form, so one matching row gives "0" and two would
		// give "0, 1".
		return query("SELECT " + column + " FROM items WHERE title=?", title).replaceAll("[\\[\\]]", "");
	}

	String query(String sql, String... args) {
		List<String> values = new ArrayList<String>();
		// Each row contributes its first column read as a string, in cursor order.
		Cursor cursor = db.getReadableDatabase().rawQuery(sql, args);
		while (cursor.moveToNext()) values.add(cursor.getString(0));
		cursor.close();
		return values.toString();
	}

	static void idle() {
		// Advances the main looper by 100 ms so posted work and short delays run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Lets the loaders' background queries finish until check passes (5 s at most). */
	static void eventually(Runnable check) {
		// Gives up after the 51st failing check, about 5 seconds of 100 ms sleeps, and rethrows
		// that last failure.
		for (int i = 0; ; i++) {
			idle();
			try {
				check.run();
				return;
			} catch (AssertionError e) {
				if (i == 50) throw e;
			}
			// The real sleep lets loader threads finish while the main looper stands still.
			try { Thread.sleep(100); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** Plays the part of the WebView engine that Robolectric leaves out: long-press and the link and image under it. */
	@Implements(WebView.class)
	public static class WebViewPlay extends ShadowWebView {
		@RealObject WebView webView;
		View.OnLongClickListener longClick;
		String link;

		@Implementation
		protected void setOnLongClickListener(View.OnLongClickListener listener) {
			// Keeps the listener so longPress can call it directly.
			longClick = listener;
		}

		/** A finger held on the page. */
		void longPress() {
			longClick.onLongClick(webView);
		}

		@Implementation
		protected void requestFocusNodeHref(Message message) {
			// Answers the href lookup with the link set by the test and the image source from the
			// hit test result, then delivers the message to its handler.
			message.getData().putString("url", link);
			message.getData().putString("src", getHitTestResult().getExtra());
			message.sendToTarget();
		}
	}
}
