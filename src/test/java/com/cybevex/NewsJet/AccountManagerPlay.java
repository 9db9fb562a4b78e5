/*
 * Backs two AccountManager calls with the app's own NewsJetAuthenticator. getAuthTokenByFeatures
 * asks for a token, or for a new account when none exists. It returns a future that is already
 * done and posts the callback to the main looper. blockingGetAuthToken returns the token string
 * directly.
 */
package com.cybevex.NewsJet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

/**
 * Plays the part of Android's account manager that Robolectric leaves out: asking the app's
 * authenticator for a token, or for the sign-in screen when there is no account or no token.
 */
@Implements(AccountManager.class)
public class AccountManagerPlay extends ShadowAccountManager {

	@Implementation
	protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features, Activity activity,
			Bundle addAccountOptions, Bundle getAuthTokenOptions, final AccountManagerCallback<Bundle> callback, Handler handler) {
		// Only the first account of the type is used.
		Account[] accounts = getAccountsByType(accountType);
		NewsJetAuthenticator authenticator = new NewsJetAuthenticator(RuntimeEnvironment.getApplication());
		final Bundle result = accounts.length == 0 ? authenticator.addAccount(null, accountType, authTokenType, features, addAccountOptions)
				: authenticator.getAuthToken(null, accounts[0], authTokenType, getAuthTokenOptions);
		// The sign-in intent is started only when an activity is given. Otherwise it stays in the
		// result bundle for the callback.
		if (result.containsKey(AccountManager.KEY_INTENT) && activity != null) {
			activity.startActivity((Intent) result.getParcelable(AccountManager.KEY_INTENT));
		}
		// Complete from the start: getResult never blocks and cancel always refuses.
		final AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
			public boolean cancel(boolean mayInterruptIfRunning) { return false; }
			public boolean isCancelled() { return false; }
			public boolean isDone() { return true; }
			public Bundle getResult() { return result; }
			public Bundle getResult(long timeout, TimeUnit unit) { return result; }
		};
		// Posted rather than called, so the callback runs after this method returns, once the main
		// looper processes it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() { callback.run(future); }
		});
		return future;
	}

	@Implementation
	protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
		// Reads KEY_AUTHTOKEN. This gives null when the authenticator answered with an intent
		// instead of a token. notifyAuthFailure is not used.
		return new NewsJetAuthenticator(RuntimeEnvironment.getApplication()).getAuthToken(null, account, authTokenType, null).getString(AccountManager.KEY_AUTHTOKEN);
	}
}
