// Stand-in for the Live SDK REST client (not served by any registry): the app only makes one from
// a session and calls nothing on it, so it only keeps the session.
package com.microsoft.live;

public class LiveConnectClient {
	private final LiveConnectSession mSession;

	public LiveConnectClient(LiveConnectSession session) {
		mSession = session;
	}

	public LiveConnectSession getSession() {
		return mSession;
	}
}
