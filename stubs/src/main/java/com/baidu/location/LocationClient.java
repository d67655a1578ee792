/*
 * Stand-in for the Baidu location SDK (not served by any registry): start() reports to the
 * listeners, on the main thread, the position that Android's LocationManager knows, at once when
 * it has one, else at the first fix; the address comes from Android's Geocoder where it has one.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private LocationManager manager;
	private boolean started;

	private final LocationListener updates = new LocationListener() {
		public void onLocationChanged(Location location) {
			manager.removeUpdates(this);
			report(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/**
	 * Reads Android's LocationManager directly and uses only openGps from the options, so
	 * positions stay in Android's own coordinates; Baidu's client runs its own location service
	 * and converts them to the type set by setCoorType.
	 */
	public void start() {
		started = true;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			Location l = manager.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		if (best != null) {
			final Location found = best;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					report(found);
				}
			});
			return;
		}
		for (String provider : manager.getProviders(true)) {
			if (option.openGps || !LocationManager.GPS_PROVIDER.equals(provider)) {
				manager.requestLocationUpdates(provider, 0, 0, updates, Looper.getMainLooper());
			}
		}
	}

	public boolean isStarted() {
		return started;
	}

	public void stop() {
		started = false;
		if (manager != null) {
			manager.removeUpdates(updates);
		}
	}

	private void report(Location location) {
		if (!started) {
			return;
		}
		BDLocation bd = new BDLocation();
		bd.latitude = location.getLatitude();
		bd.longitude = location.getLongitude();
		try {
			if (Geocoder.isPresent()) {
				List<Address> found = new Geocoder(context).getFromLocation(bd.latitude, bd.longitude, 1);
				if (found != null && !found.isEmpty()) {
					Address a = found.get(0);
					bd.province = a.getAdminArea() == null ? "" : a.getAdminArea();
					bd.city = a.getLocality() == null ? "" : a.getLocality();
					bd.district = a.getSubLocality() == null ? "" : a.getSubLocality();
					bd.street = a.getThoroughfare() == null ? "" : a.getThoroughfare();
					bd.streetNumber = a.getSubThoroughfare() == null ? "" : a.getSubThoroughfare();
				}
			}
		} catch (Exception e) {
			// no address: the parts stay empty
		}
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
			l.onReceiveLocation(bd);
		}
	}
}
