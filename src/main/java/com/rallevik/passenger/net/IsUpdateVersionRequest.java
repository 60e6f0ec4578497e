/*
 * Asks the server whether a newer app version exists and returns the isupdate flag and androidurl
 * as a string map. execute sends userid, verno and a fixed platform value. callBack then parses
 * the inherited resultMessage, but only when the request is not stopped and isSuccess is set, and
 * passes the result to mCallback. A parse failure is reported through mHandler and clears
 * isSuccess, so the callback then gets false with a null map.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

/**
 * 判断是否有新版本
 *
 */
public class IsUpdateVersionRequest extends BaseRequest{
	public static final String IS_UPDATE_KEY = "isupdate";
	public static final String ANDROID_URL_KEY = "androidurl";
	private String mUserId;
	private String mVerno;
	public IsUpdateVersionRequestInterface mCallback;
	
	public IsUpdateVersionRequest(IsUpdateVersionRequestInterface callback, String userId, String verno){
		mCallback = callback;
		mUserId = userId;
		mVerno = verno;
	}
	
	@Override
	public void execute(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("verno", mVerno);
		params.put("platform", "android");
		// Unlike the other requests here, host and port are literals, not the inherited cityHost
		// and cityPort.
		sendRequest("api.example", 25599, "/api/passengerdata/isupdate", params);
	}
	
	/**
	 * 解析结果数据
	 */
	private HashMap<String, String> resolveResultToObject(){
		HashMap<String, String> result = null;
		try{
			if(!checkDataIntegrity()){
				throw new Exception("接口返回数据不完整");
			}
			result = new HashMap<String, String>();
			String results[] = resultMessage.split("\n");
			String tuple[] = null;
			for(String temp : results){
				// split("=") cuts a value at its own "=", so androidurl is taken whole from the
				// line: "androidurl=a?b=c" stores "a?b=c".
				tuple = temp.split("=");
				if(IS_UPDATE_KEY.equals(tuple[0])){
					// An empty value ("isupdate=") splits to one element, so tuple[1] throws and
					// the catch turns the whole response into a failure.
					result.put(tuple[0], tuple[1]);
				}else if(ANDROID_URL_KEY.equals(tuple[0]) && tuple.length > 1){
					result.put(tuple[0], temp.substring(temp.indexOf("=") + 1));
				}
			}
		}catch(Exception e){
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
	private boolean checkDataIntegrity(){
		boolean result = true;
		// Only checks that both "key=" substrings occur somewhere in the body, not that they start
		// a line, so a body that passes can still yield a map missing a key.
		if(resultMessage.contains(IS_UPDATE_KEY + "=") && resultMessage.contains(ANDROID_URL_KEY + "=")){
			result = true;
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * 回调
	 */
	@Override
	protected void callBack(){
		if(!isStop){
			HashMap<String, String> result = null;
			if(isSuccess){
				result = resolveResultToObject();
			}
			// isSuccess is read again here, after resolveResultToObject may have cleared it, so a
			// parse failure reaches the callback as (false, null).
			mCallback.onIsUpdateVersionRequestResult(isSuccess, result);
		}
	}
	
	/**
	 * 回调接口 
	 *
	 */
	public interface IsUpdateVersionRequestInterface{
		public void onIsUpdateVersionRequestResult(boolean isSuccess, HashMap<String, String> result);
	}
}
