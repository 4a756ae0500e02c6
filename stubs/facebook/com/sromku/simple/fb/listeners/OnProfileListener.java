/*
 * Stand-in for the Facebook sign-in library's profile listener (see SimpleFacebook).
 */
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

public interface OnProfileListener {
	void onComplete(Profile response);
}
