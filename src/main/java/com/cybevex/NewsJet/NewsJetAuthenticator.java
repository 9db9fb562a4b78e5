package com.cybevex.NewsJet;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.cybevex.NewsJet.api.Services;

/**
 * The account type's authenticator: adding an account opens LoginActivity; a token is the stored
 * one, else a new one from the stored password (TT-RSS, Reader services) or refresh token (Feedly),
 * else LoginActivity asks again.
 */
public class NewsJetAuthenticator extends AbstractAccountAuthenticator {
	private static final String TAG = "NewsJet-Authenticator";
	private final Context mContext;

	public NewsJetAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
		Intent intent = new Intent(mContext, LoginActivity.class);
		intent.putExtra(LoginActivity.ARG_ACCOUNT_TYPE, accountType);
		intent.putExtra(LoginActivity.ARG_AUTH_TYPE, authTokenType);
		intent.putExtra(LoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		AccountManager am = AccountManager.get(mContext);
		String authToken = am.peekAuthToken(account, authTokenType);
		String service = am.getUserData(account, LoginActivity.ARG_ACCOUNT_SERVICE);
		if (TextUtils.isEmpty(authToken)) {
			try {
				if (Services.FEEDLY.equals(service)) {
					String refresh_token = am.getUserData(account, LoginActivity.PARAM_USER_REFRESH_TOKEN);
					if (refresh_token != null) {
						authToken = com.cybevex.NewsJet.api.FeedlyAPI.API.getTokenWithRefresh(refresh_token).getAccess_token();
					}
				} else if (am.getPassword(account) != null) {
					if (Services.TTRSS.equals(service)) {
						authToken = com.cybevex.NewsJet.api.TTRSS.API.getAuthKey(am.getUserData(account, LoginActivity.ARG_ACCOUNT_URL), account.name, am.getPassword(account), mContext);
					} else {
						authToken = com.cybevex.NewsJet.api.ReaderAPI.API.getGoogleAuthKey(com.cybevex.NewsJet.api.ReaderAPI.API.getBaseURL(service), account.name, am.getPassword(account), service);
					}
				}
			} catch (Exception e) {
				Crashlytics.log(Log.ERROR, TAG, "New token failed: " + e.getMessage());
			}
		}

		if (!TextUtils.isEmpty(authToken)) {
			am.setAuthToken(account, authTokenType, authToken);
			Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
			return result;
		}

		// No token could be had: the user signs in again.
		Intent intent = new Intent(mContext, LoginActivity.class);
		intent.putExtra(LoginActivity.ARG_ACCOUNT_TYPE, account.type);
		intent.putExtra(LoginActivity.ARG_AUTH_TYPE, authTokenType);
		intent.putExtra(LoginActivity.ARG_ACCOUNT_NAME, account.name);
		intent.putExtra(LoginActivity.ARG_ACCOUNT_SERVICE, service);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		if (AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS.equals(authTokenType)) {
			return AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS_LABEL;
		}
		return AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY_LABEL;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		// The accounts have no features.
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		return null;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		return null;
	}
}
