/*
 * Asks the getservicephone endpoint for the service phone number, sending only userid. When
 * isSuccess is set, callBack parses resultMessage, takes the value of the telno line and passes it
 * to mCallback. If telno= is missing or parsing throws, a service exception message goes to
 * mHandler, isSuccess is cleared and the callback receives false and null.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

/**
 * 获取服务电话号码
 * 
 * 
 */
public class GetServicePhoneRequest extends BaseRequest {
	/**
	 * 回调接口
	 * 
	 * 
	 */
	public interface GetServicePhoneRequestInterface {
		void onGetServicePhoneRequestResult(boolean isSuccess, String phone);
	}

	public GetServicePhoneRequestInterface mCallback;

	private static final String TELNO_KEY = "telno";
	
	private String userId;

	public GetServicePhoneRequest(GetServicePhoneRequestInterface callback, String userId) {
		mCallback = callback;
		this.userId = userId;
	}

	@Override
	public void execute() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", userId);
		sendRequest(cityHost, cityPort, cityApi + "/common/getservicephone", map);
	}

	/**
	 * l将返回的string转换为对象
	 */
	private String resolveResultToObject() {
		String result = null;
		try {
			// A null resultMessage throws inside contains and is handled by the catch, so it is
			// reported the same way as missing data.
			if (!checkDataIntegrity()){
				throw new Exception("接口返回数据不完整");
			}
			String[] keyvalue;
			// Lines with any other key are ignored.
			String[] datalist = resultMessage.split("\n"); // 根元素分界符
			for (int i = 0; i < datalist.length; i++) {
				keyvalue = datalist[i].split("="); // 关系分界符
				// If several telno lines arrive, the last one wins. A bare "telno=" throws at
				// keyvalue[1] and fails the request.
				if (TELNO_KEY.equals(keyvalue[0])) {
					result = keyvalue[1];
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// 4: 服务器异常消息
			Message msg = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
			serverExceptionMsg = "接口返回数据验证失败";
			msg.obj = this;
			msg.sendToTarget();
			isSuccess = false;
			result = null;
		}
		return result;
	}

	private boolean checkDataIntegrity(){
		if (resultMessage.contains(TELNO_KEY + "=")) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void callBack() {
		if (isStop) {
			return;
		}
		String result = null;
		if (isSuccess) {
			result = resolveResultToObject();
		}
		// isSuccess is read after parsing, so a parse failure reaches the callback as false.
		mCallback.onGetServicePhoneRequestResult(isSuccess, result);
	}

}
