/*
 * Asks the server how far the driver is from the passenger for a given order and passes that
 * distance to a listener as text. execute sends userid and orderid to a driver-data path. callBack
 * parses only when not stopped and the transport succeeded, then reports the flag and the
 * distance, which is null whenever the flag is false.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

/**
 * 
 * 获取司机离客人的距离
 * 
 * @Title: GetDriverToGetonDistanceRequest
 * 
 */
public class GetDriverToGetonDistanceRequest extends BaseRequest {

	public GetDriverDistanceRequestInterface mCallback;
	/**
	 * Used both to find the distance line and to check that one exists.
	 */
	public static final String DISTANCE_KEY = "distance";
	private String mUserId;
	private String mOrderId;

	public GetDriverToGetonDistanceRequest(
			GetDriverDistanceRequestInterface callback, String userId,
			String orderId) {
		this.mCallback = callback;
		this.mUserId = userId;
		this.mOrderId = orderId;
	}

	@Override
	public void execute() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("orderid", mOrderId);

		sendRequest(cityHost, cityPort, cityApi + "/driverdata/getpassdistance", params);
	}

	/**
	 * Returns the distance text as sent, without parsing it as a number. If several distance lines
	 * occur, the last one wins. A key with no value throws, which posts SERVICE_EXCEPTION_WHAT and returns null
	 * with isSuccess false.
	 */
	private String resolveResultToObject() {
		String distance = null;
		try {

			if (!checkDataIntegrity()) {
				throw new Exception("接口返回数据不完整");
			} else {
				String[] messages = resultMessage.split("\n");
				for (String s : messages) {
					String[] keyvalue = s.split("=");
					if (DISTANCE_KEY.equals(keyvalue[0])) {
						distance = keyvalue[1];
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message message = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
			serverExceptionMsg = "接口返回数据验证失败";
	        message.obj = this;
	        message.sendToTarget();
			isSuccess = false;
			distance = null;
		}
		return distance;
	}

	private boolean checkDataIntegrity() {
		// Tests only that distance= occurs somewhere, so a reply with, say, xdistance=5 and no
		// line keyed distance passes this check and yields a null distance while isSuccess stays
		// true.
		return resultMessage.contains(DISTANCE_KEY + "=");
	}

	@Override
	protected void callBack() {
		if (isStop == false) {
			String distance = null;
			if (isSuccess) {
				distance = resolveResultToObject();
			}

			// Called with false and null both when the transport failed and when parsing failed.
			mCallback.onGetDriverDistanceRequestResult(isSuccess, distance);
		}
	}

	public interface GetDriverDistanceRequestInterface {
		/**
		 * 获取司机离客人的距离请求回调
		 * 
		 * @param result
		 *            true表示成功 false表示失败
		 */
		public void onGetDriverDistanceRequestResult(boolean result,
				String distance);
	}

}
