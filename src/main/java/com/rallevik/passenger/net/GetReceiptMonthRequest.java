/*
 * Fetches, for one user, the months that have receipts along with their totals, as a list of
 * AccountTreeElement entries. execute posts only userid to the getreceiptmonth endpoint. callBack
 * parses resultMessage through resolveResultToObject, which requires year, month and amount in
 * each record, and passes the list to mCallback. A parse failure posts a service exception message
 * to mHandler, clears isSuccess and yields a null list.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.model.AccountTreeElement;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 获取能消费的票据信息
 * 
 * 
 */
public class GetReceiptMonthRequest extends BaseRequest {
	/**
	 * 回调接口
	 * 
	 * 
	 */
	public interface GetReceiptMonthRequestInterface {
		void onGetReceiptMonthResult(boolean isSuccess, ArrayList<AccountTreeElement> accountTree);
	}

	public GetReceiptMonthRequestInterface mCallback;

	private String mUserId;

	private static final String YEAR_KEY = "year";
	private static final String MONTH_KEY = "month";
	private static final String AMOUNT_KEY = "amount";

	public GetReceiptMonthRequest(GetReceiptMonthRequestInterface callback, String userId) {
		mCallback = callback;
		mUserId = userId;

	}

	@Override
	public void execute() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", mUserId);
		sendRequest(cityHost, cityPort, cityApi + "/passengerreceipt/getreceiptmonth", map);
	}

	/**
	 * l将返回的string转换为对象
	 */
	private ArrayList<AccountTreeElement> resolveResultToObject() {
		// Starts empty rather than null, so a null resultMessage reaches the callback as success
		// with an empty list, unlike the day request.
		ArrayList<AccountTreeElement> mAccountTree = new ArrayList<AccountTreeElement>();
		if (resultMessage != null) {
			try {
				// An empty but non-null response still splits into one empty record, which fails
				// the check and throws.
				String[] datalist = resultMessage.split("\n"); // 根元素分界符
				String[] keyvalue;
				String[] fields;

				for (int i = 0; i < datalist.length; i++) {
					if (!checkDataIntegrity(datalist[i])) {
						throw new Exception("接口返回数据不完整");
					}
					// The index is the id and the second argument is 0. Year and month stay null
					// until the record's own fields fill them.
					AccountTreeElement element = new AccountTreeElement(String.valueOf(i), 0, false, null, null, null, 0.0,
							null, null);
					fields = datalist[i].split("\r"); // 子元素分界符
					for (int k = 0; k < fields.length; k++) {
						// A record looks like "month=3\ramount=12.0". A key with no value throws
						// at keyvalue[1].
						keyvalue = fields[k].split("="); // 关系分界符
						if (YEAR_KEY.equals(keyvalue[0])) {
							element.setYear(keyvalue[1]);
						} else if (MONTH_KEY.equals(keyvalue[0])) {
							element.setMonth(keyvalue[1]);
						} else if (AMOUNT_KEY.equals(keyvalue[0])) {
							element.setMoney(Double.valueOf(keyvalue[1]));
						}
					}

					mAccountTree.add(element);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// 4: 服务器异常消息
				Message msg = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
				serverExceptionMsg = "接口返回数据验证失败";
				msg.obj = this;
				msg.sendToTarget();
				isSuccess = false;
				mAccountTree = null;
			}
		}
		return mAccountTree;
	}

	private boolean checkDataIntegrity(String str) {
		if (str.contains(YEAR_KEY + "=") && str.contains(MONTH_KEY + "=") && str.contains(AMOUNT_KEY + "=")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void callBack() {
		if (isStop) {
			return;
		}
		ArrayList<AccountTreeElement> mAccountTree = null;
		if (isSuccess) {
			mAccountTree = resolveResultToObject();
		}
		// isSuccess is read after parsing, so a failed parse arrives as false with a null list.
		mCallback.onGetReceiptMonthResult(isSuccess, mAccountTree);
	}

}
