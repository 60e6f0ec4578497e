/*
 * Fetches the details of one receipt and builds a ReceiptDetailModel from the reply. execute posts
 * userid and receiptid to the getreceiptdetail endpoint. When isSuccess is set, callBack runs
 * resolveResultToObject, which first needs checkDataIntegrity to find all fourteen keys and then
 * reads one key=value pair per line. Any exception during parsing posts a service exception
 * message to mHandler, clears isSuccess and discards the model, so the callback receives false and
 * null.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.model.ReceiptDetailModel;
import com.rallevik.passenger.net.service.BaseRequest;
import com.rallevik.passenger.util.Util;

import java.util.HashMap;

/**
 * 获取票据详情
 * 
 * 
 */
public class GetReceiptDetailRequest extends BaseRequest {
	/**
	 * 回调接口
	 * 
	 * 
	 */
	public interface GetReceiptDetailRequestInterface {
		void onGetReceiptDetailResult(boolean isSuccess, ReceiptDetailModel detailModel);
	}

	public GetReceiptDetailRequestInterface mCallback;

	private String mUserId;
	private String receiptid;

	/**
	 * These are the keys of the reply lines, and checkDataIntegrity requires every one of them, so
	 * a reply missing any key fails the whole parse.
	 */
	private static final String GET_ON_KEY = "geton";
	private static final String GET_OFF_KEY = "getoff";
	private static final String PRICE_KEY = "price";
	private static final String WAIT_TIME_KEY = "waittime";
	private static final String MILAGE_KEY = "milage";
	private static final String SPEED_KEY = "speed";// 速度
	private static final String COMSUM_TIME_KEY = "timeconsuming";
	private static final String BILL_TIME_KEY = "billtime";
	private static final String AMOUNT_KEY = "amount";
	private static final String MSG_KEY = "msg";
	private static final String PAY_MENT_KEY = "payment";
	private static final String NMEMO_KEY = "memo";
	private static final String RATE_KEY = "rate";
	private static final String SAVING_KEY = "saving";

	public GetReceiptDetailRequest(GetReceiptDetailRequestInterface callback, String userId, String receiptid) {
		mCallback = callback;
		mUserId = userId;
		this.receiptid = receiptid;
	}

