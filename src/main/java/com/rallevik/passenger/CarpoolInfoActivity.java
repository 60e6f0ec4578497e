/*
 * Runs the passenger side of one carpool ride: the start request, the wait for a driver,
 * pickup-distance polling, metering and payment. A bound listener service delivers state maps to
 * mHandler, and resolveListenerResult sends each state to its own handler method. Network
 * callbacks also post typed messages, so views and model fields are updated on the thread that
 * created mHandler. Child views read shared state such as orderId, carpoolInfoModel, charge and
 * the two distance strings through getters and three callback interfaces. The expected order is
 * showEnterCarpoolDialog, then startCarpoolRequest and listening, then the info, image and
 * distance requests after the driver agrees, then startCharge before any payment state is acted
 * on.
 */
package com.rallevik.passenger;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.model.CarpoolInfoModel;
import com.rallevik.passenger.model.ChargingModel;
import com.rallevik.passenger.model.LocationImageModel;
import com.rallevik.passenger.model.TargetLocationModel;
import com.rallevik.passenger.net.GetCarpoolInfoRequest;
import com.rallevik.passenger.net.GetChargingRequest;
import com.rallevik.passenger.net.GetDriverToGetonDistanceRequest;
import com.rallevik.passenger.net.GetPassGetOnLocationImageRequest;
import com.rallevik.passenger.net.GetPassToGetonDistanceRequest;
import com.rallevik.passenger.net.ListenerServiceRequest;
import com.rallevik.passenger.net.StartCarpoolRequest;
import com.rallevik.passenger.net.service.NetWorkRequestService;
import com.rallevik.passenger.util.MyLog;
import com.rallevik.passenger.util.Preferences;
import com.rallevik.passenger.widget.CarpooInfoView;
import com.rallevik.passenger.widget.ComplatintlInfoView;
import com.rallevik.passenger.widget.CountdownCarpoolDialog;
import com.rallevik.passenger.widget.DriverBouncingDialog;
import com.rallevik.passenger.widget.DriverComplaintDialog;
import com.rallevik.passenger.widget.DriverRejectionDialog;
import com.rallevik.passenger.widget.EnterCarpoolDialog;
import com.rallevik.passenger.widget.EnterRideDialog;
import com.rallevik.passenger.widget.GuideDialog;
import com.rallevik.passenger.widget.MapInfoView;
import com.rallevik.passenger.widget.MeterInfoView;
import com.rallevik.passenger.widget.PaymentInfoView;

import java.io.IOException;
import java.util.HashMap;

public class CarpoolInfoActivity extends BaseActivity
{
	//是否是计价行程
	private boolean isStartMeter;
	/**
	 * Set by receiveDriverPaymentRequest; while true, each CHARGING_WHAT result pauses the meter
	 * and map views and builds a PaymentInfoView from the new charge.
	 */
	private boolean isPayment;
	/**
	 * True between onPause and onResume; listener-state handlers use it to also post a system
	 * notification, since the screen is not visible.
	 */
	private boolean isOnPause;
	private int breachCount;
	/**
	 * True once distance polling has begun and cleared by deleteDistanceRequest; onResume uses it
	 * to restart the poll tick that onPause removed.
	 */
	private boolean isSendDistanceRequest;
	/**
	 * Gate so a new driver-distance request starts only after the previous one has answered or
	 * been stopped, which keeps at most one in flight.
	 */
	private boolean isDriverDistanceRequestBack;
	private boolean isPassDistanceRequestBack;
	public final static String TAG = "CarpoolInfoActivity";
	/**
	 * Delay in milliseconds between distance polls, so both distances are requested about once a
	 * second.
	 */
	private final static int UPDATE_TIME = 1000;
	//拼车信息实体
	private CarpoolInfoModel carpoolInfoModel;
	//上车点图片
	private LocationImageModel locationImageModel;
	
	//用户的目的地
	private TargetLocationModel targetLocation;
	//当前订单ID
	private String orderId;
	// 拼车信息
	private CarpooInfoView carpoolInfo;
	// 地图视图
	private MapInfoView mapInfo;
	//计费视图
	private MeterInfoView meterInfo;
	//支付提示
	private PaymentInfoView paymentInfo;
	//投诉提示
	private ComplatintlInfoView complatintInfo;
	//用户首选项
	private Preferences myPreferences;
	//对话框
	private Dialog dialog;
	
