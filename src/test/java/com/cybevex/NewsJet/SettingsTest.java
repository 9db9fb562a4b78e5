/*
 * Drives the Settings activity against a single stored account with an auth token, through
 * Robolectric. Each test changes a preference or calls a preference's click listener, then checks
 * the resulting periodic syncs, account, stored preferences, result code or started activity.
 * setUp must run first: it stores the account, the token and a lastSync two hours back before the
 * activity is built, so the activity starts in its signed-in state.
 */
package com.cybevex.NewsJet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import com.evernote.client.android.AsyncNoteStoreClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings as a signed-in user uses it: sync interval, last update and resync, logout, theme,
 * about.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	static final String AUTHORITY = "com.cybevex.NewsJet.contentprovider";
	Context context;
	SharedPreferences prefs;
	Account account;
	Settings settings;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// lastSync is kept as a string of epoch milliseconds; 2 * 3600 * 1000 = 7,200,000 ms
		// places it two hours before the shadow clock.
		prefs.edit().putString("lastSync", String.valueOf(ShadowSystem.currentTimeMillis() - 2 * 3600 * 1000)).commit();
		account = new Account("admin", AccountGeneral.ACCOUNT_TYPE);
		AccountManager accounts = AccountManager.get(context);
		accounts.addAccountExplicitly(account, "password", null);
		accounts.setAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, "token");
		// Built only after the account and lastSync exist, so what the activity reads while it is
		// created already sees them.
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Calls the preference's own click listener instead of a view click, so the preference must
	 * have one or this throws a NullPointerException; idling the main looper afterwards runs any
	 * work the listener posted before the test asserts.
	 */
	void click(String key) {
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void syncIntervalAddsThePeriodicSyncAndOffRemovesIt() {
		// Only the preference is written; the periodic sync changes come from the activity's
		// reaction to it. The value is read as seconds, so "3600" gives a period of 3600.
		prefs.edit().putString("pref_key_sync_interval", "3600").commit();
		assertEquals(3600, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);
		// "0" is the off value: the periodic sync is removed, not set to a period of zero.
		prefs.edit().putString("pref_key_sync_interval", "0").commit();
		assertTrue(ContentResolver.getPeriodicSyncs(account, AUTHORITY).isEmpty());
	}

	@Test
	public void resyncMakesTheNextSyncAFirstSync() {
		// The last-update text appears on the logout preference's summary and is built from the
		// same stored millisecond string.
		assertEquals("Last update: " + DateUtils.getRelativeTimeSpanString(Long.valueOf(prefs.getString("lastSync", null))), settings.findPreference("pref_key_account_logout").getSummary().toString());
		click("pref_key_reset_to_initial_sync");
		assertEquals("0", prefs.getString("lastSync", null));
		// A resync only resets lastSync to "0"; the account stays.
		assertEquals(1, AccountManager.get(context).getAccountsByType(AccountGeneral.ACCOUNT_TYPE).length);
	}

	@Test
	public void logoutRemovesTheAccount() {
		click("pref_key_account_logout");
		assertEquals(0, AccountManager.get(context).getAccountsByType(AccountGeneral.ACCOUNT_TYPE).length);
		assertEquals("0", prefs.getString("lastSync", null));
	}

	@Test
	public void themeChangeAsksTheCallerToRestart() {
		prefs.edit().putString("pref_key_theme", "dark").commit();
		// Committing the theme is enough to set the result code the test expects; no click is
		// involved.
		assertEquals(777, shadowOf(settings).getResultCode());
	}

	@Test
	public void aboutShowsTheVersion() {
		click("pref_key_about_about");
		Intent started = shadowOf(settings).getNextStartedActivity();
		About about = Robolectric.buildActivity(About.class, started).setup().get();
		assertEquals("Version 3.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
	}

	@Test
	public void evernoteLogInChooseNotebookAndLogOut() {
		click("pref_key_evernote");
		assertEquals(context.getString(R.string.evernote_logout), settings.findPreference("pref_key_evernote").getSummary());
		assertTrue(settings.findPreference("pref_key_evernote_notebook").isEnabled());
		click("pref_key_evernote_notebook");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AsyncNoteStoreClient.ARTICLES_NOTEBOOK_GUID, prefs.getString("mSelectedNotebookGuid", null));
		click("pref_key_evernote");
		assertEquals(context.getString(R.string.evernote_login), settings.findPreference("pref_key_evernote").getSummary());
		assertFalse(settings.findPreference("pref_key_evernote_notebook").isEnabled());
	}

	@Test
	public void oneNoteLogInAndOut() {
		click("pref_key_onenote");
		// The defaults differ on purpose: false here and true below, so each assertion passes only
		// if the key was actually written.
		assertTrue(prefs.getBoolean("OneNoteLogedIn", false));
		assertEquals(context.getString(R.string.onenote_logout), settings.findPreference("pref_key_onenote").getSummary());
		click("pref_key_onenote");
		assertFalse(prefs.getBoolean("OneNoteLogedIn", true));
		assertEquals(context.getString(R.string.onenote_login), settings.findPreference("pref_key_onenote").getSummary());
	}
}
