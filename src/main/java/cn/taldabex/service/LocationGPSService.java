/*
 * Saves the device's latest coordinates into UserDataStore under nLongitude and nLatitude, and
 * under nAddress the first address line when the geocoder finds one. On creation it subscribes to
 * each enabled provider and replays that provider's last known fix. Later fixes arrive through
 * onLocationChanged until onDestroy unsubscribes.
 */
package cn.taldabex.service;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import cn.taldabex.library.UserDataStore;

import java.io.IOException;
import java.util.List;

/**
 * 定位服务：把位置服务给出的经纬度和地址存为 nLongitude、nLatitude、nAddress（identity 上报时带上）
 */
public class LocationGPSService extends Service implements LocationListener {
	private LocationManager manager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			for (String provider : manager.getProviders(true)) {
				// Updates come at most once per 60 seconds and only after at least 100 metres of
				// movement.
				manager.requestLocationUpdates(provider, 60000, 100, this);
				Location last = manager.getLastKnownLocation(provider);
				if (last != null) {
					onLocationChanged(last);
				}
			}
		} catch (SecurityException e) {
			// Without location permission the service stops itself.
			stopSelf();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		UserDataStore prefs = new UserDataStore(this);
		prefs.putString("" + location.getLongitude(), "nLongitude");
		prefs.putString("" + location.getLatitude(), "nLatitude");
		// Coordinates are already saved, so a failed or empty geocoder lookup only leaves the
		// earlier nAddress in place.
		try {
			List<Address> places = new Geocoder(this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (places != null && !places.isEmpty()) {
				prefs.putString(places.get(0).getAddressLine(0), "nAddress");
			}
		} catch (IOException e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		manager.removeUpdates(this);
	}
}
