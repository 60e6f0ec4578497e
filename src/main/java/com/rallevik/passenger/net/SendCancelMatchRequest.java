/*
 * Asks the server to cancel the passenger's pending match for mUserId. No response body is parsed:
 * callBack passes only the isSuccess flag to mCallback, and does so only when the request is not
 * stopped.
 */
package com.rallevik.passenger.net;

import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

/**
 * 发送取消匹配请求
 * 
 */
public class SendCancelMatchRequest extends BaseRequest {
	private String mUserId;
	public SendCancelMatchRequestInterface mCallback;

	public SendCancelMatchRequest(SendCancelMatchRequestInterface callback,
			String userId) {
		mCallback = callback;
		mUserId = userId;
	}

	@Override
	public void execute() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		sendRequest(cityHost, cityPort,
				cityApi + "/passengeroperation/cancelmatching", params);
	}

	/**
	 * 回调
	 */
	@Override
	protected void callBack() {
		if (!isStop) {
			// Success here means only that the request itself succeeded; the reply's content is
			// not inspected.
			mCallback.onSendCancelMatchResult(isSuccess);
		}
	}

	/**
	 * 回调接口
	 */
	public interface SendCancelMatchRequestInterface {
		public void onSendCancelMatchResult(boolean isSuccess);
	}

}
