// Stand-in for the Evernote Android SDK client factory (not served by any registry): it hands out
// the in-memory note store while the session is logged in.
package com.evernote.client.android;

import com.evernote.thrift.transport.TTransportException;

public class ClientFactory {
	private final EvernoteSession mSession;

	ClientFactory(EvernoteSession session) {
		mSession = session;
	}

	/** Throws TTransportException (NOT_OPEN) when the session is not logged in. */
	public AsyncNoteStoreClient createNoteStoreClient() throws TTransportException {
		if (!mSession.isLoggedIn()) {
			throw new TTransportException(TTransportException.NOT_OPEN, "not logged in to Evernote");
		}
		return new AsyncNoteStoreClient();
	}
}
