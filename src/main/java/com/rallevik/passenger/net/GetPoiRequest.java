/*
 * Searches points of interest by keyword within the current city through the getpoi endpoint and
 * returns the matches as TargetLocationModel entries. execute reads the keyword and the
 * application's city code at send time, so setKeyword must come before execute to change what is
 * searched. When callBack runs on a successful reply that was not stopped, the reply is parsed
 * into a list, one line per point with \r-separated fields. A parse failure posts
 * SERVICE_EXCEPTION_WHAT and clears isSuccess before the GetPoiInterface listener gets false and
 * null.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.model.TargetLocationModel;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetPoiRequest extends BaseRequest {

	/**
	 * POI名称
	 */
	private static final String POI_NAME_KEY = "poiname";

	/**
	 * 地点纬度
	 */
	private static final String LAT_KEY = "lat";

	/**
	 * 地点经度
	 */
	private static final String LNG_KEY = "lng";

	private String mUserId;
	private String mKey;
	public GetPoiInterface mCallback;

	public GetPoiRequest(GetPoiInterface callback, String userid, String key) {

		mCallback = callback;
		mUserId = userid;
		mKey = key;
	}
	
	/**
	 * Replaces only the stored keyword. A request already sent is unaffected, and the next execute
	 * uses the new value.
	 */
	public void setKeyword(String key) {
		mKey = key;
	}

	@Override
	public void execute() {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("keyword", mKey);
		// The city code is looked up when execute runs, so the request uses whichever city model
		// the application holds at that moment.
		params.put("citycode", application.getCityModel().getCityCode());

		sendRequest(cityHost, cityPort, cityApi + "/commoncity/getpoi", params);

	}

	private List<TargetLocationModel> resolveResultToObject() {

		List<TargetLocationModel> list = new ArrayList<TargetLocationModel>();

		try {

			// A null reply means no matches: an empty list with isSuccess still true.
			if (resultMessage == null) {
				return list;
			}

			String[] datalist = resultMessage.split("\n");

			for (String data : datalist) {

				// One line lacking poiname, lat or lng discards every point, not just that line.
				// An empty reply splits into one empty line and fails here.
				if (!checkDataIntegrity(data)) {
					throw new Exception("接口返回数据不完整");
				}
				TargetLocationModel poi = new TargetLocationModel();
				String[] fields = data.split("\r");

				for (String element : fields) {

					String[] keyvalue = element.split("=");

					// Only name and coordinates are set. No id field is read from this reply.
					if (POI_NAME_KEY.equals(keyvalue[0])) {
						poi.setName(keyvalue[1]);
					} else if (LAT_KEY.equals(keyvalue[0])) {
						// A non-numeric coordinate, or a field such as "lat=" with no value,
						// throws and is caught below as a validation failure.
						poi.setLat(Double.valueOf(keyvalue[1]));
					} else if (LNG_KEY.equals(keyvalue[0])) {
						poi.setLng(Double.valueOf(keyvalue[1]));
					}
				}
				list.add(poi);
			}

			return list;
		} catch (Exception e) {
			// SERVICE_EXCEPTION_WHAT reports the failure. isSuccess is cleared so callBack passes false with a
			// null list.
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
		if (data.contains("poiname=") && data.contains("lat=") && data.contains("lng=")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void callBack() {

		if (!isStop) {
			List<TargetLocationModel> list = null;

			if (isSuccess) {
				list = resolveResultToObject();
			}

			// isSuccess is read after parsing, so the listener never gets true with a null list.
			mCallback.onGetPoiResult(isSuccess, list);
		}

	}

	public interface GetPoiInterface {
		public void onGetPoiResult(boolean isSuccess, List<TargetLocationModel> results);
	}

}
