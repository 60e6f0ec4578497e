package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu map SDK's ItemizedOverlay: a list of OverlayItems over a MapView.
 * Subclasses override the two onTap methods; the stand-in draws nothing and dispatches no taps.
 */
public class ItemizedOverlay extends Overlay {

	private final Drawable defaultMarker;
	private final MapView mapView;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
		this.mapView = mapView;
	}

	public void addItem(OverlayItem item) {
		items.add(item);
	}

	/**
	 * This only reports whether the item is in the list and redraws nothing. In the Baidu SDK,
	 * this call refreshes the item's drawing on the map.
	 */
	public boolean updateItem(OverlayItem item) {
		return items.contains(item);
	}

	public OverlayItem getItem(int index) {
		return items.get(index);
	}

	public boolean removeAll() {
		items.clear();
		return true;
	}

	protected boolean onTap(int index) {
		return false;
	}

	public boolean onTap(GeoPoint pt, MapView mapView) {
		return false;
	}
}
