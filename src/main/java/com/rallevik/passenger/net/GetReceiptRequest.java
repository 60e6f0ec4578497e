/*
 * Fetches the single receipts of one user for a given day and returns them as a list of
 * AccountTreeElement entries. execute posts userid, year, month and day to the getreceipt
 * endpoint. callBack parses resultMessage with resolveResultToObject, which checks each
 * newline-separated record for receiptid, receiptname and amount before reading its
 * carriage-return-separated fields. On a parse failure a service exception message goes to
 * mHandler and isSuccess is cleared.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.model.AccountTreeElement;
import com.rallevik.passenger.net.service.BaseRequest;
import com.rallevik.passenger.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 获取能消费的票据信息
 * 
 * 
 */
public class GetReceiptRequest extends BaseRequest {
	/**
	 * 回调接口
	 * 
	 * 
	 */
	public interface GetReceiptRequestInterface {
		void onGetReceiptResult(boolean isSuccess, ArrayList<AccountTreeElement> accountTree);
	}

	public GetReceiptRequestInterface mCallback;

	private String mUserId;

	private String year;
	private String month;
	private String day;

	private static final String RECEIPT_ID_KEY = "receiptid";
	private static final String RECEIPT_NAME = "receiptname";
	private static final String AMOUNT_KEY = "amount";


	/**
	 * Kept as a field, unlike the other requests. When isSuccess is false on arrival, callBack
	 * passes this list as it stands, empty on the first call, instead of null.
	 */
	private ArrayList<AccountTreeElement> mAccountTree = new ArrayList<AccountTreeElement>();

	public GetReceiptRequest(GetReceiptRequestInterface callback, String userId, String year, String month, String day) {
		mCallback = callback;
		mUserId = userId;
		this.year = year;
		this.month = month;
		this.day = day;
	}

	@Override
	public void execute() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", mUserId);
		map.put("year", year);
		map.put("month", month);
		map.put("day", day);
		sendRequest(cityHost, cityPort, cityApi + "/passengerreceipt/getreceipt", map);
	}

	/**
	 * l将返回的string转换为对象
	 */
	private ArrayList<AccountTreeElement> resolveResultToObject() {
		ArrayList<AccountTreeElement> temp = null;
		try {
			if (resultMessage != null) {
				temp = new ArrayList<AccountTreeElement>();
				String[] datalist = resultMessage.split("\n"); // 根元素分界符
				String[] keyvalue;
				String[] fields;

				for (int i = 0; i < datalist.length; i++) {
					
					if (!checkDataIntegrity(datalist[i])){
						throw new Exception("接口返回数据不完整");
					}
					
					// Each element carries the requested year, month and day, the record index as
					// its id and 2 as the second argument.
					AccountTreeElement element = new AccountTreeElement(String.valueOf(i),2, false,year,month,day,0.0,null,null);
					fields = datalist[i].split("\r"); //  子元素分界符
					for (int k = 0; k < fields.length; k++) {
						keyvalue = fields[k].split("="); //  关系分界符

						if (RECEIPT_ID_KEY.equals(keyvalue[0])) {
							element.setReceiptId(keyvalue[1]);
						} else if (RECEIPT_NAME.equals(keyvalue[0])) {
							// receiptname is read as a date through Util.stringToDate and stored
							// as the receipt date.
							element.setReceiptData(Util.stringToDate(keyvalue[1]));
						} else if (AMOUNT_KEY.equals(keyvalue[0])) {
							element.setMoney(Double.valueOf(keyvalue[1]));
						} 
					}
					temp.add(element);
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
			temp = null;
		}

		return temp;
	}

	private boolean checkDataIntegrity(String str){
		if (str.contains(RECEIPT_ID_KEY+"=") &&
			str.contains(RECEIPT_NAME+"=") &&
			str.contains(AMOUNT_KEY+"=") ){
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

		if (isSuccess) {
			// A failed parse replaces the field with null and clears isSuccess before the callback
			// reads either.
			mAccountTree = resolveResultToObject();
		}
		mCallback.onGetReceiptResult(isSuccess, mAccountTree);
	}

}
