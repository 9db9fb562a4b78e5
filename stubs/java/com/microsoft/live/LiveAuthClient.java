// Stand-in for the Live SDK sign-in client (not served by any registry): a sign-in with no server.
// login makes a new access token (a random UUID) and keeps it in the SharedPreferences file
// PREFS_NAME under ACCESS_TOKEN_PREF, so a stand-in OneNote server or a test can check it with
// getStoredAccessToken, or preset one with setStoredAccessToken. Answers are posted to the main
// thread, as the SDK answers asynchronously.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class LiveAuthClient {
	public static final String PREFS_NAME = "live_stand_in";
	public static final String ACCESS_TOKEN_PREF = "access_token";

	private final Context mContext;
	private final String mClientId;

	public LiveAuthClient(Context context, String clientId) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mClientId = clientId;
	}

	public String getClientId() {
		return mClientId;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The token of the current login, or null when logged out. */
	public static String getStoredAccessToken(Context context) {
		return prefs(context).getString(ACCESS_TOKEN_PREF, null);
	}

	/** Sets (or with null, clears) the current login's token. */
	public static void setStoredAccessToken(Context context, String token) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (token == null) {
			editor.remove(ACCESS_TOKEN_PREF);
		} else {
			editor.putString(ACCESS_TOKEN_PREF, token);
		}
		editor.commit();
	}

	/** The current session, or null when logged out. */
	public LiveConnectSession getSession() {
		String token = getStoredAccessToken(mContext);
		return token == null ? null : new LiveConnectSession(token);
	}

	/** Answers CONNECTED with the session when logged in, else UNKNOWN with no session. */
	public void initialize(Iterable<String> scopes, LiveAuthListener listener) {
		answer(listener);
	}

	public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
		setStoredAccessToken(mContext, UUID.randomUUID().toString());
		answer(listener);
	}

	public void logout(LiveAuthListener listener) {
		setStoredAccessToken(mContext, null);
		answer(listener);
	}

	private void answer(final LiveAuthListener listener) {
		final LiveConnectSession session = getSession();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAuthComplete(session != null ? LiveStatus.CONNECTED : LiveStatus.UNKNOWN, session, null);
			}
		});
	}
}
