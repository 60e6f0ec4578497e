package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's GraphicsOverlay: keeps the Graphics it is given.
 */
public class GraphicsOverlay extends Overlay {

	private final MapView mapView;
	private final List<Graphic> graphics = new ArrayList<Graphic>();

	public GraphicsOverlay(MapView mapView) {
		this.mapView = mapView;
	}

	public long setData(Graphic graphic) {
		graphics.add(graphic);
		// This returns the list size as the graphic's id, so ids start again at 1 after removeAll.
		// The Baidu SDK returns an id that it assigns to each graphic.
		return graphics.size();
	}

	public void removeAll() {
		graphics.clear();
	}
}
