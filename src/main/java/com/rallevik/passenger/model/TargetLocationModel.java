/*
 * Holds one named place, such as a frequent place or a search result, with its id and coordinates.
 * SelectPoiAdapter shows its name.
 */
package com.rallevik.passenger.model;

/**
 * 一个地点(常用地点或 poi): 名称和百度坐标
 */
public class TargetLocationModel {

	/** 地点编号 */
	private String id;

	/** 地点名称 */
	private String name;

	/** 纬度 */
	private double lat;

	/** 经度 */
	private double lng;

	/**
	 * The id can be set, but this class has no getter for it.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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
}
