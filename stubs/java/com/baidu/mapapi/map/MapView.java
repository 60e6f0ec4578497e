package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Baidu map SDK's MapView: a plain View that renders no map. It holds the
 * overlays list and a MapController that keeps the centre and zoom it is given.
 */
public class MapView extends View {

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private boolean builtInZoomControls;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public void refresh() {
		invalidate();
	}

	/**
	 * This is empty here. In the Baidu SDK it pauses the map's rendering.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	/**
	 * This only clears the overlays. In the Baidu SDK it releases the map's resources.
	 */
	public void destroy() {
		overlays.clear();
	}
}
