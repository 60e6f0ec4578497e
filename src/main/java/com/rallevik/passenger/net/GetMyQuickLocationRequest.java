/*
 * Fetches the user's saved quick locations from the city server and turns the reply into a list of
 * TargetLocationModel. execute posts the user id to the getmyquicklocation endpoint. When callBack
 * runs on a request that was not stopped and succeeded, resolveResultToObject parses the inherited
 * resultMessage and may clear the inherited isSuccess flag. Only then does the
 * GetMyQuickLocationInterface listener read that flag.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.model.TargetLocationModel;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 获取我的常用地点接口
 * 
 */
public class GetMyQuickLocationRequest extends BaseRequest {

	/**
	 * 地点ID
	 */
	private static final String LOCATION_ID_KEY = "locationid";

	/**
	 * 地点名称
	 */
	private static final String LOCATION_NAME_KEY = "locationname";

	/**
	 * 地点纬度
	 */
	private static final String LAT_KEY = "lat";

	/**
	 * 地点经度
	 */
	private static final String LNG_KEY = "lng";

	private String mUserId;

	public GetMyQuickLocationInterface mCallback;

	public GetMyQuickLocationRequest(GetMyQuickLocationInterface callback, String userId, String lng, String lat) {
		mCallback = callback;
		mUserId = userId;
	}

	@Override
	public void execute() {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);

		sendRequest(cityHost, cityPort, cityApi + "/passengerdata/getmyquicklocation", params);
	}

	private List<TargetLocationModel> resolveResultToObject() {

		List<TargetLocationModel> list = new ArrayList<TargetLocationModel>();

		try {

			// A null reply counts as no locations: the list is empty and isSuccess stays true.
			if (resultMessage == null) {
				return list;
			}

			// Each line is one location and each \r-separated part of it is a key=value field. For
			// example, "locationid=7\rlocationname=Home\rlat=31.2\rlng=121.4" becomes one model
			// with id 7, name Home and those coordinates.
			String[] datalist = resultMessage.split("\n");

			for (String data : datalist) {

				// One line missing any of the four keys fails the whole list. An empty reply
				// splits into one empty line and fails here too.
				if (!checkDataIntegrity(data)) {
					throw new Exception("接口返回数据不完整");
				}

				String[] fields = data.split("\r");

				TargetLocationModel location = new TargetLocationModel();

				for (String element : fields) {

					// A field such as "lat=" splits to one element, so reading keyvalue[1] throws
					// and the catch reports failure. Fields with other keys are ignored.
					String[] keyvalue = element.split("=");

					if (LOCATION_ID_KEY.equals(keyvalue[0])) {
						location.setId(keyvalue[1]);
					} else if (LOCATION_NAME_KEY.equals(keyvalue[0])) {
						location.setName(keyvalue[1]);
					} else if (LAT_KEY.equals(keyvalue[0])) {
						location.setLat(Double.valueOf(keyvalue[1]));
					} else if (LNG_KEY.equals(keyvalue[0])) {
						location.setLng(Double.valueOf(keyvalue[1]));
					}
				}

				list.add(location);
			}

			return list;
		} catch (Exception e) {
			// SERVICE_EXCEPTION_WHAT hands this request to the handler as a validation failure. isSuccess is
			// cleared before returning, so callBack reports false with a null list.
			e.printStackTrace();

			// 数据验证失败消息
			Message msg = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
			serverExceptionMsg = "接口返回数据验证失败";
			msg.obj = this;
			msg.sendToTarget();
			isSuccess = false;
			return null;
		}
	}

	private boolean checkDataIntegrity(String data) {
		if (data.contains("locationid=") && data.contains("locationname=") && data.contains("lng=") && data.contains("lat=")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void callBack() {

		if (!isStop) {
			List<TargetLocationModel> location = null;

			if (isSuccess) {
				location = resolveResultToObject();
			}

			// Parsing has already run, so a parse failure arrives here as false with a null list.
			mCallback.onGetMyQuickLocationResult(isSuccess, location);
		}

	}

	public interface GetMyQuickLocationInterface {
		public void onGetMyQuickLocationResult(boolean isSuccess, List<TargetLocationModel> results);
	}

}
