/*
 * Asks the city service where the driver of an order currently is and delivers the answer to a
 * listener as a DriverLocationModel. execute sends userid, dpi and orderid. callBack, when not
 * stopped and the transport succeeded, parses resultMessage line by line and passes the resulting
 * flag and model to mCallback. Parsing sets isSuccess to false on any error, so the listener
 * receives either true with a model or false with null.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.model.DriverLocationModel;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

/**
 * 
 * 获取司机当前位置请求
 * 
 * @Title: GetDriverLocationRequest
 * 
 */
public class GetDriverLocationRequest extends BaseRequest {

	public GetDriverLocationRequestInterface mCallback;
	private static final String LAT_KEY = "lat";
	private static final String LNG_KEY = "lng";
	private static final String IMAGE_KEY = "image";
	private static final String DIRECT_KEY = "direct";
	private String mUserId;
	/**
	 * Sent unchanged as the dpi parameter; the reply's image value is not read, whatever dpi is
	 * asked for.
	 */
	private String mDpi;
	private String mOrderId;

	public GetDriverLocationRequest(GetDriverLocationRequestInterface callback,
			String userId, String dpi, String orderId) {
		this.mCallback = callback;
		this.mUserId = userId;
		this.mDpi = dpi;
		this.mOrderId = orderId;
	}

	@Override
	public void execute() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("dpi", mDpi);
		params.put("orderid", mOrderId);
		
		sendRequest(cityHost, cityPort, cityApi + "/passengerdata/getdriverlocation", params);

	}

	/**
	 * Any failure posts SERVICE_EXCEPTION_WHAT with this request, clears isSuccess and returns null. lat and
	 * lng are parsed as Double and direct as Float, so a non-numeric value or a key with no value
	 * fails the whole reply.
	 */
	private DriverLocationModel resolveResultToObject() {
		DriverLocationModel call = null;
		try {

			if (checkDataIntegrity()) {
				call = new DriverLocationModel();
			} else {
				throw new Exception("接口返回数据不完整");
			}

			String[] messages = resultMessage.split("\n");
			for (String s : messages) {
				// Split is on every =, so a value that itself contains = keeps only the part
				// between the first and second one.
				String[] keyvalue = s.split("=");
				if (LAT_KEY.equals(keyvalue[0])) {
					call.setLat(Double.valueOf(keyvalue[1]));
				} else if (LNG_KEY.equals(keyvalue[0])) {
					call.setLng(Double.valueOf(keyvalue[1]));
				} else if (IMAGE_KEY.equals(keyvalue[0])) {
					// image is not used
				} else if (DIRECT_KEY.equals(keyvalue[0])) {
					call.setDirect(Float.valueOf(keyvalue[1]));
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

		// image must be present for the reply to count as complete even though its value is
		// discarded during parsing.
		return resultMessage.contains(LAT_KEY + "=")
				&& resultMessage.contains(LNG_KEY + "=")
				&& resultMessage.contains(IMAGE_KEY + "=")
				&& resultMessage.contains(DIRECT_KEY + "=");
	}

	@Override
	protected void callBack() {
		if (isStop == false) {

			DriverLocationModel call = null;

			if (isSuccess) {
				call = resolveResultToObject();
			}

			// Runs on success and on failure alike, so implementations must accept a null model.
			mCallback.onGetDriverLocationRequestResult(isSuccess, call);
		}
	}

	public interface GetDriverLocationRequestInterface {
		/**
		 * 获取司机当前位置请求回调
		 * 
		 * @param result
		 *            true表示成功 false表示失败
		 */
		public void onGetDriverLocationRequestResult(boolean result,
				DriverLocationModel model);
	}

}
