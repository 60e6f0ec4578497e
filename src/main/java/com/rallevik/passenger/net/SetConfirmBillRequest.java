/*
 * Marks an order as confirmed for charging, sending only userid and orderid. No reply body is
 * parsed: callBack passes isSuccess to mCallback when the request is not stopped. The constructor
 * also sets the inherited isErrorGoMain flag.
 */
package com.rallevik.passenger.net;

import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

/**
 * 
 * 设置订单为已确认扣费状态
 * 
 */
public class SetConfirmBillRequest extends BaseRequest {
	public SetConfirmBillRequestInterface mCallback;
	private String mUserId;
	private String mOrderId;
	public SetConfirmBillRequest(SetConfirmBillRequestInterface callback,
			String mUserId, String mOrderId) {
		super();
		// Set in the constructor so that it is already in place before execute sends anything.
		isErrorGoMain = true;   //设置请求发生错误直接返回主界面
		this.mCallback = callback;
		this.mUserId = mUserId;
		this.mOrderId = mOrderId;
	}

	@Override
	public void execute() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("orderid",mOrderId);
		sendRequest(cityHost, cityPort,
				cityApi + "/passengeroperation/setconfirmbill", params);
	}

	/**
	 * 回调
	 */
	@Override
	protected void callBack() {
		if (!isStop) {
			mCallback.onSetConfirmBillRequestResult(isSuccess);
		}
	}

	/**
	 * 回调接口
	 */
	public interface SetConfirmBillRequestInterface {
		public void onSetConfirmBillRequestResult(boolean isSuccess);

	}

}
