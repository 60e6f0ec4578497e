/*
 * Fetches the per-day receipt totals of one user for a given year and month and turns them into a
 * list of AccountTreeElement entries. execute posts userid, year and month to the getreceiptday
 * endpoint. callBack then parses resultMessage through resolveResultToObject and passes the
 * outcome to mCallback. When parsing fails, a service exception message goes to mHandler,
 * isSuccess is cleared and the callback receives false with a null list.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.model.AccountTreeElement;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 获取某个月能消费的票据信息
 * 
 * 
 */
public class GetReceiptDayRequest extends BaseRequest {
	/**
	 * 回调接口
	 * 
	 * 
	 */
	public interface GetReceiptDayRequestInterface {
		void onGetReceiptDayResult(boolean isSuccess, ArrayList<AccountTreeElement> accountTree);
	}

	public GetReceiptDayRequestInterface mCallback;

	private String mUserId;

	private String year;
	private String month;

	private static final String DAY_KEY = "day";
	private static final String AMOUNT_KEY = "amount";

	public GetReceiptDayRequest(GetReceiptDayRequestInterface callback, String userId, String year, String month) {
		mCallback = callback;
		mUserId = userId;
		this.year = year;
		this.month = month;
	}

	@Override
	public void execute() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("userid", mUserId);
		map.put("year", year);
		map.put("month", month);
		sendRequest(cityHost, cityPort, cityApi + "/passengerreceipt/getreceiptday", map);
	}

	/**
	 * l将返回的string转换为对象
	 */
	private ArrayList<AccountTreeElement> resolveResultToObject() {
		ArrayList<AccountTreeElement> temp = null;
		try {
			if (resultMessage != null) {
				temp = new ArrayList<AccountTreeElement>();
				// A record such as day=5, then a carriage return, then amount=12.5 becomes one
				// element with day 5 and money 12.5. An empty response splits into one empty
				// record, which fails the check and throws.
				String[] datalist = resultMessage.split("\n"); // 根元素分界符
				String[] keyvalue;
				String[] fields;
				
				for (int i = 0; i < datalist.length; i++) {
					
					if (!checkDataIntegrity(datalist[i])){
						throw new Exception("接口返回数据不完整");
					}
					
					// The record index serves as the id, and year and month come from the request,
					// since the records carry only day and amount.
					AccountTreeElement element = new AccountTreeElement(String.valueOf(i), 1, false,year,month,null,0.0,null,null);
					fields = datalist[i].split("\r"); // 子元素分界符
					for (int k = 0; k < fields.length; k++) {
						keyvalue = fields[k].split("="); // 关系分界符

						if (DAY_KEY.equals(keyvalue[0])) {
							// A bare "day=" splits to one part, so keyvalue[1] throws and the whole
							// parse fails.
							element.setDay(keyvalue[1]);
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
		if (str.contains(DAY_KEY+"=") && str.contains(AMOUNT_KEY+"=") ){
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
		ArrayList<AccountTreeElement> temp = null;
		if (isSuccess) {
			temp = resolveResultToObject();
		}
		// isSuccess is read after parsing, so a parse failure reaches the callback as false. A
		// null resultMessage gives true with a null list.
		mCallback.onGetReceiptDayResult(isSuccess, temp);
	}

}