	@Override
	public void execute() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", mUserId);
		map.put("receiptid", receiptid);
		sendRequest(cityHost, cityPort, cityApi + "/passengerreceipt/getreceiptdetail", map);
	}

	/**
	 * l将返回的string转换为对象
	 */
	private ReceiptDetailModel resolveResultToObject() {
		ReceiptDetailModel receiptDetailModel = null;
		try {
			// A null resultMessage makes contains throw inside the try, so it is handled like any
			// other failure and does not escape callBack.
			if (!checkDataIntegrity()){
				throw new Exception("接口返回数据不完整");
			}
			receiptDetailModel = new ReceiptDetailModel();

			String[] keyvalue;
			// Unlike the list requests, this reply holds one field per line with no
			// carriage-return level, for example price=23.5 on its own line. Lines with unknown
			// keys are skipped.
			String[] datalist = resultMessage.split("\n"); // 根元素分界符

			for (int i = 0; i < datalist.length; i++) {

				keyvalue = datalist[i].split("="); // 关系分界符

				// geton and getoff accept an empty value: geton= splits into one part and is
				// stored as an empty string.
				if (GET_ON_KEY.equals(keyvalue[0])) {
					if(keyvalue.length > 1){
						receiptDetailModel.setGeton(keyvalue[1]);
					}else{
						receiptDetailModel.setGeton("");
					}
					
				} else if (GET_OFF_KEY.equals(keyvalue[0])) {
					if(keyvalue.length > 1){
						receiptDetailModel.setGetoff(keyvalue[1]);
					}else{
						receiptDetailModel.setGetoff("");
					}
				} else if (PRICE_KEY.equals(keyvalue[0])) {
					// Numeric fields and msg need a value. An empty or non-numeric one throws, at
					// keyvalue[1] or in Double.valueOf, and the whole model is discarded.
					receiptDetailModel.setPrice(Double.valueOf(keyvalue[1]));
				} else if (WAIT_TIME_KEY.equals(keyvalue[0])) {
					receiptDetailModel.setWaitTime(Double.valueOf(keyvalue[1]));
				} else if (MILAGE_KEY.equals(keyvalue[0])) {
					receiptDetailModel.setMileage(Double.valueOf(keyvalue[1]));
				} else if (SPEED_KEY.equals(keyvalue[0])) {
					receiptDetailModel.setSpeed(Double.valueOf(keyvalue[1]));
				} else if (COMSUM_TIME_KEY.equals(keyvalue[0])) {
					receiptDetailModel.setTimeCon(Double.valueOf(keyvalue[1]));
				} else if (BILL_TIME_KEY.equals(keyvalue[0])) {
					// billtime is turned into a date by Util.stringToDate.
					receiptDetailModel.setBillTime(Util.stringToDate(keyvalue[1]));
				} else if (AMOUNT_KEY.equals(keyvalue[0])) {
					receiptDetailModel.setAmount(Double.valueOf(keyvalue[1]));
				} else if (MSG_KEY.equals(keyvalue[0])) {
					receiptDetailModel.setMsg(keyvalue[1]);
				} else if (PAY_MENT_KEY.equals(keyvalue[0]) && keyvalue.length>1) {
					if(keyvalue.length > 1){
						receiptDetailModel.setPayment(keyvalue[1]);
					}else{
						receiptDetailModel.setPayment("");
					}
				} else if (NMEMO_KEY.equals(keyvalue[0]) && keyvalue.length>1) {
					if(keyvalue.length > 1){
						receiptDetailModel.setMemo(keyvalue[1]);
					}else{
						receiptDetailModel.setMemo("");
					}
				}  
				else if (RATE_KEY.equals(keyvalue[0])) {
					receiptDetailModel.setRate(Double.valueOf(keyvalue[1]));
				}
				else if (SAVING_KEY.equals(keyvalue[0])){
					receiptDetailModel.setSaving(Double.valueOf(keyvalue[1]));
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
			receiptDetailModel = null;
		}

		return receiptDetailModel;
	}
	
	/**
	 * Only checks that each key followed by = occurs somewhere in the reply, so values may still
	 * be empty or malformed and are caught later, during parsing.
	 */
	private boolean checkDataIntegrity(){
		if (resultMessage.contains(GET_ON_KEY+"=") &&
			resultMessage.contains(GET_OFF_KEY+"=") &&
			resultMessage.contains(PRICE_KEY+"=") &&
			resultMessage.contains(WAIT_TIME_KEY+"=") &&
			resultMessage.contains(MILAGE_KEY+"=") &&
			resultMessage.contains(SPEED_KEY+"=") &&
			resultMessage.contains(COMSUM_TIME_KEY+"=") &&
			resultMessage.contains(BILL_TIME_KEY+"=") &&
			resultMessage.contains(AMOUNT_KEY+"=") &&
			resultMessage.contains(MSG_KEY+"=") &&
			resultMessage.contains(PAY_MENT_KEY+"=") &&
			resultMessage.contains(NMEMO_KEY+"=") &&
			resultMessage.contains(RATE_KEY+"=") &&
			resultMessage.contains(SAVING_KEY+"=")){
			return true;
		}else{
			return false;
		}

	}

	@Override
	protected void callBack() {
		if (isStop) {
			return;
		}
		ReceiptDetailModel temp = null;
		if (isSuccess) {
			temp = resolveResultToObject();
		}
		// isSuccess is read after parsing, so a failed parse is reported as false.
		mCallback.onGetReceiptDetailResult(isSuccess, temp);
	}

}
