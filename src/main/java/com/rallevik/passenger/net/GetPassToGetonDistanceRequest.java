/*
 * Asks the server how far the passenger is from the pick-up point of an order and hands the
 * listener the distance as the raw string from the reply. execute sends user and order ids.
 * callBack parses only a successful reply and reads isSuccess afterwards, so a failed parse
 * reaches GetPassDistanceRequestInterface as false with a null distance.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

public class GetPassToGetonDistanceRequest extends BaseRequest {

	/**
	 * 乘客和上车点之间距离
	 */
	private static final String DISTANCE_KEY = "distance";

	private String mUserId;
	private String mOrderId;

	public GetPassDistanceRequestInterface mCallback;

	public GetPassToGetonDistanceRequest(GetPassDistanceRequestInterface callback, String userId, String orderId) {
		mCallback = callback;
		mUserId = userId;
		mOrderId = orderId;
	}

	@Override
	public void execute() {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("orderid", mOrderId);

		sendRequest(cityHost, cityPort, cityApi + "/passengerdata/getpasstogetondistance", params);
	}

	private String resolveResultToObject() {

		String result = null;
		try {

			// A null reply throws NullPointerException here and is reported through the same catch
			// path.
			if (!checkDataIntegrity()) {
				throw new Exception("接口返回数据不完整");
			}

			String[] datalist = resultMessage.split("\n");

			for (String data : datalist) {

				String[] keyvalue = data.split("=");
				if (DISTANCE_KEY.equals(keyvalue[0])) {
					// The value is kept as text, not parsed as a number. If several lines carry
					// the key, the last one wins, and a line such as "distance=" throws on
					// keyvalue[1].
					result = keyvalue[1];
				}

			}

		} catch (Exception e) {
			// This catch does not return. It nulls result and falls through to the single return
			// below.
			e.printStackTrace();
			// 数据验证失败消息
			Message msg = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
			serverExceptionMsg = "接口返回数据验证失败";
			msg.obj = this;
			msg.sendToTarget();
			isSuccess = false;
			result = null;
		}
		return result;
	}

	private boolean checkDataIntegrity() {
		return resultMessage.contains("distance=");
	}

	@Override
	protected void callBack() {

		// A stopped request skips both parsing and the listener.
		if (!isStop) {
			String result = null;
			if (isSuccess) {
				result = resolveResultToObject();
			}
			mCallback.onGetPassDistanceRequestResult(isSuccess, result);
		}

	}

	public interface GetPassDistanceRequestInterface {
		public void onGetPassDistanceRequestResult(boolean isSuccess, String distance);
	}

}
