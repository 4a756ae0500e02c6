/*
 * Stand-in for the Facebook sign-in library's logout listener (see SimpleFacebook).
 */
package com.sromku.simple.fb.listeners;

public interface OnLogoutListener {
	void onLogout();

	void onThinking();

	void onException(Throwable throwable);

	void onFail(String reason);
}
