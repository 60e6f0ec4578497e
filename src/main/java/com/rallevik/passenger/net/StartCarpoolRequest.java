/*
 * Sends a start-carpool request with the user, location, passenger count, coordinates and carpool
 * flag, and reports the outcome to a callback. execute() builds the form fields, adds a fixed
 * isbaidu=1 and the current city code, and posts them through BaseRequest. BaseRequest later calls
 * callBack() with isSuccess already set, and the result is forwarded unless stop() was called.
 */
package com.rallevik.passenger.net;

import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

/**
 * 开启合乘
 * 
 */
public class StartCarpoolRequest extends BaseRequest {
	private String mUserId;
	private String mLocationId;
	private String mPasserNumber;
	private String mLng;
	private String mLat;
	private String mIscarpool;
	public StartCarpoolRequestInterface mCallback;
	public interface StartCarpoolRequestInterface {
		public void onStartCarpoolResult(boolean isSuccess);
	}
	
	public StartCarpoolRequest(final StartCarpoolRequestInterface callback,String userId,String locationId,String passerNumber,String lng,String lat,String iscarpool) {
		super();
		// Set before anything is sent, so any failure message posted for this request carries the
		// go-to-main flag.
		isErrorGoMain = true;
		mCallback = callback;
		mUserId = userId;
		mLocationId = locationId;
		mPasserNumber = passerNumber;
		mLng = lng;
		mLat = lat;
		mIscarpool = iscarpool;
	}
	
	@Override
	public void execute() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", mUserId);
		map.put("locationid", mLocationId);
		map.put("passernumber", mPasserNumber);
		map.put("lng", mLng);
		map.put("lat", mLat);
		map.put("isbaidu", "1");
		map.put("iscarpool", mIscarpool);
		// Reads the static application field, so it must be assigned before execute() runs or this
		// line throws.
		map.put("citycode", application.getCityModel().getCityCode());
		String url = cityApi + "/passengeroperation/startcarpool";
		sendRequest(cityHost, cityPort, url, map);
	}

	@Override
	protected void callBack() {
		// After stop() the result is dropped. mCallback is used unchecked, so a null callback
		// throws here.
		if(!isStop){
			mCallback.onStartCarpoolResult(isSuccess);
		}
	}
}
