/*
 * Replaces ActivityClient.navigateUpTo so that Up only records its target intent in a static field
 * and reports success. TesteComServidor clears the field before each test and polls it in subida.
 */
package com.lanravia;

import android.content.Intent;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no system to carry out Activity.navigateUpTo: this keeps the parent intent that
 * a screen went Up to, so a test can see which screen opens next and with which extras.
 */
@Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
public class SombraDeSubida {

	/**
	 * Volatile because it is written by the screen's Up call and read by esperar's polling loop.
	 */
	static volatile Intent subida;

	@Implementation
	protected boolean navigateUpTo(IBinder token, Intent destIntent, String resolvedType, int resultCode, Intent resultData) {
		subida = destIntent;
		return true;
	}
}
