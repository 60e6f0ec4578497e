package com.baidu.mapapi.search;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu map SDK's MKRoute: a straight line from start to end, made by the
 * stand-in MKSearch. The distance is the great-circle distance in metres.
 */
public class MKRoute {

	private static final double EARTH_RADIUS_M = 6371000.0;

	final GeoPoint start;
	final GeoPoint end;

	MKRoute(GeoPoint start, GeoPoint end) {
		this.start = start;
		this.end = end;
	}

	public int getDistance() {
		double lat1 = Math.toRadians(start.getLatitudeE6() / 1e6);
		double lat2 = Math.toRadians(end.getLatitudeE6() / 1e6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((end.getLongitudeE6() - start.getLongitudeE6()) / 1e6);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return (int) Math.round(2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a)));
	}
}
