package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's BDLocationListener: the callbacks the stand-in
 * LocationClient calls on the main thread. onReceivePoi is never called by the stand-in.
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
