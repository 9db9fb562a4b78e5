// Stand-in for the Evernote Android SDK exception (not served by any registry): thrown by
// EvernoteSession.logOut when there is no login to end.
package com.evernote.client.android;

public class InvalidAuthenticationException extends Exception {
	public InvalidAuthenticationException(String message) {
		super(message);
	}
}
