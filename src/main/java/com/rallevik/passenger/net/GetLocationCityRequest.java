/*
 * Resolves the user's current city from coordinates and points the request at that city's service.
 * execute sends the location and device details to a fixed host and port rather than the inherited
 * city fields. callBack, unless stopped, parses the reply into a CityModel when the transport
 * succeeded and reports the flag and model. While parsing, the cityurl value also overwrites the
 * inherited cityHost, cityPort and cityApi, the fields the other requests in this package read for
 * their host, port and path.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.model.CityModel;
import com.rallevik.passenger.net.service.BaseRequest;
import com.rallevik.passenger.util.Util;

import java.util.HashMap;

/**
 * 
 * 无忧行启动，根据当前位置获取所在城市
 * 
 * @Title: GetLocationCityRequest
 * 
 */
public class GetLocationCityRequest extends BaseRequest {

	public GetLocationCityRequestInterface mCallback;
	private static final String NAME_KEY = "cityname";

	private static final String URL_KEY = "cityurl";
	private static final String CARPLATE_KEY = "carplatehead";
	private static final String CITY_CODE = "citycode";

	private String mUserId;
	private String mLng;
	private String mLat;

	public GetLocationCityRequest(GetLocationCityRequestInterface callback,
			String userId, String lng, String lat) {
		this.mCallback = callback;
		this.mUserId = userId;
		this.mLng = lng;
		this.mLat = lat;
	}

	@Override
	public void execute() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("lng", mLng);
		params.put("lat", mLat);
		params.put("isbaidu", "1");
		params.put("platform", "android");
		params.put("port", "passenger");
		params.put("uuid", Util.getMac());
		params.put("market", "99");
		sendRequest("city-service.example", 25599, "/api/commoncity/getlocationcity", params);

	}

	/**
	 * Any failure, including a malformed cityurl, posts SERVICE_EXCEPTION_WHAT with this request,
	 * clears isSuccess and returns null; city fields already assigned before the failure stay
	 * changed.
	 */
	private CityModel resolveResultToObject() {
		CityModel call = null;
		try {

			if (checkDataIntegrity()) {
				call = new CityModel();
			} else {
				throw new Exception("接口返回数据不完整");
			}

			String[] messages = resultMessage.split("\n");
			for (String s : messages) {
				String[] keyvalue = s.split("=");
				if (NAME_KEY.equals(keyvalue[0])) {
					call.setCityName(keyvalue[1]);
				} else if (URL_KEY.equals(keyvalue[0])) {
					call.setCityUrl(keyvalue[1]);
					// 提取域名
					String url = keyvalue[1];
					url = url.substring(url.indexOf("//") + 2);
					cityHost = url.substring(0, url.indexOf(":"));
					cityPort = Integer.valueOf(url.substring(
							url.indexOf(":") + 1, url.indexOf("/")));
					cityApi = url.substring(url.indexOf("/"));
				} else if (CARPLATE_KEY.equals(keyvalue[0])) {
					call.setCarplateHead(keyvalue[1]);
				} else if (CITY_CODE.equals(keyvalue[0])) {
					call.setCityCode(keyvalue[1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message message = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
			serverExceptionMsg = "接口返回数据验证失败";
	        message.obj = this;
	        message.sendToTarget();
			isSuccess = false;
			call = null;
		}
		return call;
	}

	private boolean checkDataIntegrity() {
		return resultMessage.contains(NAME_KEY + "=")
				&& resultMessage.contains(URL_KEY + "=")
				&& resultMessage.contains(CARPLATE_KEY + "=")
				&& resultMessage.contains(CITY_CODE + "=");
	}

	@Override
	protected void callBack() {
		if (isStop == false) {
			CityModel call = null;

			if (isSuccess) {
				call = resolveResultToObject();
			}
			mCallback.onGetLocationCityResult(isSuccess, call);
		}
	}

	public interface GetLocationCityRequestInterface {
		/**
		 * 无忧行启动，根据当前位置获取所在城市请求回调
		 * 
		 * @param result
		 *            true表示成功 false表示失败
		 */
		public void onGetLocationCityResult(boolean result, CityModel model);
	}

}
