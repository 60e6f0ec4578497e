package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;

/**
 * Stand-in for the Baidu map SDK's MKSearch: the route service. walkingSearch answers with one
 * plan holding one straight-line route from start to end, through the listener's
 * onGetWalkingRouteResult, posted to the main thread (the app expects the answer later, not
 * inside the call). Without a start or end point it answers a null result with error 1.
 */
public class MKSearch {

	private static final int ERROR_NONE = 0;
	private static final int ERROR_NO_POINT = 1;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private BMapManager manager;
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.manager = manager;
		this.listener = listener;
		return true;
	}

	public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final MKSearchListener target = listener;
		if (target == null) {
			return -1;
		}
		final MKWalkingRouteResult result;
		final int error;
		if (start == null || start.pt == null || end == null || end.pt == null) {
			result = null;
			error = ERROR_NO_POINT;
		} else {
			MKRoutePlan plan = new MKRoutePlan();
			plan.routes.add(new MKRoute(start.pt, end.pt));
			result = new MKWalkingRouteResult();
			result.plans.add(plan);
			error = ERROR_NONE;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				target.onGetWalkingRouteResult(result, error);
			}
		});
		return 0;
	}
}
