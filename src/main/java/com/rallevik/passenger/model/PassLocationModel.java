/*
 * Holds the passenger's position as a latitude and longitude, both zero until they are set.
 */
package com.rallevik.passenger.model;

/**
 * 乘客的位置
 */
public class PassLocationModel {

	/** 纬度 */
	private double lat;

	/** 经度 */
	private double lng;

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}
}
