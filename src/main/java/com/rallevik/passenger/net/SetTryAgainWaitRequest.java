/*
 * Asks the server to keep waiting on an order for another round, sending userid and orderid. No
 * reply body is parsed: callBack passes only isSuccess to mCallback, and does so only when the
 * request is not stopped.
 */
package com.rallevik.passenger.net;

import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

public class SetTryAgainWaitRequest extends BaseRequest {

	public SetTryAgainWaitRequestInterface mCallback;
	private String mUserId;
	public final static String HELP_KEY = "help";
	private String mOrderId;

	public SetTryAgainWaitRequest(SetTryAgainWaitRequestInterface callback,
			String mUserId, String mOrderId) {
		super();
		this.mCallback = callback;
		this.mUserId = mUserId;
		this.mOrderId = mOrderId;
	}

	@Override
	public void execute() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("orderid",mOrderId);
		// The path is built from the inherited city API prefix, like the other requests in this
		// package.
		sendRequest(cityHost, cityPort,
				cityApi + "/passengeroperation/tryagainwait", params);
	}

	/**
	 * 回调
	 */
	@Override
	protected void callBack() {
		if (!isStop) {
			// The flag shows only whether the request succeeded; nothing from the reply body is
			// passed on.
			mCallback.onSetTryAgainWaitResult(isSuccess);
		}
	}

	/**
	 * 回调接口
	 */
	public interface SetTryAgainWaitRequestInterface {
		public void onSetTryAgainWaitResult(boolean isSuccess);

	}

}
