/*
 * Process-wide state for the passenger app. On startup it gives BaseRequest this application and
 * its handler, starts a location client that reports every five seconds, and registers an
 * orientation sensor listener. Each location fix is stamped with the latest sensor heading,
 * stored, and passed to the single registered LocationChangeCallBack. It also keeps the user,
 * order fields, breach count, city model and current activity. When a request reports failure
 * while no screen is paused, it shows a ServerExceptionDialog on that activity, and destroyService
 * undoes the startup steps.
 */
package com.rallevik.passenger;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.rallevik.passenger.model.CityModel;
import com.rallevik.passenger.model.TargetLocationModel;
import com.rallevik.passenger.model.UserModel;
import com.rallevik.passenger.net.service.BaseRequest;
import com.rallevik.passenger.net.service.NetWorkRequestService;
import com.rallevik.passenger.util.MyLog;
import com.rallevik.passenger.widget.ServerExceptionDialog;

public class PassengerApplication extends Application {

	private static final String TAG = "PassengerApplication";

	/**
	 * Latest orientation reading; only values[0], the azimuth, is copied into each location fix.
	 */
	private SensorEvent sensorEvent;
	private LocationClient mLocationClient = null;
	/**
	 * Last fix from the location client; it stays null until the first callback and is read
	 * through getCurrentLocation.
	 */
	private BDLocation myLocation = null;
	private String dpi;
	//登录用户
	private UserModel user;
	private String userId;
	private String orderId;
	private String locationId;
	private TargetLocationModel targetLocation;
	
	//违约次数
	private int breachCount;
	
	private Activity currentActivity;
	
	/**
	 * Message codes for handler; only REQUEST_FIAL_WHAT and SERVICE_EXCEPTION_WHAT lead to the
	 * error dialog.
	 */
	public static final int NOT_NETWORK_WHAT = 0;
	public static final int REQUEST_FIAL_WHAT = 1;
	public static final int NETWORK_EXCEPTION_WHAT = 3;
	public static final int SERVICE_EXCEPTION_WHAT = 4;
	
	//意外吊热线对话框状态
	private boolean isHotTvPaused = false;
	//当前Activity是否处于onPause状态
	private boolean isPaused = false;
	
	//城市的的模型
	private CityModel cityModel;

	@Override
	public void onCreate() {
		super.onCreate();
		// The static fields are set before any request can run, so requests have a handler to post
		// failure messages to.
		BaseRequest.application = this;
		BaseRequest.mHandler = handler;
		// 开启定位
		startLocation();
		// 开启传感器
		registerSensorListener();
	}

	/*********************方向传感器与定位监听*********************/
	private SensorEventListener mySensorEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event != null) {
				sensorEvent = event;
			}
		}
	};

	private BDLocationListener myLocationListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				// Before the first sensor reading, the fix keeps the direction the location client
				// gave it.
				if (sensorEvent != null) {
					float derect = sensorEvent.values[0];
					location.setDerect(derect);
				}

				myLocation = location;
				if (locationChangeCallBack != null) {
					locationChangeCallBack.onLocationChange(location);
				}
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {

		}
	};

	/*********************定位变化回调接口定义*********************/
	public interface LocationChangeCallBackInterface {
		void onLocationChange(BDLocation location);
	}

	/**
	 * Holds one callback at a time; registering replaces the previous one and unregistering sets
	 * it to null.
	 */
	private LocationChangeCallBackInterface locationChangeCallBack = null;

	private void startLocation() {
		mLocationClient = new LocationClient(this.getApplicationContext());
		mLocationClient
				.setAK("YOUR_BAIDU_AK");
		mLocationClient.registerLocationListener(myLocationListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// Fixes are in bd09ll coordinates, so every reader of getCurrentLocation gets that frame.
		option.setCoorType("bd09ll");
		// 每5秒发送一次位置信息
		option.setScanSpan(5 * 1000);
		option.disableCache(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
		MyLog.d(TAG, "LocationClient started!");
	}

	private void stopLocation() {
		MyLog.d(TAG, "LocationClient stop!");
		// The client is null only if startLocation never ran.
		if (mLocationClient != null) {
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener(myLocationListener);
		}
	}

	public void registerSensorListener() {
		SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);

		// TYPE_ORIENTATION reports azimuth in values[0], which the location listener reads.
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		sm.registerListener(mySensorEventListener, sensor,
				SensorManager.SENSOR_DELAY_UI);
	}

	public void unRegisterSensorListener() {
		SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);

		sm.unregisterListener(mySensorEventListener);
	}

	/**
	 * 获取当前地理位置
	 */
	public BDLocation getCurrentLocation() {
		return myLocation;
	}

	/**
	 * Reverses the startup steps: location client, sensor listener, and the network request
	 * service.
	 */
	public void destroyService() {
		MyLog.d(TAG, "application is destroied!");
		stopLocation();
		unRegisterSensorListener();
		NetWorkRequestService.destroy();
	}

	public void registLocationChangeCallBack(LocationChangeCallBackInterface call) {
		locationChangeCallBack = call;
	}

	public void unRegistLocationChangeCallBack() {
		locationChangeCallBack = null;
	}

	/**
	 * Clears only the order fields; the user, breach count and city model stay.
	 */
	public void clearCarpoolInfo() {
		orderId = null;
		locationId = null;
		targetLocation = null;
		}

	public String getDpi() {
		return dpi;
	}

	public void setDpi(String dpi) {
		this.dpi = dpi;
	}

	public String getUserId_2() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public UserModel getUser_2() {
		return user;
	}

	public void setUser(UserModel user) {
		this.user = user;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public TargetLocationModel getTargetLocation() {
		return targetLocation;
	}

	public void setTargetLocation(TargetLocationModel targetLocation) {
		this.targetLocation = targetLocation;
	}

	/**
	 * 设置当前Activity
	 */
	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}
	
	/**
	 * True once at least one breach is recorded, for example a count of 1.
	 */
	public boolean isBreach() {
		return breachCount > 0;
	}
	
	public int getBreachCount() {
		return breachCount;
	}

	public void setBreachCount(int breachCount) {
		this.breachCount = breachCount;
	}
	
	
	/**
	 * Created with the application on the main thread, so messages from BaseRequest are handled
	 * there.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Falls through to REQUEST_FIAL_WHAT, since both carry a BaseRequest in obj and show
			// the same dialog.
			case SERVICE_EXCEPTION_WHAT:
				//弹出服务器异常Dialog
			case REQUEST_FIAL_WHAT:
				BaseRequest baseRequest = (BaseRequest) msg.obj;
				alertServerException(baseRequest);
				break;

			default:
				break;
			}
		}
	};
	
	private void alertServerException(BaseRequest baseRequest) {
		// Skipped while the current screen is paused or while ServerExceptionDialog.isCreated is
		// set.
		if (!isPaused && !ServerExceptionDialog.isCreated) {
			// The dialog's context is the activity last passed to setCurrentActivity.
			Dialog dialog = new ServerExceptionDialog(currentActivity, baseRequest);
			dialog.show();
		}
	}

	public boolean isHotTvPaused() {
		return isHotTvPaused;
	}

	public void setHotTvPaused(boolean isHotTvPaused) {
		this.isHotTvPaused = isHotTvPaused;
	}

	public boolean isPaused() {
		return isPaused;
	}

	public void setPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}

	public CityModel getCityModel() {
		return cityModel;
	}

	public void setCityModel(CityModel cityModel) {
		this.cityModel = cityModel;
	}

}
