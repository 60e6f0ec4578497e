/*
 * Fetches a user's breach count from the city service and hands it to a callback. execute sends
 * userid to the getbreachcount endpoint. When the base class later calls callBack, a successful,
 * uncancelled response is parsed from key=value lines into an int. Any parse failure is reported
 * to the base handler and becomes a failed result with a count of 0.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;
import java.util.Map;

public class GetBreachCountRequest extends BaseRequest {
	public GetBreachCountRequestInterface mCallback;
	private String userId;
	private static final String BREACH_COUNT_KEY = "breachcount";

	public interface GetBreachCountRequestInterface {
		public void onGetBreachCountRequestResult(boolean isSuccess, int breachCount);
	}

	public GetBreachCountRequest(GetBreachCountRequestInterface breachCallback, String userId) {
		mCallback = breachCallback;
		this.userId = userId;
	}

	@Override
	public void execute() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId);
		sendRequest(cityHost, cityPort, cityApi + "/passengerdata/getbreachcount", params);
	}

	/**
	 * 解析违约次数
	 * 
	 * @return
	 */
	private int resolveResultToObject() {
		int breachCount = 0;
		try {
			if (!checkDataIntegrity()) {
				throw new Exception("接口返回数据不完整");
			}
			// For example, the body "breachcount=3" yields 3, and if the key repeats, the last
			// line wins. A line "breachcount=" with no value throws on keyvalue[1] and ends in the
			// failure branch.
			String[] items = resultMessage.split("\n");
			for (String item : items) {
				String[] keyvalue = item.split("=");
				if (BREACH_COUNT_KEY.equals(keyvalue[0])) {
					breachCount = Integer.valueOf(keyvalue[1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// SERVICE_EXCEPTION_WHAT carries this request and serverExceptionMsg to the base handler. Clearing
			// isSuccess makes the callback report failure with a count of 0.
			Message msg = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
			serverExceptionMsg = "接口返回数据验证失败";
			msg.obj = this;
			msg.sendToTarget();
			isSuccess = false;
			breachCount = 0;
		}

		return breachCount;
	}

	/**
	 * 检验接口返回数据的完整性
	 * 
	 * @return
	 */
	private boolean checkDataIntegrity() {
		if (resultMessage.contains(BREACH_COUNT_KEY + "=")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void callBack() {
		// 判断是否已取消本次操作
		if (!isStop) {
			// A failed request skips parsing and reports 0, and a cancelled one (isStop) gets no
			// callback at all.
			int breachCount = 0;
			if (isSuccess) {
				breachCount = resolveResultToObject();
			}
			mCallback.onGetBreachCountRequestResult(isSuccess, breachCount);
		}
	}
}
