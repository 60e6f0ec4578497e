/*
 * Registers the user's phone number with a verification code and device details, and returns the
 * userid the server sends back. execute adds the phone model, OS version, a device id from
 * Util.getMac() and fixed market and platform values. callBack parses resultMessage only when the
 * request is not stopped and isSuccess is set. A parse failure is reported through mHandler and
 * reaches mCallback as (false, null).
 */
package com.rallevik.passenger.net;

import android.os.Build;
import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.net.service.BaseRequest;
import com.rallevik.passenger.util.Util;

import java.util.HashMap;

/**
 * 设置用户的手机号码，并且返回userid
 * 
 * 
 */
public class SetUserTelnoRequest extends BaseRequest {
	private static final String USERID_KEY = "userid";
	private String mUserId;
	private String mTelno;
	private String verifyCode;
	private String dpi;
	public SetUserTelnoRequestInterface mCallback;

	public SetUserTelnoRequest(SetUserTelnoRequestInterface callback,
			String userId, String telno, String verifyCode, String dpi) {
		mCallback = callback;
		mUserId = userId;
		mTelno = telno;
		this.verifyCode = verifyCode;
		this.dpi = dpi;
	}

	@Override
	public void execute() {
		HashMap<String, String> params = new HashMap<String, String>();
		// The same key is used for the outgoing user id and for the id read back from the reply.
		params.put(USERID_KEY, mUserId);
		params.put("telno", mTelno);
		params.put("verifycode", verifyCode);
		params.put("dpi", dpi);
		params.put("phonemodel", Build.MODEL);
		params.put("ostype", "android");
		params.put("osver", Build.VERSION.RELEASE);
		// The device id comes from Util.getMac() on each execute, not from a stored field.
		params.put("uuid", Util.getMac());
		params.put("market",
				"26");
		params.put("platform",
				"android");
		sendRequest(cityHost, cityPort, 
				cityApi + "/passengerperson/setusertelno", params);
	}

	/**
	 * 解析结果数据
	 */
	private String resolveResultToObject() {
		String result = null;
		try {
			if (!checkDataIntegrity()) {
				throw new Exception("接口返回数据不完整");
			}
			
			String results[] = resultMessage.split("\n");
			String tuple[] = null;
			for (String temp : results) {
				// Each line is scanned, so the last userid line wins. "userid=" with no value
				// leaves tuple with one element, so tuple[1] throws and the response is treated as
				// failed.
				tuple = temp.split("=");
				if (USERID_KEY.equals(tuple[0])) {
					result = tuple[1];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = mHandler
					.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
			serverExceptionMsg = "接口返回数据验证失败";
			msg.obj = this;
			msg.sendToTarget();
			isSuccess = false;
			result = null;
		}
		return result;
	}

	/**
	 * 检查返回数据是否完整
	 */
	private boolean checkDataIntegrity() {
		boolean result = true;
		// Only checks that "userid=" occurs as a substring, so a body that passes may still hold
		// no usable id.
		if (resultMessage.contains(USERID_KEY + "=")) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * 回调
	 */
	@Override
	protected void callBack() {
		if (!isStop) {
			String result = null;
			if (isSuccess) {
				result = resolveResultToObject();
			}
			// isSuccess is read after parsing, so a failed parse delivers false with a null
			// userid.
			mCallback.onSetUserTelnoResult(isSuccess, result);
		}
	}

	/**
	 * 回调接口
	 */
	public interface SetUserTelnoRequestInterface {
		public void onSetUserTelnoResult(boolean isSuccess, String result);
	}

}
