/*
 * Holds a driver's last reported position as a latitude and longitude, plus the driving direction
 * in degrees.
 */
package com.rallevik.passenger.model;

/**
 * 司机的位置和方向
 */
public class DriverLocationModel {

	/** 纬度 */
	private double lat;

	/** 经度 */
	private double lng;

	/** 行驶方向(度) */
	private float direct;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public float getDirect() {
		return direct;
	}

	public void setDirect(float direct) {
		this.direct = direct;
	}
}
