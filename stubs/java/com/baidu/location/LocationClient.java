package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Baidu location SDK's LocationClient. It takes its fixes from the device's
 * LocationManager: start() asks the network provider, and the GPS provider when the option
 * opens GPS, for updates on the main looper (minimum interval: the option's scan span), and
 * first hands on the newest last known fix of those providers. Every fix reaches the registered
 * BDLocationListeners on the main thread as a new BDLocation. The access key is only kept.
 */
public class LocationClient {

	private static final String TAG = "LocationClient";

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private String ak;
	private boolean started;

	private final LocationListener deviceListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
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

	private final Runnable deliverLastKnown = new Runnable() {

		@Override
		public void run() {
			Location newest = null;
			for (String provider : providers()) {
				try {
					Location l = locationManager().getLastKnownLocation(provider);
					if (l != null && (newest == null || l.getTime() > newest.getTime())) {
						newest = l;
					}
				} catch (RuntimeException e) {
					Log.w(TAG, "no last known fix from " + provider + ": " + e);
				}
			}
			if (newest != null) {
				deliver(newest);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setAK(String ak) {
		this.ak = ak;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		LocationManager lm = locationManager();
		for (String provider : providers()) {
			try {
				// A scan span of 0, the option's default, asks for updates as often as the
				// provider gives them. The Baidu SDK instead treats a span under 1000 ms as a
				// request for a single fix.
				lm.requestLocationUpdates(provider, option.scanSpan, 0f, deviceListener, Looper.getMainLooper());
			} catch (RuntimeException e) {
				// A provider the device lacks, or location permission missing.
				Log.w(TAG, "no updates from " + provider + ": " + e);
			}
		}
		mainHandler.post(deliverLastKnown);
	}

	public void stop() {
		if (!started) {
			return;
		}
		started = false;
		mainHandler.removeCallbacks(deliverLastKnown);
		try {
			locationManager().removeUpdates(deviceListener);
		} catch (RuntimeException e) {
			Log.w(TAG, "removeUpdates: " + e);
		}
	}

	private void deliver(Location location) {
		if (!started) {
			return;
		}
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(new BDLocation(location));
		}
	}

	private List<String> providers() {
		List<String> wanted = new ArrayList<String>();
		if (option.openGps) {
			wanted.add(LocationManager.GPS_PROVIDER);
		}
		wanted.add(LocationManager.NETWORK_PROVIDER);
		List<String> present = locationManager().getAllProviders();
		wanted.retainAll(present);
		return wanted;
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
