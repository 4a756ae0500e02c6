/*
 * Stand-in for the Facebook sign-in library's new-permissions listener (see SimpleFacebook).
 */
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.Permission;

public interface OnNewPermissionsListener {
	void onSuccess(String userId);

	void onNotAcceptingPermissions(Permission.Type type);

	void onThinking();

	void onException(Throwable throwable);

	void onFail(String reason);
}
