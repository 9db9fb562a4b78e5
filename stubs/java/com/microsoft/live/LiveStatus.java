// Stand-in for the Live SDK sign-in status (not served by any registry).
package com.microsoft.live;

public enum LiveStatus {
	UNKNOWN, CONNECTED, NOT_CONNECTED
}
