/*
 * Queries the passenger's current match state and returns the match number and message as a
 * MatchStateModel. isNew is sent as the isnew param and can be changed with setIsNew before a
 * later execute. callBack parses resultMessage only when the request is not stopped and isSuccess
 * is set. A parse failure is reported through mHandler and reaches mCallback as (false, null).
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.model.MatchStateModel;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

public class QueryMatchingStateRequest extends BaseRequest {
	/**
	 * Values for isNew, sent as the isnew param: IS_NEW is "1" and ADD is "0".
	 */
	public final static String IS_NEW = "1";
	public final static String ADD = "0";
	private final static String MESSAGE_KEY = "message";
	private final static String NUMBER_KEY = "matchnumber";
	private String isNew;

	public String getIsNew() {
		return isNew;
	}

	public void setIsNew(String isNew) {
		this.isNew = isNew;
	}

	private QueryMatchingStateInterface mCallback;

	public QueryMatchingStateRequest(QueryMatchingStateInterface callback,
			String isNew) {
		mCallback = callback;
		this.isNew = isNew;
	}

	@Override
	public void execute() {
		HashMap<String, String> params = new HashMap<String, String>();
		// userid is always sent as "-1", whatever user is active.
		params.put("userid", "-1");
		params.put("isnew", isNew);
		sendRequest(cityHost, cityPort, cityApi
				+ "/passengeroperation/querymatchingstate", params);
		
	}

	/**
	 * 解析结果数据
	 */
	private MatchStateModel resolveResultToObject() {
		MatchStateModel result = null;
		try {
			if (!checkDataIntegrity()) {
				throw new Exception("接口返回数据不完整");
			}
			result = new MatchStateModel();
			String results[] = resultMessage.split("\n");
			String tuple[] = null;
			for (String temp : results) {
				// Values are cut at their first "=": "message=a=b" sets the message to "a". An
				// empty value such as "matchnumber=" throws and fails the whole parse.
				tuple = temp.split("=");
				if (NUMBER_KEY.equals(tuple[0])) {
					// The match number stays a string; nothing checks that it is numeric.
					result.setMatchNumber(tuple[1]);
				} else if (MESSAGE_KEY.equals(tuple[0])) {
					result.setMessage(tuple[1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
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
		// Both keys must appear somewhere in the body. This is a substring test, so it does not
		// prove that each key starts a line.
		if (resultMessage.contains(NUMBER_KEY + "=")
				&& resultMessage.contains(MESSAGE_KEY + "=")) {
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
			MatchStateModel result = null;
			if (isSuccess) {
				result = resolveResultToObject();
			}
			// isSuccess is read after parsing, so a parse failure arrives as false with a null
			// model.
			mCallback.onQueryMatchingStateResult(isSuccess, result);
		}
	}

	/**
	 * 回调接口
	 */
	public interface QueryMatchingStateInterface {
		public void onQueryMatchingStateResult(boolean isSuccess,
				MatchStateModel result);
	}
}
