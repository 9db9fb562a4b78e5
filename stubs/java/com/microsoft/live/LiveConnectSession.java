// Stand-in for the Live SDK session (not served by any registry): it only carries the access token.
package com.microsoft.live;

public class LiveConnectSession {
	private final String mAccessToken;

	public LiveConnectSession(String accessToken) {
		mAccessToken = accessToken;
	}

	public String getAccessToken() {
		return mAccessToken;
	}
}
