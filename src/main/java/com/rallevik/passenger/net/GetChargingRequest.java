/*
 * Fetches the live charging state of an order and delivers it as a ChargingModel, covering running
 * price, waiting time, mileage, speed, timing, boarding time, total, state, rate, payment, saving
 * and the boarding and alighting points. execute sends userid and orderid to the getcharging
 * endpoint, and callBack parses the key=value body only for a successful, uncancelled request. The
 * body must contain all thirteen keys before parsing starts. Any exception during the check or the
 * parse reports SERVICE_EXCEPTION_WHAT to the base handler and turns the result into a failure
 * with a null model.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.model.ChargingModel;
import com.rallevik.passenger.net.service.BaseRequest;
import com.rallevik.passenger.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取订单实时计费信息
 * 
 * 
 */
public class GetChargingRequest extends BaseRequest {

	/** 回调接口 */
	public GetChargingRequestInterface mCallback;

	/** 用户id */
	private String mUserId;

	/** 订单id */
	private String mOrderId;

	// //// Response keys
	/** 实时金额 */
	private static final String PRICE_KEY = "price";

	/** 等待时间 */
	private static final String WAIT_TIME_KEY = "waittime";

	/** 行驶距离 */
	private static final String MILEAGE_KEY = "mileage";

	/** 行驶速度 */
	private static final String SPEED_KEY = "speed";

	/** 计时时长 */
	private static final String TIME_CON_KEY = "timecon";

	/** 上车时间 */
	private static final String GET_ON_TIME_KEY = "getontime";

	/** 总费用 */
	private static final String TOTAL_KEY = "total";

	/** 状态控制 */
	private static final String STATE_KEY = "state";

	/** 计费折扣 */
	private static final String RATE_KEY = "rate";

	/** 支付状态 */
	private static final String PAYMENT_KEY = "payment";

	/** 节省金额 */
	private static final String SAVING_KEY = "saving";

	/** 上车点 */
	private static final String GETON_KEY = "geton";

	/** 下车点 */
	private static final String GETOFF_KEY = "getoff";

	public interface GetChargingRequestInterface {
		public void onGetChargingRequestResult(boolean isSuccess, ChargingModel chargingModel);
	}

	/**
	 * The order id parameter shadows the field, which is why the assignment uses this.mOrderId.
	 */
	public GetChargingRequest(GetChargingRequestInterface callback, String userid, String mOrderId) {
		mCallback = callback;
		mUserId = userid;
		this.mOrderId = mOrderId;
	}

	@Override
	public void execute() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("orderid", mOrderId);
		sendRequest(cityHost, cityPort, cityApi + "/passengeroperation/getcharging", params);
	}

	/**
	 * 解析实时计费信息
	 * 
	 * @return
	 */
	public ChargingModel resolveResultToObject() {
		ChargingModel chargingModel = null;
		try {
			if (!checkDataIntegrity()) {
				throw new Exception("接口返回数据不完整");
			}
			chargingModel = new ChargingModel();
			String[] items = resultMessage.split("\n");
			for (String str : items) {
				// Values run only to the next "=", so "geton=A=B" keeps "A". Numeric keys with an
				// empty value throw on keyvalue[1], while geton and getoff below accept an empty
				// value.
				String[] keyvalue = str.split("=");
				if (PRICE_KEY.equals(keyvalue[0])) {
					chargingModel.setPrice(Double.valueOf(keyvalue[1]));
				} else if (WAIT_TIME_KEY.equals(keyvalue[0])) {
					chargingModel.setWaitTime(Double.valueOf(keyvalue[1]));
				} else if (MILEAGE_KEY.equals(keyvalue[0])) {
					chargingModel.setMileage(Double.valueOf(keyvalue[1]));
				} else if (SPEED_KEY.equals(keyvalue[0])) {
					chargingModel.setSpeed(Double.valueOf(keyvalue[1]));
				} else if (TIME_CON_KEY.equals(keyvalue[0])) {
					chargingModel.setTimeCon(Double.valueOf(keyvalue[1]));
				} else if (GET_ON_TIME_KEY.equals(keyvalue[0])) {
					// Util.stringToDate converts the boarding time string, and the format it
					// expects is set there.
					chargingModel.setGetonTime(Util.stringToDate(keyvalue[1]));
				} else if (TOTAL_KEY.equals(keyvalue[0])) {
					chargingModel.setTotal(Double.valueOf(keyvalue[1]));
				} else if (STATE_KEY.equals(keyvalue[0])) {
					// State and payment stay as raw strings for the caller to interpret.
					chargingModel.setState(keyvalue[1]);
				} else if (RATE_KEY.equals(keyvalue[0])) {
					chargingModel.setRate(Double.valueOf(keyvalue[1]));
				} else if (PAYMENT_KEY.equals(keyvalue[0])) {
					chargingModel.setPayment(keyvalue[1]);
				} else if (SAVING_KEY.equals(keyvalue[0])) {
					chargingModel.setSaving(Double.valueOf(keyvalue[1]));
				} else if (GETON_KEY.equals(keyvalue[0])) {
					// An empty boarding point such as "geton=" splits to one element and is stored
					// as an empty string instead of failing the parse.
					if(keyvalue.length > 1){
						chargingModel.setGeton(keyvalue[1]);
					}else {
						chargingModel.setGeton("");
					}
				} else if (GETOFF_KEY.equals(keyvalue[0])) {
					if(keyvalue.length > 1){
						chargingModel.setGetoff(keyvalue[1]);
					}else {
						chargingModel.setGetoff("");
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

			// SERVICE_EXCEPTION_WHAT hands this request and serverExceptionMsg to the base handler. Clearing
			// isSuccess makes the callback report failure with a null model.
			Message msg = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
			serverExceptionMsg = "接口返回数据验证失败";
			msg.obj = this;
			msg.sendToTarget();
			isSuccess = false;
			chargingModel = null;
		}
		return chargingModel;

	}

	/**
	 * 检验接口返回数据的完整性
	 * 
	 * @return
	 */
	private boolean checkDataIntegrity() {
		// A missing key throws before the model is created, so partial results never reach the
		// listener.
		if (resultMessage.contains(PRICE_KEY + "=") && resultMessage.contains(WAIT_TIME_KEY + "=")
				&& resultMessage.contains(MILEAGE_KEY + "=") && resultMessage.contains(SPEED_KEY + "=")
				&& resultMessage.contains(TIME_CON_KEY + "=") && resultMessage.contains(GET_ON_TIME_KEY + "=")
				&& resultMessage.contains(TOTAL_KEY + "=") && resultMessage.contains(STATE_KEY + "=")
				&& resultMessage.contains(RATE_KEY + "=") && resultMessage.contains(PAYMENT_KEY + "=")
				&& resultMessage.contains(SAVING_KEY + "=") && resultMessage.contains(GETON_KEY + "=")
				&& resultMessage.contains(GETOFF_KEY + "=")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void callBack() {
		// 判断是否已取消本次操作
		if (!isStop) {
			// A failed request skips parsing, so the listener sees isSuccess false with a null
			// model.
			ChargingModel chargingModel = null;
			if (isSuccess) {
				chargingModel = resolveResultToObject();
			}
			mCallback.onGetChargingRequestResult(isSuccess, chargingModel);
		}
	}

}
