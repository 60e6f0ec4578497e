package com.baidu.mapapi.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu map SDK's MKWalkingRouteResult: the plans a walking search found. The
 * stand-in MKSearch fills in one plan with one straight-line route.
 */
public class MKWalkingRouteResult {

	final List<MKRoutePlan> plans = new ArrayList<MKRoutePlan>();

	public MKRoutePlan getPlan(int index) {
		return plans.get(index);
	}
}
