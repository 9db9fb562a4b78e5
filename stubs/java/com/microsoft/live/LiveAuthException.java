// Stand-in for the Live SDK sign-in error (not served by any registry).
package com.microsoft.live;

public class LiveAuthException extends RuntimeException {
	public LiveAuthException(String message) {
		super(message);
	}
}
