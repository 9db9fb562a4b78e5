// Stand-in for the Evernote Android SDK async callback (not served by any registry).
package com.evernote.client.android;

public interface OnClientCallback<T> {
	void onSuccess(T data);

	void onException(Exception exception);
}