	/**
	 * Created and initialised in onCreate and destroyed in onDestroy; child views can reach it
	 * through getmBMapMan.
	 */
	private BMapManager mBMapMan;
	
	/**
	 * Last driver-distance text from a successful request; stays empty until the first one
	 * arrives.
	 */
	private String driverDistance = "";
	private String passengerDistance = "";
	
	/**
	 * Latest successful charging result; null until the first CHARGING_WHAT message.
	 */
	private ChargingModel charge;
	
	/**
	 * Stored by startCarpoolRequest; sendStartCarpoolRequest reads "passenger_number" and
	 * "is_carpool" from it, so it must be set before that call.
	 */
	private Bundle mBundle;
	
	/**
	 * Holds at most one player; playToastSound releases the previous one before a new sound
	 * starts.
	 */
	private MediaPlayer mPlayer;
	
	/**
	 * Whether listening should be active. onStop unbinds and onResume rebinds while it is true;
	 * states that end the ride clear it so no rebind happens.
	 */
	private boolean oberservServiceIsStart;
	
	/**
	 * When true, onDestroy leaves the pending requests of NetWorkRequestService in place.
	 */
	private boolean isNotRemoveRequest;
	/**
	 * When true, resolveListenerResult ignores every incoming state.
	 */
	private boolean canceled = false;
	
	/*监听信息*/
	private static final int GET_ON_CAR_IMAGE_WHAT = 1; 
	/**
	 * Public so code outside this class can post listener results with this value; such messages
	 * must carry a HashMap with a String "state" entry.
	 */
	public  static final int LISTENER_SERVICE_RESULT_WHAT = 2;
	private static final int DRIVER_DISTANCE_RESULT_WHAT = 3;
	private static final int UPDATE_DRIVER_DISTANCE_WHAT = 4;
	private static final int GET_CARPOOL_RESULT_WHAT = 5;
	private static final int PASS_DISTANCE_RESULT_WHAT = 6;
	private static final int STOP_LOADING_WHAT = 7;
	private static final int CHARGING_WHAT = 8;
	private static final int START_CARPOOL_WHAT = 9;
	
	/**
	 * Created on the main thread without an explicit Looper, so every case below runs there and
	 * may touch views directly.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case START_CARPOOL_WHAT:
				// The result is a boxed Boolean. On success listening starts; on failure the
				// countdown dialog closes, since no driver answer will arrive.
				boolean suc = (Boolean) msg.obj;
				if(suc){
					startOberservService();
				}else{
					if(countdownDialog != null){
						countdownDialog.dismiss();
						countdownDialog = null;
					}
				}
				break;
			case CHARGING_WHAT:
				charge = (ChargingModel) msg.obj;
				if(onChargeCallback != null){
					onChargeCallback.onChargeChanged(charge);
				}
				// The payment view is built from the new charge only after the payment state;
				// earlier results just refresh the meter through the callback.
				if(isPayment){
					meterInfo.setPause();
					mapInfo.setPause();
					paymentInfo = new PaymentInfoView(CarpoolInfoActivity.this, findViewById(R.id.payment_info), charge);
				}
				break;
			case STOP_LOADING_WHAT:
				stopLoadingDialog();
				break;
			case PASS_DISTANCE_RESULT_WHAT:
				passengerDistance = (String)msg.obj;
				if(onPassengerDistanceCallback != null){
					onPassengerDistanceCallback.onDistanceChanged(passengerDistance);
				}
				// When the passenger distance reads "已到达" the callback is dropped and the gate is
				// closed, so later polls skip the passenger request unless stopRequest reopens the
				// gate.
				if("已到达".equals(passengerDistance)){
					onPassengerDistanceCallback = null;
					isPassDistanceRequestBack = false;
				}
				break;
			case GET_CARPOOL_RESULT_WHAT:
				carpoolInfoModel = (CarpoolInfoModel) msg.obj;
				// mapInfo is built only here, so the switch methods and startCharge, which use it
				// directly, need a successful carpool-info load first. The guide shows while the
				// getGuide2 count is above zero; a count of 2 shows it on the next two loads.
				mapInfo = new MapInfoView(application, CarpoolInfoActivity.this, findViewById(R.id.map_info));
				mapInfo.setResume();
				if(myPreferences.getGuide2() > 0){
			        Dialog guideDialog = new GuideDialog(CarpoolInfoActivity.this,R.style.MyDialogStyle,GuideDialog.CONSULT_MAP);
			        guideDialog.show();
			        guideDialog.setCancelable(false);
			        myPreferences.setGuide2(myPreferences.getGuide2() - 1);
		      }
				break;
			case UPDATE_DRIVER_DISTANCE_WHAT:
				// Each tick sends whichever requests are free and schedules the next tick.
				sendDistanceRequest();
				break;
			case DRIVER_DISTANCE_RESULT_WHAT:
				driverDistance = (String) msg.obj;
				if(onDriverDistanceCallback != null){
					onDriverDistanceCallback.onDistanceChanged(driverDistance);
				}
				if("已到达".equals(driverDistance)){
					onDriverDistanceCallback = null;
					isDriverDistanceRequestBack = false;
				}
				break;
			case GET_ON_CAR_IMAGE_WHAT:
				// The image is stored even when carpoolInfo is not built yet, so a view created
				// later can read it through getLocationImageModel.
				locationImageModel = (LocationImageModel) msg.obj;
				if(carpoolInfo != null){
					carpoolInfo.setGetOnCarImageData(locationImageModel);
				}
				break;
			case LISTENER_SERVICE_RESULT_WHAT:
				resolveListenerResult((HashMap<String, Object>) msg.obj);
				break;
			}
		}
	};
	
	/**
	 * Set and cleared by child views; distance callbacks are also cleared automatically once the
	 * arrival text is received.
	 */
	private OnPassengerDistanceChangedInterface onPassengerDistanceCallback = null;
	private OnDriverDistanceChangedInterface onDriverDistanceCallback = null;
	private OnChargeChangedInterface onChargeCallback = null; 
	public static interface OnPassengerDistanceChangedInterface
	{
		public void onDistanceChanged(String distance);
	}
	public static interface OnDriverDistanceChangedInterface
	{
		public void onDistanceChanged(String distance);
	}
	public static interface OnChargeChangedInterface
	{
		public void onChargeChanged(ChargingModel charge);
	}
	
