// Stand-in for the Facebook SDK's session states, as far as the stand-in session goes through them.
package com.facebook;

public enum SessionState {
	OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
