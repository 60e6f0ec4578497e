package com.baidu.mapapi;

/**
 * Stand-in for the Baidu map SDK's MKGeneralListener: the engine's status callbacks. The
 * stand-in BMapManager reports no errors, so it never calls them.
 */
public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
