package com.baidu.mapapi.map;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.search.MKRoute;

/**
 * Stand-in for the Baidu map SDK's RouteOverlay: keeps the route and its start and end markers.
 */
public class RouteOverlay extends Overlay {

	private final Activity activity;
	private final MapView mapView;
	private MKRoute route;
	private Drawable stMarker;
	private Drawable enMarker;

	public RouteOverlay(Activity activity, MapView mapView) {
		this.activity = activity;
		this.mapView = mapView;
	}

	public void setData(MKRoute route) {
		this.route = route;
	}

	public void setStMarker(Drawable marker) {
		this.stMarker = marker;
	}

	public void setEnMarker(Drawable marker) {
		this.enMarker = marker;
	}
}
