/*
 * Requests a user id for a given market and plateform value, then reads the userid line of the
 * reply and passes it to mCallback. Unlike the other requests, it sends to a fixed host and port
 * rather than the city host, port and API prefix. A missing userid= or a parse exception posts a
 * service exception message to mHandler, clears isSuccess and gives the callback false and null.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

public class GetUserIdRequest extends BaseRequest{
	/**
	 * 回调接口
	 *
	 *
	 */
	public interface GetUserIdRequestInterface{
		void onGetUserIdResult(boolean isSuccess,String userId);
	}

	public GetUserIdRequestInterface mCallback;
	private String market;
	private String plateform;

	private static final String ID_KEY = "userid";

	public GetUserIdRequest(GetUserIdRequestInterface callback,String market,String plateform){
		mCallback = callback;
		this.market = market;
		this.plateform = plateform;
	}

	@Override
	public void execute() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("market", market);
		map.put("plateform",plateform);
		// Host, port and path are literal here, so changing the city settings does not move this
		// request.
		sendRequest("passenger-service.example", 25599, "/api/passengerperson/getuserid", map);
	}

	private String resolveResultToObject(){
		String result = null;
		try {
			if(!checkDataIntegrity()){
				throw new Exception("接口返回数据不完整");
			}
			String[] keyvalue;
			String[] datalist = resultMessage.split("\n"); // 根元素分界符
			for (int i = 0; i < datalist.length; i++) {
				keyvalue = datalist[i].split("="); // 关系分界符
				// The last userid line wins. A bare "userid=" throws at keyvalue[1] and fails the
				// request.
				if (ID_KEY.equals(keyvalue[0])) {
					result = keyvalue[1];
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			// 4: 服务器异常消息
			Message msg = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
			serverExceptionMsg = "接口返回数据验证失败";
			msg.obj = this;
			msg.sendToTarget();
			isSuccess = false;
			result = null;
		}
		return result;
	}

	private boolean checkDataIntegrity(){
		if (resultMessage.contains(ID_KEY + "=")){
			return true;
		}else {
			return false;
		}
	}

	@Override
	protected void callBack() {
		if (isStop){
			return;
		}
		String result = null;
		if (isSuccess){
			result = resolveResultToObject();
		}
		// isSuccess is read after parsing, so a failed parse is reported as false.
		mCallback.onGetUserIdResult(isSuccess,result);
	}
}
