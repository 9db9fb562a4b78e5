// Stand-in for the Evernote Android SDK login result (not served by any registry).
package com.evernote.client.android;

public class AuthenticationResult {
	private final String mAuthToken;
	private final int mUserId;

	AuthenticationResult(String authToken, int userId) {
		mAuthToken = authToken;
		mUserId = userId;
	}

	public String getAuthToken() {
		return mAuthToken;
	}

	public int getUserId() {
		return mUserId;
	}
}
