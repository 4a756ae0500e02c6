/*
 * Finds a position by walking PROVEDORES twice: first for a cached fix, then for one live fix.
 * podeObterLocalizacao reports whether any provider is enabled at all, and obterLocalizacao
 * answers through RespostaGPS at most once. In both methods the array order sets priority, GPS
 * ahead of the network.
 */
package com.lanravia;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The device's position, from the GPS or the network provider.
 */
public class GPSUtil {

	/**
	 * The order is the priority in every loop below: a GPS fix beats a network fix.
	 */
	private static final String[] PROVEDORES = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	public static boolean podeObterLocalizacao(Activity activity) {
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		for (String provedor : PROVEDORES) {
			if (locationManager.isProviderEnabled(provedor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hands the last known position to resposta; without one, waits for one update from the
	 * first enabled provider.
	 */
	public static void obterLocalizacao(Activity activity, final RespostaGPS resposta) {
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		for (String provedor : PROVEDORES) {
			// A disabled provider is not asked for its cached fix, so its old position cannot be
			// used.
			Location ultima = locationManager.isProviderEnabled(provedor) ? locationManager.getLastKnownLocation(provedor) : null;
			if (ultima != null) {
				resposta.resposta(ultima.getLatitude(), ultima.getLongitude());
				return;
			}
		}
		// Reached only when no enabled provider has a cached fix; if none is enabled, the method
		// returns without calling resposta, so podeObterLocalizacao is the check to make first.
		for (String provedor : PROVEDORES) {
			if (locationManager.isProviderEnabled(provedor)) {
				// Only the first enabled provider is asked, and the main Looper delivers
				// onLocationChanged on the UI thread.
				locationManager.requestSingleUpdate(provedor, new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						resposta.resposta(location.getLatitude(), location.getLongitude());
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}
				}, Looper.getMainLooper());
				// Stops after one request so resposta fires once, not once per provider.
				return;
			}
		}
	}
}
