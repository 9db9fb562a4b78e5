// Stand-in for the Evernote Android SDK session (not served by any registry): a sign-in with no
// server. authenticate marks the session logged in (kept in the SharedPreferences file PREFS_NAME)
// and, as the SDK's sign-in screen would, hands REQUEST_CODE_LOGIN and Activity.RESULT_OK to the
// calling Activity's onActivityResult. No sign-in activity is declared in the manifest, so that
// call is made on the main thread through reflection (onActivityResult is protected in Activity).
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

public class EvernoteSession {
	public static final int REQUEST_CODE_LOGIN = 14390;
	public static final String PREFS_NAME = "evernote_stand_in";
	static final String KEY_TOKEN = "auth_token";
	static final String KEY_USER_ID = "user_id";
	private static final int USER_ID = 1;
	private static final String TAG = "EvernoteSession";

	public enum EvernoteService {
		SANDBOX, PRODUCTION
	}

	private final Context mContext;
	private final EvernoteService mService;

	private EvernoteSession(Context context, EvernoteService service) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mService = service;
	}

	/** The state lives in SharedPreferences, so every session got here sees the same login. */
	public static EvernoteSession getInstance(Context context, String consumerKey, String consumerSecret,
			EvernoteService service, boolean supportAppLinkedNotebooks) {
		return new EvernoteSession(context, service);
	}

	public EvernoteService getService() {
		return mService;
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public boolean isLoggedIn() {
		return prefs().getString(KEY_TOKEN, null) != null;
	}

	public void authenticate(final Context context) {
		prefs().edit().putString(KEY_TOKEN, "S=stand-in:" + UUID.randomUUID()).putInt(KEY_USER_ID, USER_ID).commit();
		if (!(context instanceof Activity)) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					m.setAccessible(true);
					m.invoke(context, REQUEST_CODE_LOGIN, Activity.RESULT_OK, new Intent());
				} catch (Exception e) {
					Log.e(TAG, "could not deliver the login result", e);
				}
			}
		});
	}

	public void logOut(Context context) throws InvalidAuthenticationException {
		if (!isLoggedIn()) {
			throw new InvalidAuthenticationException("not logged in");
		}
		prefs().edit().clear().commit();
	}

	/** The current login, or null when logged out. */
	public AuthenticationResult getAuthenticationResult() {
		if (!isLoggedIn()) {
			return null;
		}
		return new AuthenticationResult(prefs().getString(KEY_TOKEN, null), prefs().getInt(KEY_USER_ID, 0));
	}

	public ClientFactory getClientFactory() {
		return new ClientFactory(this);
	}
}
