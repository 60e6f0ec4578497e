package com.baidu.location;

import android.location.Location;

/**
 * Stand-in for the Baidu location SDK's BDLocation: one position fix, made by the stand-in
 * LocationClient from an Android Location. Coordinates are passed through unchanged (no
 * conversion to Baidu's coordinate system). The direction starts as the fix's bearing; the app
 * overwrites it with its orientation sensor reading.
 */
public class BDLocation {

	private double latitude;
	private double longitude;
	private float derect;

	BDLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		derect = location.getBearing();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getDerect() {
		return derect;
	}

	public void setDerect(float derect) {
		this.derect = derect;
	}
}
