/*
 * Registers one listener with each enabled location provider, asking for updates at least a second
 * apart with no minimum distance. It stores each fix's latitude and longitude in static fields
 * that screens poll. Updates stop when the service is destroyed.
 */
package net.daum.map;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Takes location updates from every enabled provider and keeps the latest fix in Lat and Lng.
 */
public class LocationService extends Service {

	/**
	 * Both start at 0 and keep the last fix after the service stops; Map treats 0,0 as no fix yet.
	 */
	public static double Lat;
	public static double Lng;

	private LocationManager locationManager;

	private LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Lat = location.getLatitude();
			Lng = location.getLongitude();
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
	};

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// Only providers enabled at creation are registered; one enabled later is not added.
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(provider, 1000, 0, listener);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(listener);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
