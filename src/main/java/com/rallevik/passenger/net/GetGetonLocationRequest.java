/*
 * Fetches the starting-point coordinates of an order for a listener, in the same way as the
 * destination request but on the getgeton path. execute sends userid and orderid. callBack skips
 * everything when isStop is set; otherwise it parses resultMessage into a TargetLocationModel only
 * after transport success and reports the flag with the model, which is null whenever the flag is
 * false.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.model.TargetLocationModel;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

/**
 * 
 * 获取订单出发点的位置
 * 
 * @Title: GetGetonLocationRequest
 * 
 */
public class GetGetonLocationRequest extends BaseRequest {

	public GetGetonLocationRequestInterface mCallback;
	public static final String LAT_KEY = "lat";
	public static final String LNG_KEY = "lng";
	private String mUserId;
	private String mOrderId;

	public GetGetonLocationRequest(GetGetonLocationRequestInterface callback, String userId,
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

		sendRequest(cityHost, cityPort, cityApi + "/passengerdata/getgetonlocation", params);
	}

	/**
	 * Reads lat and lng as Double from key=value lines, and other keys are ignored. A missing key,
	 * an empty value or a non-numeric number posts SERVICE_EXCEPTION_WHAT with this request, sets isSuccess to
	 * false and returns null.
	 */
	private TargetLocationModel resolveResultToObject() {
		TargetLocationModel model = null;
		try {

			if (checkDataIntegrity()) {
				model = new TargetLocationModel();
			} else {
				throw new Exception("接口返回数据不完整");
			}

			// Lines are split on \n only; a reply using \r\n leaves \r at the end of each value,
			// which Double.valueOf tolerates because it trims surrounding whitespace.
			String[] messages = resultMessage.split("\n");
			for (String s : messages) {
				String[] keyvalue = s.split("=");
				if (LAT_KEY.equals(keyvalue[0])) {
					model.setLat(Double.valueOf(keyvalue[1]));
				} else if (LNG_KEY.equals(keyvalue[0])) {
					model.setLng(Double.valueOf(keyvalue[1]));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message message = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
			serverExceptionMsg = "接口返回数据验证失败";
	        message.obj = this;
	        message.sendToTarget();
			isSuccess = false;
			model = null;
		}
		return model;
	}

	private boolean checkDataIntegrity() {
		// Presence of lat= and lng= is all that is checked; it does not prove they are line keys
		// or that values follow.
		return resultMessage.contains(LAT_KEY + "=") && resultMessage.contains(LNG_KEY + "=");
	}

	@Override
	protected void callBack() {
		if (isStop == false) {
			TargetLocationModel target = null;
			if (isSuccess) {
				target = resolveResultToObject();
			}

			// The listener is reached on both success and failure but never when the request has
			// been stopped.
			mCallback.onGetGetonLocationRequestResult(isSuccess, target);
		}
	}

	public interface GetGetonLocationRequestInterface {
		/**
		 * 获取订单出发点的位置请求回调
		 * 
		 * @param result
		 *            true表示成功 false表示失败
		 */
		public void onGetGetonLocationRequestResult(boolean result,
				TargetLocationModel target);
	}

}
