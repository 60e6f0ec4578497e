package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu map SDK's Geometry: the shape of a Graphic; keeps the polyline's
 * points.
 */
public class Geometry {

	private GeoPoint[] polyLine;

	public void setPolyLine(GeoPoint[] points) {
		this.polyLine = points;
	}
}
