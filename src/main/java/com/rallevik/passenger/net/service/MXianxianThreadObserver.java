/*
 * Runs on a CXianxianThread's new thread with the two values from _Start.
 */
package com.rallevik.passenger.net.service;

public interface MXianxianThreadObserver {
	
	public void handleXianxianThreadRun(Object _lpUserData1, Object _lpUserData2);
}
