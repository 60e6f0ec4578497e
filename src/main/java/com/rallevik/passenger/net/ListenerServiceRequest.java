/*
 * Polls the server for passenger events by sending the current position, and gets back a state
 * code, a user id and a message image. setMyLocation overwrites the stored longitude, latitude and
 * direction, so the next execute reports the new position. Each execute also adds the current time
 * and the application's city code. callBack parses resultMessage into a map only when the request
 * is not stopped and isSuccess is set, then hands it to mCallback. A parse failure is reported
 * through mHandler and arrives as (false, null).
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.baidu.location.BDLocation;
import com.novoda.imageloader.core.util.DirectLoader;
import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

/**
 * 监听服务类
 *
 */
public class ListenerServiceRequest extends BaseRequest{
	public static final String USER_ID_KEY = "userid";
	public static final String STATE_KEY = "state";
	public static final String MSGIMAGE_KEY = "msgimage";
	
	// 无事件
	public static final int NOT_EVENT_STATE = 0;
	// 更新违章数
	public static final int UPDATE_VIOLATE_COUNT_STATE = 1;
	// 无拼单司机
	public static final int NO_CARPOOL_STATE = 10;
	// 司机赞约
	public static final int DRIVER_AGREE_STATE = 11;
	// 应答超时
	public static final int DRIVER_TIME_OUT_STATE = 12;
	// 司机到达
	public static final int DRIVER_ARRIVE_STATE = 13;
	// 司机投诉
	public static final int DRIVER_COMPLAINT_STATE = 14;
	// 司机拒绝
	public static final int DRIVER_REJECTION_STATE = 15;
	// 司机启动计价器
	public static final int DRIVER_START_METER_STATE = 16;
	// 司机计价器信息
	public static final int DRIVER_METER_INFO_STATE = 17;
	// 收到优惠券
	public static final int RECEIVE_FAVORABLE_STATE = 18;
	// 司机收客
	public static final int DRIVER_CHARGE_STATE = 19;
	
	
	private String mUserId;
	private String mLng;
	private String mLat;
	private String mDirect;
	private String mDpi;
	public ListenerServiceRequestInterface mCallback;
	
	public ListenerServiceRequest(ListenerServiceRequestInterface callback, String userId, String lng, 
			String lat, String direct, String dpi){
		mCallback = callback;
		mUserId = userId;
		mLng = lng;
		mLat = lat;
		mDirect = direct;
		mDpi = dpi;
	}
	
	/**
	 * 给定新的位置
	 * @param location 当前位置
	 */
	public void setMyLocation(BDLocation location){
		mLng = String.valueOf(location.getLongitude());
		mLat = String.valueOf(location.getLatitude());
		mDirect = String.valueOf(location.getDerect());
	}
	
	@Override
	public void execute(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(USER_ID_KEY, mUserId);
		params.put("isdriver", "0");
		params.put("lng", mLng);
		params.put("lat", mLat);
		params.put("isbaidu", "1");
		params.put("direct", mDirect);
		params.put("dpi", mDpi);
		// A fresh timestamp on each call, so repeated polls from one instance never send the same
		// params.
		params.put("datetime", String.valueOf(System.currentTimeMillis()));
		params.put("citycode", application.getCityModel().getCityCode());
		sendRequest(super.cityHost, super.cityPort, 
				super.cityApi + "/l", params);
	}
	
	/**
	 * 解析结果数据
	 */
	private HashMap<String, Object> resolveResultToObject(){
		HashMap<String, Object> result = null;
		try{
			if(!checkDataIntegrity()){
				throw new Exception("接口返回数据不完整");
			}
			result = new HashMap<String, Object>();
			String results[] = resultMessage.split("\n");
			String tuple[] = null;
			for(String temp : results){
				tuple = temp.split("=");
				// The URL is taken as everything after "msgimage=", so an "=" inside it is kept
				// whole.
				if(tuple.length > 1 && MSGIMAGE_KEY.equals(tuple[0])){
					// The map holds what download returns, not the URL, and the download happens
					// during parsing, inside callBack.
					result.put(tuple[0], new DirectLoader().download(temp.substring(tuple[0].length() + 1)));
				} else if(tuple.length > 1 && USER_ID_KEY.equals(tuple[0])){
					result.put(tuple[0], tuple[1]);
				}else if(STATE_KEY.equals(tuple[0])){
					result.put(tuple[0], tuple[1]);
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
		// All three keys must appear; a body missing any one is treated as incomplete and fails.
		if(resultMessage.contains(STATE_KEY + "=") && resultMessage.contains(USER_ID_KEY + "=") && 
				resultMessage.contains(MSGIMAGE_KEY + "=")){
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
			HashMap<String, Object> params = null;
			if(isSuccess){
				params = resolveResultToObject();
			}
			mCallback.onListenerServiceResult(isSuccess, params);
		}
	}
	
	/**
	 * 回调接口 
	 *
	 */
	public interface ListenerServiceRequestInterface{
		public void onListenerServiceResult(boolean isSuccess, HashMap<String, Object> params);
	}
}
