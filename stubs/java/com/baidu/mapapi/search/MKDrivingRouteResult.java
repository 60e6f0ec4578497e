package com.baidu.mapapi.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's MKDrivingRouteResult: a parameter type of MKSearchListener,
 * with the plan accessor the app's listener reads. The stand-in MKSearch never makes one.
 */
public class MKDrivingRouteResult {

	final List<MKRoutePlan> plans = new ArrayList<MKRoutePlan>();

	public MKRoutePlan getPlan(int index) {
		return plans.get(index);
	}
}
