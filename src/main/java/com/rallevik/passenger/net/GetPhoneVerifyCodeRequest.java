/*
 * Asks the server to send a verification code to the given phone number. Only whether the call
 * succeeded is reported: no reply body is read, so the listener receives just the isSuccess flag.
 */
package com.rallevik.passenger.net;

import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

public class GetPhoneVerifyCodeRequest extends BaseRequest {

	private String phoneno;

	public GetPhoneVerifyCodeRequestInterface mCallback;

	public GetPhoneVerifyCodeRequest(GetPhoneVerifyCodeRequestInterface callback, String phoneno) {

		mCallback = callback;

		this.phoneno = phoneno;
	}

	@Override
	public void execute() {

		HashMap<String, String> params = new HashMap<String, String>();

		// The number is sent as given, with no formatting or check here.
		params.put("phoneno", phoneno);

		sendRequest(cityHost, cityPort, cityApi + "/commonperson/getphoneverifycode", params);
	}

	@Override
	protected void callBack() {

		if (!isStop) {
			// Nothing is parsed, so isSuccess comes straight from the inherited state set before
			// callBack.
			mCallback.onGetPhoneVerifyCodeResult(isSuccess);
		}

	}

	public interface GetPhoneVerifyCodeRequestInterface {
		public void onGetPhoneVerifyCodeResult(boolean isSuccess);
	}

}
