package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu map SDK's MapController: keeps the centre, zoom level and span it is
 * given; nothing moves on screen.
 */
public class MapController {

	private final MapView mapView;
	private GeoPoint center;
	private float zoom;
	private int latSpanE6;
	private int lonSpanE6;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint center) {
		this.center = center;
	}

	public void animateTo(GeoPoint center) {
		this.center = center;
	}

	public float setZoom(float zoom) {
		// This returns the level as given, with no clamping. The Baidu SDK keeps the level within
		// the map's zoom range.
		this.zoom = zoom;
		return zoom;
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		this.latSpanE6 = latSpanE6;
		this.lonSpanE6 = lonSpanE6;
	}
}
