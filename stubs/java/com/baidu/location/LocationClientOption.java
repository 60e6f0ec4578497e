package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's LocationClientOption: holds the settings the app gives.
 * The stand-in LocationClient reads openGps (ask the GPS provider too) and scanSpan (the minimum
 * time between fixes, in ms); the coordinate type and the cache switch are only kept.
 */
public class LocationClientOption {

	boolean openGps;
	String coorType;
	int scanSpan;
	boolean cacheDisabled;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disable) {
		this.cacheDisabled = disable;
	}
}