	/**
	 * Non-null only between onServiceConnected and stopOberservService or onServiceDisconnected;
	 * startOberservService uses it to choose between binding and restarting.
	 */
	private MyService.MyBinder mBinder = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The map manager is created and initialised before the layout is inflated and before any
		// MapInfoView is built.
		mBMapMan = new BMapManager(this);
		mBMapMan.init("YOUR_BAIDU_MAP_KEY", new MyGeneralListener());
		setContentView(R.layout.activity_carpool_info);
		// set full screen mode
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(params);
		myPreferences = new Preferences(this);
		// Read once; every later dialog and view uses its name, so the application must already
		// hold a target location.
		targetLocation = application.getTargetLocation();
		showEnterCarpoolDialog();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isOnPause = false;
		
		// onPause removed the pending tick, so a new one is scheduled one second after resuming.
		if(isSendDistanceRequest){
			mHandler.sendEmptyMessageDelayed(UPDATE_DRIVER_DISTANCE_WHAT, UPDATE_TIME);
		}
		
		// onStop unbound the service but left the flag set, so listening resumes here.
		if(oberservServiceIsStart){
			startOberservService();
		}
		//恢复地图
		if(mapInfo != null && mapIsPause){
			// Only a map that onPause paused is resumed, so a map hidden behind another view stays
			// paused.
			mapIsPause = false;
			mapInfo.setResume();
		}
	}
	private boolean mapIsPause;
	@Override
	protected void onPause()
	{
		super.onPause();
		isOnPause = true;
		if (mapInfo != null && mapInfo.isResume())
		{
			mapIsPause = true;
			mapInfo.setPause();
		}
		// stopRequest reopens both gates, so the first poll after resuming can start the requests
		// again.
		stopRequest();
		mHandler.removeMessages(UPDATE_DRIVER_DISTANCE_WHAT);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		if(oberservServiceIsStart){
			stopOberservService();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mapInfo != null)
		{
			mapInfo.setDestroy();
		}
		if(dialog != null){
			dialog.dismiss();
		}
		stopOberservService();
		try
		{
			mBMapMan.destroy();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// Pending network requests are dropped unless setNotRemoveRequest(true) was called
		// earlier.
		if(!isNotRemoveRequest){
			NetWorkRequestService.removeAllRequest();
		}
	}
	
	private CountdownCarpoolDialog countdownDialog;
	/**
	 * The enter dialog starts the flow and is made non-cancelable; the guide shows while the
	 * getGuide1 count is positive and the count drops by one each time.
	 */
	public void showEnterCarpoolDialog(){
		dialog = new EnterCarpoolDialog(application,this, targetLocation.getName());
		dialog.show();
		dialog.setCancelable(false);
		if(myPreferences.getGuide1() > 0){
	        Dialog guideDialog = new GuideDialog(this,R.style.MyDialogStyle,GuideDialog.START_CARPOOL);
	        guideDialog.show();
	        guideDialog.setCancelable(false);
	        myPreferences.setGuide1(myPreferences.getGuide1() - 1);
        }
	}
	
	//向服务器发出约车请求
	public void startCarpoolRequest(Bundle bundle){
		mBundle = bundle;
		// dialog is cleared, so later states replace it without dismissing the enter dialog
		// through this field.
		dialog = null;
		sendStartCarpoolRequest();
		// Closed either by a failed start result or by the driver agreeing.
		countdownDialog = new CountdownCarpoolDialog(this, targetLocation.getName(), application.getUserId_2());
		countdownDialog.show();
	}
	
	/**
	 * Sends the current location and orderId, so it must run after orderId is set from the
	 * driver-agree state.
	 */
	private void loadingCarpoolInfo()
	{
		new GetCarpoolInfoRequest(
		new GetCarpoolInfoRequest.GetCarpoolInfoInterface()
		{
			@Override
			public void onGetCarpoolInfoResult(boolean result, CarpoolInfoModel data)
			{
				if (result)
				{
					Message msg = mHandler.obtainMessage(GET_CARPOOL_RESULT_WHAT);
					msg.obj = data;
					msg.sendToTarget();
				}
				// Sent for both results. Because it goes through mHandler, it is handled after
				// receiveDriverAgreeCarpool has finished calling startLoadingDialog, even when the
				// request answers quickly.
				mHandler.sendEmptyMessage(STOP_LOADING_WHAT);
			}
		}, application.getUserId_2(), application.getDpi(), String.valueOf(application.getCurrentLocation().getLongitude()),
				String.valueOf(application.getCurrentLocation().getLatitude()), orderId).start();
	}

	private void getOnLocationImage()
	{
		new GetPassGetOnLocationImageRequest(
		new GetPassGetOnLocationImageRequest.GetPassGetOnLocationImageInterface()
		{
			@Override
			public void onGetPassGetOnLocationImageResult(boolean result,
					LocationImageModel data)
			{
				// A failed image request is dropped; the view keeps whatever image it already had.
				if(result){
					Message msg = mHandler.obtainMessage(GET_ON_CAR_IMAGE_WHAT);
					msg.obj = data;
					msg.sendToTarget();
				}
			}
		}, application.getUserId_2(), application.getDpi(), orderId).start();
	}
	private GetDriverToGetonDistanceRequest getDriverDistanceRequest;
	private GetPassToGetonDistanceRequest getPassDistanceRequest;
	/**
	 * Both request objects are built once and restarted with start(). Example: if the driver
	 * request has not answered within 1000 ms, that tick skips it and still starts a free
	 * passenger request, then schedules the next tick.
	 */
	private void sendDistanceRequest(){
		isSendDistanceRequest = true;
		if(getDriverDistanceRequest == null){
			isDriverDistanceRequestBack = false;
			getDriverDistanceRequest = new GetDriverToGetonDistanceRequest(
					new GetDriverToGetonDistanceRequest.GetDriverDistanceRequestInterface() {
						
						@Override
						public void onGetDriverDistanceRequestResult(boolean result,
								String content) {
							if(result){
								Message msg = mHandler.obtainMessage(DRIVER_DISTANCE_RESULT_WHAT);
								msg.obj = content;
								msg.sendToTarget();
							}
							// The gate opens on failure as well, so a failed request is retried on
							// the next tick.
							isDriverDistanceRequestBack = true;
						}
					}, application.getUserId_2(), orderId);
			getDriverDistanceRequest.start();
		}else{
			if(isDriverDistanceRequestBack){//必须请求返回才可以继续发送
				isDriverDistanceRequestBack = false;
				getDriverDistanceRequest.start();
			}
		}
		
		if(getPassDistanceRequest == null){
			isPassDistanceRequestBack = false;
			getPassDistanceRequest = new GetPassToGetonDistanceRequest(
					new GetPassToGetonDistanceRequest.GetPassDistanceRequestInterface() {
						
						@Override
						public void onGetPassDistanceRequestResult(boolean result,
								String content) {
							if(result){
								Message msg = mHandler.obtainMessage(PASS_DISTANCE_RESULT_WHAT);
								msg.obj = content;
								msg.sendToTarget();
							}
							isPassDistanceRequestBack = true;
						}
					}, application.getUserId_2(), orderId);
			
			getPassDistanceRequest.start();
		}else{
			if(isPassDistanceRequestBack){
				isPassDistanceRequestBack = false;
				getPassDistanceRequest.start();
			}
		}

		//间隔一段时间发送请求
		mHandler.sendEmptyMessageDelayed(UPDATE_DRIVER_DISTANCE_WHAT, UPDATE_TIME);
	}
	
	private GetChargingRequest getChargingRequest;
	/**
	 * The request object is built on first use and reused; each call starts it once. Failed
	 * results are dropped and charge keeps its previous value.
	 */
	private void sendChargingInfoRequest(){
		if(getChargingRequest == null){
			getChargingRequest = new GetChargingRequest(
					new GetChargingRequest.GetChargingRequestInterface() {
						
						@Override
						public void onGetChargingRequestResult(boolean result, ChargingModel charge) {
							if(result){
								Message msg = mHandler.obtainMessage(CHARGING_WHAT);
								msg.obj = charge;
								msg.sendToTarget();
							}
						}
					}, application.getUserId_2(), orderId);
		}
		getChargingRequest.start();
	}
	
	/**
	 * Stops both requests and opens both gates, so sendDistanceRequest can start them again later.
	 */
	private void stopRequest(){
		if(getDriverDistanceRequest != null){
			getDriverDistanceRequest.stop();
			isDriverDistanceRequestBack = true;
		}
		if(getPassDistanceRequest != null){
			getPassDistanceRequest.stop();
			isPassDistanceRequestBack = true;
		}
	}
	
	//关闭定时请求
	private void deleteDistanceRequest(){
		mHandler.removeMessages(UPDATE_DRIVER_DISTANCE_WHAT);
		isSendDistanceRequest = false;
		stopRequest();
		getPassDistanceRequest = null;
		getDriverDistanceRequest = null;
	}
	//设置乘客距离回调	
	public void setOnPassengerDistanceChangedCallback(OnPassengerDistanceChangedInterface callback){
		onPassengerDistanceCallback = callback;
	}
	
	//取消乘客距离回调
	public void unSetPassengerDistanceChangedCallback(){
		onPassengerDistanceCallback = null;
	}
	
	//设置司机距离回调
	public void setOnDriverDistanceChangedCallback(OnDriverDistanceChangedInterface callback){
		onDriverDistanceCallback = callback;
	}
	
	//取消司机距离回调
	public void unSetDriverDistanceChangedCallback(){
		onDriverDistanceCallback = null;
	}
	
	//设置计费信息回调
	public void setOnChargeChangedCallback(OnChargeChangedInterface callback){
		onChargeCallback = callback;
	}
	
	//取消计费信息回调
	public void unSetChargeChangedCallback(){
		onChargeCallback = null;
	}
	
	public CarpoolInfoModel getCarpoolInfoModel(){
		return carpoolInfoModel;
	}
	
	public LocationImageModel getLocationImageModel(){
		return locationImageModel;
	}
	
	public BMapManager getmBMapMan() {
		return mBMapMan;
	}
	
	/**
	 * Empty until the first successful driver-distance result.
	 */
	public String getDriverDistance(){
		return driverDistance;
	}
	
	public String getPassengerDistance(){
		return passengerDistance;
	}
	
	public ChargingModel getCharge(){
		return charge;
	}

	class MyGeneralListener implements MKGeneralListener
	{
		@Override
		public void onGetNetworkState(int iError)
		{
			// Only error codes 2 and 3 show a toast; other codes and permission results are
			// ignored.
			if(iError == 2){
				Toast.makeText(CarpoolInfoActivity.this , "地图网络出错啦！" , Toast.LENGTH_LONG).show();
			}else if(iError == 3){
				Toast.makeText(CarpoolInfoActivity.this , "输入正确的检索条件！" , Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		public void onGetPermissionState(int iError)
		{
		}
	}

	public void sendStartCarpoolRequest(){
		// Needs mBundle from startCarpoolRequest and a current location; the result is posted
		// whether it succeeded or not.
		BDLocation location = application.getCurrentLocation();
		new StartCarpoolRequest(
				new StartCarpoolRequest.StartCarpoolRequestInterface()
				{
					@Override
					public void onStartCarpoolResult(boolean suc)
					{
						Message msg = mHandler.obtainMessage(START_CARPOOL_WHAT);
						msg.obj = suc;
						msg.sendToTarget();
					}
				}, application.getUserId_2(), application.getLocationId(), mBundle.getString("passenger_number"), String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()), mBundle.getString("is_carpool")).start();
	}
	
	//监听结果处理
	private void resolveListenerResult(HashMap<String, Object> data){
		// Once canceled is set, every listener state, including the terminal ones, is ignored.
		if(!canceled){
			// The state arrives as a String. A null or non-numeric value makes Integer.valueOf
			// throw here. Codes not listed, such as RECEIVE_FAVORABLE_STATE, do nothing.
			switch(Integer.valueOf((String) data.get("state"))){
			case ListenerServiceRequest.NO_CARPOOL_STATE:
				carpoolFail();
				break;
			case ListenerServiceRequest.DRIVER_AGREE_STATE:
				// The order id comes from the "userid" entry and is stored on the activity and on
				// the application before the requests that send it are started.
				orderId = (String) data.get("userid");
				application.setOrderId(orderId);
				receiveDriverAgreeCarpool();
				break;
			case ListenerServiceRequest.DRIVER_TIME_OUT_STATE:
				// The bitmap comes from the "msgimage" entry and is passed to the dialog as it is.
				driverBouncing((Bitmap) data.get("msgimage"));
				break;
			case ListenerServiceRequest.DRIVER_ARRIVE_STATE:
				driverArrive();
				break;
			case ListenerServiceRequest.DRIVER_COMPLAINT_STATE:
				driverComplaint((Bitmap) data.get("msgimage"));
				break;
			case ListenerServiceRequest.DRIVER_REJECTION_STATE:
				driverRejection();
				break;
			case ListenerServiceRequest.DRIVER_START_METER_STATE:
				driverEnterStartMeter();
				break;
			case ListenerServiceRequest.DRIVER_METER_INFO_STATE:
				receiveDriverPostCharge();
				break;
			case ListenerServiceRequest.DRIVER_CHARGE_STATE:
				receiveDriverPaymentRequest();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 司机发送计费信息
	 */
	private void receiveDriverPostCharge(){
		// Meter-info states before startCharge are ignored, so the first charging request is sent
		// by startCharge itself.
		if(isStartMeter){
			sendChargingInfoRequest();
		}	
	}
	
	/**
	 * 收到司机拒单信息
	 */
	private void driverRejection(){
		// A rejection ends the ride: the current dialog closes, listening stops for good, map
		// updates and distance polling stop, and the rejection dialog is shown.
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		stopOberservService();
		if(mapInfo != null){
			mapInfo.stopUpdateData();
		}
		oberservServiceIsStart = false;
		deleteDistanceRequest();
		dialog = new DriverRejectionDialog(this);
		dialog.show();
	}
	
	/**
	 * 拼车失败
	 */
	private void carpoolFail(){
		// Listening stops and is not resumed; the notification, sent only while paused, opens this
		// activity because no class is given.
		stopOberservService();
		oberservServiceIsStart = false;
		if(isOnPause){
			sendNotification(getResources().getString(R.string.notifi_no_carpool), null);
		}
	}
	
	/**
	 * 收到司机同意拼车信息
	 */
	private void receiveDriverAgreeCarpool(){
		playToastSound(R.raw.ckd_ycl);
		// While paused, agreement is also notified; the ride loads either way.
		if(isOnPause){
			sendNotification(getResources().getString(R.string.notifi_driver_agree), CarpoolInfoActivity.class);
		}
		// The countdown dialog closes here; the ride then loads info, shows the loading dialog,
		// fetches the pickup image and starts distance polling.
		if(countdownDialog != null){
			countdownDialog.dismiss();
			countdownDialog = null;
		}
		loadingCarpoolInfo();
		startLoadingDialog();
		getOnLocationImage();
		sendDistanceRequest();
	}
	
	private void receiveDriverPaymentRequest(){
		// Payment is handled only after startCharge has set isStartMeter; before that, listening
		// goes on.
		if(isStartMeter){
			stopOberservService();
			oberservServiceIsStart = false;
			if(mapInfo != null){
				mapInfo.stopUpdateData();
			}
			
			// dialog is cleared without being dismissed; the payment view comes from the
			// CHARGING_WHAT result.
			dialog = null;
			playToastSound(R.raw.ckd_jz);
			if(isOnPause){
				sendNotification(getResources().getString(R.string.notifi_driver_charge), CarpoolInfoActivity.class);
			}
			// isPayment is set before the request, so its result builds the payment view.
			isPayment = true;
			sendChargingInfoRequest();
		}
	}
	
	/**
	 * 司机进入计费模式
	 */
	private void driverEnterStartMeter(){
		isStartMeter = false;
		// Distance polling and map updates stop because pickup is over; the current dialog is
		// replaced by the ride-confirm dialog, and the guide uses the getGuide3 count.
		deleteDistanceRequest();
		if(mapInfo != null){
			mapInfo.stopUpdateData();
		}
		
		playToastSound(R.raw.ckd_ksjfqqrnsfsc);
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		dialog = new EnterRideDialog(this,application);
		if(isOnPause){
			sendNotification(getResources().getString(R.string.notifi_time_out), MainActivity.class);
		}
		dialog.show();
      if(myPreferences.getGuide3() > 0){
          Dialog guideDialog = new GuideDialog(this , R.style.MyDialogStyle, GuideDialog.CONFIRM_GET_ON);
          guideDialog.show();
          guideDialog.setCancelable(false);
          myPreferences.setGuide3(myPreferences.getGuide3() - 1);
      }
	}
	
	/**
	 * 司机已到达
	 */
	private void driverArrive(){
      // Only a sound and, while paused, a notification; distance polling keeps running.
      playToastSound(R.raw.ckd_clydd);
      if(isOnPause){
      	sendNotification(getResources().getString(R.string.notifi_driver_arriver), CarpoolInfoActivity.class);
      }
	}
	
	/**
	 * 司机投诉
	 * @param bm
	 */
	private void driverComplaint(Bitmap bm){
		// A complaint ends the ride the same way a rejection does, but it also plays a sound and
		// passes the bitmap to the dialog.
		playToastSound(R.raw.ckd_nbtsl);
		stopOberservService();
		oberservServiceIsStart = false;
		deleteDistanceRequest();
		if(mapInfo != null){
			mapInfo.stopUpdateData();
		}
		
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		dialog = new DriverComplaintDialog(this, bm);
		if(isOnPause){
			sendNotification(getResources().getString(R.string.notifi_driver_complaint), MainActivity.class);
		}
		dialog.show();
	}
	
	
	/**
	 * 司机弹单
	 * @param bm
	 */
	private void driverBouncing(Bitmap bm){
		playToastSound(R.raw.ckd_sjcswnddqysjqdlx);
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
		// carpoolInfoModel is filled only by GET_CARPOOL_RESULT_WHAT after an agreement; without
		// it the dialog has no phone number.
		dialog = new DriverBouncingDialog(application, this, bm, carpoolInfoModel != null ? carpoolInfoModel.getCarTel() : null);
		if(isOnPause){
			sendNotification(getResources().getString(R.string.notifi_time_out), MainActivity.class);
		}
		dialog.show();
	}
	
	private void sendNotification(String content , Class<?> toClass){
		// Every notification uses NOTIFI_ID, so each new one replaces the previous one, and
		// FLAG_AUTO_CANCEL removes it when tapped.
		NotificationManager notifiManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification=new Notification();
		// The tap opens toClass, or CarpoolInfoActivity when none is given. Request code 0 with
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent.
		Intent intent = new Intent(this, toClass != null ? toClass : CarpoolInfoActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(this, getResources().getString(R.string.notifi_title),
        		content, contentIntent);
        notification.icon = R.drawable.ic_launcher;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notifiManager.notify(NOTIFI_ID, notification);
	}
	
	public static final int NOTIFI_ID = 1024;
	
	/**
	 * 启动拼车监听服务
	 */
	public void startOberservService(){
		// The flag is set even while the application is paused, so the next onResume tries to
		// listen again.
		oberservServiceIsStart = true;
		if(!application.isPaused()){
		MyLog.d(TAG, "Oberserv Service started!");
			if(mBinder == null){
				// The first call only binds; onServiceConnected then hands over mHandler and
				// starts listening.
				Intent servIntent = new Intent(this, MyService.class);//创建Intent对象
				bindService(servIntent, conn, Context.BIND_AUTO_CREATE);//绑定服务
			}else{
				mBinder.startOberservService();
			}
		}else{
			MyLog.d(TAG, "application is paused, Oberserv Service not started!");
		}
	}
	
	/**
	 * 关闭拼车监听服务
	 */
	public void stopOberservService(){
		// The flag is left as it is: onStop relies on that to rebind later, and methods that end
		// the ride clear it themselves.
		MyLog.d(TAG, "Oberserv Service stop!");
		if(mBinder != null){
			mBinder.stopOberservService();
			unbindService(conn);
			mBinder = null;
		}
	}
	
	ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			MyLog.d(TAG, "MyService disconnected!");
			mBinder = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MyLog.d(TAG, "MyService connected!");
			// The binder receives mHandler, so service results arrive as messages handled by
			// mHandler.
			mBinder = (MyService.MyBinder) service;
			mBinder.setHandler(mHandler);
			mBinder.startOberservService();
		}
	};
	
	/**
	 * 切换页面到拼车信息界面
	 */
	public void switchMapToCarpoolInfo(){
		// Needs mapInfo, which exists only after carpool info has loaded. carpoolInfo is built on
		// the first switch and reused afterwards.
		mapInfo.setPause();
		if(carpoolInfo == null){
			carpoolInfo = new CarpooInfoView(this, findViewById(R.id.carpool_info));
		}
		carpoolInfo.setResume();
	}
	
	/**
	 * 页面切换到地图
	 */
	public void switchCarpoolInfoToMap(){
		// Needs carpoolInfo, so switchMapToCarpoolInfo must have run with no startCharge since
		// then, because startCharge clears it.
		carpoolInfo.setPause();
		mapInfo.setResume();
	}
	
	/**
	 * 替换为计价界面
	 */
	public void startCharge(){
		// isStartMeter gates receiveDriverPostCharge and receiveDriverPaymentRequest. The map
		// switches to its rate view, the info view is dropped, and the first charging request is
		// sent.
		isStartMeter = true;
		mapInfo.updateToRateMapView();
		mapInfo.setPause();
		if(carpoolInfo != null){
			carpoolInfo.setPause();
			carpoolInfo = null;
		}
		meterInfo = new MeterInfoView(application, this, findViewById(R.id.meter_info), targetLocation.getName());
		meterInfo.setResume();
		sendChargingInfoRequest();
	}
	
	public void switchMapToMeterInfo(){
		mapInfo.setPause();
		meterInfo.setResume();
		// Analytics page "17" ends when the meter view is shown and starts again when the map is
		// shown.
		MobclickAgent.onPageEnd("17");
		MobclickAgent.onPause(this);
	}
	
	public void switchMeterInfoToMap(){
		MobclickAgent.onPageStart("17"); 
		MobclickAgent.onResume(this);
		meterInfo.setPause();
		mapInfo.setResume();
	}
	
	public void complatintDriver(int complainFrom){
		if(dialog != null){
			// The dialog is dismissed but still referenced, so cancelComplatint can show it again.
			dialog.dismiss();
		}
		// Built once, so complainFrom counts only on the first call.
		if(complatintInfo == null){
			complatintInfo = new ComplatintlInfoView(application, complainFrom, this, findViewById(R.id.complatint_info), targetLocation.getName());
		}
		complatintInfo.setVisible();
	}
	
	public void cancelComplatint(){
		// Needs complatintInfo, so complatintDriver must have run first.
		complatintInfo.setGone();
		if(dialog != null){
			dialog.show();
		}
	}
	
	public void complatintComplete(){
		// Ends the ride after a complaint: polling and listening stop for good and the map is
		// paused.
		deleteDistanceRequest();
		stopOberservService();
		oberservServiceIsStart = false;
		if(mapInfo != null){
			mapInfo.setPause();
		}
	}
	
	public void playToastSound(int res){
		// Any previous sound is stopped before the new one starts, and the completion listener
		// releases the player. On an exception the stack trace is printed and no sound plays.
		AssetFileDescriptor afd = getResources().openRawResourceFd(res);
		releaseMediaPlayer();
		mPlayer = new MediaPlayer();
		try{
			mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mPlayer.prepare();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {  
		           @Override  
		           public void onCompletion(MediaPlayer mp) {  
		        	   releaseMediaPlayer();
		           }  
		       });  
			afd.close();
			mPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void releaseMediaPlayer(){
		if(mPlayer != null){
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed, so it never closes this screen; other keys are handled as
		// usual.
		return keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(
		keyCode, event);
	}

	public boolean isNotRemoveRequest() {
		return isNotRemoveRequest;
	}

	public void setNotRemoveRequest(boolean isNotRemoveRequest) {
		this.isNotRemoveRequest = isNotRemoveRequest;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
	
}
