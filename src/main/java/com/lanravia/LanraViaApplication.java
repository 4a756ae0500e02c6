/*
 * Application.onCreate runs before any activity, so every screen that shows avatars finds the
 * ImageLoader singleton already set up with the default configuration.
 */
package com.lanravia;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Readies the ImageLoader that the players' avatars are shown with, once, as the app starts.
 */
public class LanraViaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
