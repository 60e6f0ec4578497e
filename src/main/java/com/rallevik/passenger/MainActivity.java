package com.rallevik.passenger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.model.CityModel;
import com.rallevik.passenger.model.TargetLocationModel;
import com.rallevik.passenger.model.UserModel;
import com.rallevik.passenger.net.GetBreachCountRequest;
import com.rallevik.passenger.net.GetLocationCityRequest;
import com.rallevik.passenger.net.GetMyQuickLocationRequest;
import com.rallevik.passenger.net.GetServicePhoneRequest;
import com.rallevik.passenger.net.GetUserInfoRequest;
import com.rallevik.passenger.net.IsUpdateVersionRequest;
import com.rallevik.passenger.net.SetMyLocationRequest;
import com.rallevik.passenger.util.MyLog;
import com.rallevik.passenger.util.Preferences;
import com.rallevik.passenger.util.Util;
import com.rallevik.passenger.widget.AlertGPSDialog;
import com.rallevik.passenger.widget.KeyboardInputDialog;
import com.rallevik.passenger.widget.LoadingProgressDialog;
import com.rallevik.passenger.widget.SearchPoiResultDialog;
import com.rallevik.passenger.widget.UpdateDialog;
import com.rallevik.passenger.widget.WelcomeDialog;

import java.util.HashMap;
import java.util.List;

public class MainActivity extends Activity implements View.OnClickListener{
	private static final String TAG = "MainActivity";

	private LinearLayout speakLayout;
	private TextView[] hotTv;
	private ImageView settingsImg;

	private PassengerApplication application;
	private LoadingProgressDialog progressDialog;
	private WelcomeDialog welcomeDialog;
	private Dialog networkDialog;
	private Dialog gpsDialog;
	private Preferences myPreferences;
	
	private static final int HOT_COUNT = 6;
	
	private static final int HOT_1_FLAG = 0;
	private static final int HOT_2_FLAG = 1;
	private static final int HOT_3_FLAG = 2;
	private static final int HOT_4_FLAG = 3;
	private static final int HOT_5_FLAG = 4;
	private static final int HOT_6_FLAG = 5;
	
	private static final String MUST_UPDATE = "1";
	
	private List<TargetLocationModel> myQuickLocationList;
	private BDLocation mLocation;
	public static final int UPDATE_USER_INFO = 1;
	public static final int REGISTER_USER = 2;
	private static final int GET_QUICK_POSITION_WHAT = 3;
	/**
	 * Message codes share one space within Mainhandler and must stay distinct there.
	 * UPDATE_USER_INFO (an activity result code) and REGISTER_USER (a request code) are not
	 * message codes, so their equal values do not clash.
	 */
	private static final int STOP_PRG_WHAT = 1;
	private static final int SET_LOCATION_WHAT = 4;
	private static final int UPDATE_VERSION_WHAT = 5;
	private static final int CHECK_GPS_SETTING = 7;
	private static final int LOCATION_RESULT_WHAT = 8;
	private static final int GET_USER_INFO_WHAT = 2; 
	private static final int GET_BREACH_COUNT_WHAT = 6;
	
	private SearchPoiResultDialog.SearchPoiResultInterface searchCallback;
	private Mainhandler mHandler = new Mainhandler();

	private ImageView callCar;
	private EditText inputEdit;
	private TextView nickName;
	private ImageView nickView;
	private TextView breachTimes;
	private TextView rateView;
	private LinearLayout backLayout;
	private LinearLayout layoutNickname;
	private LinearLayout layoutBill;
	private LinearLayout layoutProtocol;
	private LinearLayout layoutUseHelp;
	private LinearLayout layoutEvaluate;
	private LinearLayout layoutCustomerService;
	private int backCount = 0;
	private SlidingMenu menu;
	private boolean menuStatus = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Page time is tracked by hand through onPageStart and onPageEnd, under the names "2" and
		// "23".
		MobclickAgent.openActivityDurationTrack(false);
		application = (PassengerApplication) getApplication();
		application.setCurrentActivity(this);
		
		
		// Shown first. It stays until STOP_PRG_WHAT arrives or registration is declined.
		startWelcomeDialog();
		
		if(isNetworkAvailable(this)){
			init();
		} else {
			// init is deferred until the network dialog's retry finds a connection.
			networkDialog = new NetworkDialog(this, R.style.MyDialogStyle);
			networkDialog.show();
			networkDialog.setCancelable(false);
		}
		
	}
	
	private void init() {
		
		myPreferences = new Preferences(this);
		
		checkIsUpdateVersion();
		
		/******************************* 查询如果GPS打开 ***********************************/
		if(!isGPSENable()) {
			// 打开 gps 引导
			toggleGPS();
		}
		
		initMenu();
		
		initView();
		
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// UPDATE_USER_INFO differs from RESULT_OK (-1). Any child that returns it triggers a
		// profile reload, whatever the request code.
		if(UPDATE_USER_INFO == resultCode) {
			sendGetUserInfoRequest();
		} else {
			if(requestCode == REGISTER_USER) {
				if(resultCode == RESULT_OK) {
					loadingUserData();
				} else {
					stopWelcomeDialog();
					finish();
				}
			}
		} 
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		application.setPaused(false);
		application.setCurrentActivity(this);

		
		MobclickAgent.onPageStart("2");
		MobclickAgent.onResume(this);
		
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPageEnd("2");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		application.destroyService();
		// Ends the process after the service is stopped, so no state carries over to the next
		// launch.
		System.exit(0);
	}

	
	private void initView() {
		
	
		settingsImg = (ImageView) findViewById(R.id.iv_setting);
		settingsImg.setOnClickListener(this);
		
		backLayout = (LinearLayout) findViewById(R.id.layout_main_back);
		
	        //常驻地址
		hotTv = new TextView[HOT_COUNT];
		
		hotTv[HOT_1_FLAG] = (TextView) findViewById(R.id.tv_hot_01);
		hotTv[HOT_1_FLAG].setOnClickListener(this);
		
		hotTv[HOT_2_FLAG] = (TextView) findViewById(R.id.tv_hot_02);
		hotTv[HOT_2_FLAG].setOnClickListener(this);
		
		hotTv[HOT_3_FLAG] = (TextView) findViewById(R.id.tv_hot_03);
		hotTv[HOT_3_FLAG].setOnClickListener(this);
		
		hotTv[HOT_4_FLAG] = (TextView) findViewById(R.id.tv_hot_04);
		hotTv[HOT_4_FLAG].setOnClickListener(this);
		
		hotTv[HOT_5_FLAG] = (TextView) findViewById(R.id.tv_hot_05);
		hotTv[HOT_5_FLAG].setOnClickListener(this);
		
		hotTv[HOT_6_FLAG] = (TextView) findViewById(R.id.tv_hot_06);
		hotTv[HOT_6_FLAG].setOnClickListener(this);
		
		/************************输入布局***************************/
		speakLayout = (LinearLayout) findViewById(R.id.main_layout_input);
				 
		inputEdit = (EditText) speakLayout.findViewById(R.id.input_dialog_edittext1);
		inputEdit.setVisibility(View.VISIBLE);
		
		callCar = (ImageView) speakLayout.findViewById(R.id.input_dialog_call_or_cancel);
		
		inputEdit.setOnClickListener(this);
		callCar.setOnClickListener(this);
	}
	
	private void initMenu() {
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setBehindScrollScale(0);
	    menu.setBackgroundColor(getResources().getColor(R.color.setting_bak));
		menu.setMenu(R.layout.settings);
		layoutNickname = (LinearLayout)findViewById(R.id.layout_setting_nickname);
		
		layoutNickname.setOnClickListener(this);
		layoutBill = (LinearLayout)findViewById(R.id.layout_setting_bill);
		layoutBill.setOnClickListener(this);
		layoutProtocol = (LinearLayout)findViewById(R.id.layout_setting_service_procol);
		layoutProtocol.setOnClickListener(this);
		layoutUseHelp = (LinearLayout)findViewById(R.id.layout_setting_usehelp);
		layoutUseHelp.setOnClickListener(this);
		layoutEvaluate = (LinearLayout)findViewById(R.id.layout_setting_evaluate);
		layoutEvaluate.setOnClickListener(this);
		layoutCustomerService = (LinearLayout)findViewById(R.id.layout_setting_customer_service);
		layoutCustomerService.setOnClickListener(this);
		nickName = (TextView)findViewById(R.id.tv_setting_nickname);
		nickView = (ImageView) findViewById(R.id.iv_setting_nickname);
		
	}
	/**
	 * Hides the settings icon and disables swiping, so the menu cannot be opened. setVisibMenu
	 * restores both.
	 */
	public void setGoneMenu(){
		settingsImg.setVisibility(View.GONE);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		
	}
	public void setVisibMenu(){
		settingsImg.setVisibility(View.VISIBLE);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_setting:
			menu.toggle();
			
			// menuStatus true means the settings page "23" is not being timed. Each toggle flips
			// it.
			if(menuStatus){
				
				MobclickAgent.onPageStart("23");
				MobclickAgent.onResume(this);
				menuStatus = false;
			}else{
				MobclickAgent.onPageEnd("23");
				MobclickAgent.onPause(this);
				menuStatus = true;
			}
			break;
		case R.id.tv_hot_01:
			MyLog.d(TAG, "hot_01");
			// Button n maps to list position n-1, matching the slots filled in
			// GET_QUICK_POSITION_WHAT. A button is only made visible once its entry exists.
			setMyLocationRequest(myQuickLocationList.get(HOT_1_FLAG));
			break;
		case R.id.tv_hot_02:
			MyLog.d(TAG, "hot_02");
			setMyLocationRequest(myQuickLocationList.get(HOT_2_FLAG));
			break;
		case R.id.tv_hot_03:
			MyLog.d(TAG, "hot_03");
			setMyLocationRequest(myQuickLocationList.get(HOT_3_FLAG));
			break;
		case R.id.tv_hot_04:
			MyLog.d(TAG, "hot_04");
			setMyLocationRequest(myQuickLocationList.get(HOT_4_FLAG));
			break;
		case R.id.tv_hot_05:
			MyLog.d(TAG, "hot_05");
			setMyLocationRequest(myQuickLocationList.get(HOT_5_FLAG));
			break;
		case R.id.tv_hot_06:
			MyLog.d(TAG, "hot_06");
			setMyLocationRequest(myQuickLocationList.get(HOT_6_FLAG));
			break;
			
		case R.id.input_dialog_edittext1:
		case R.id.input_dialog_call_or_cancel:
			new KeyboardInputDialog(application, this, this, R.style.MyDialogStyle, new SearchPoiResultDialog.SearchPoiResultInterface() {
				@Override
				public void onResult(boolean isSuccess, TargetLocationModel result) {
										
					setMyLocationRequest(result);
				}
			}).show();
			
			break;
		case R.id.layout_setting_nickname:
			MyLog.d(TAG, "nickname");
			Intent nickIntent = new Intent(MainActivity.this, SettingsDetailActivity.class);
			nickIntent.putExtra(SettingsDetailActivity.CURRENT_PAGE_KEY, SettingsDetailActivity.CURRENT_PAGE_SET_PHOTO);
			startActivityForResult(nickIntent,0);
			menu.toggle();
			MobclickAgent.onPageEnd("23");
			MobclickAgent.onPause(this);
			break;
		case R.id.layout_setting_bill:
			MyLog.d(TAG, "bill");
			Intent billIntent = new Intent(MainActivity.this, SettingsDetailActivity.class);
			billIntent.putExtra(SettingsDetailActivity.CURRENT_PAGE_KEY, SettingsDetailActivity.CURRENT_PAGE_SET_BILL);
			startActivityForResult(billIntent,0);
			menu.toggle();
			MobclickAgent.onPageEnd("23");
			MobclickAgent.onPause(this);
			break;
		case R.id.layout_setting_service_procol:
			MyLog.d(TAG, "procol");
			Intent procolIntent = new Intent(MainActivity.this, SettingsDetailActivity.class);
			procolIntent.putExtra(SettingsDetailActivity.CURRENT_PAGE_KEY, SettingsDetailActivity.CURRENT_PAGE_SET_PROTOCOL);
			startActivityForResult(procolIntent,0);
			menu.toggle();
			MobclickAgent.onPageEnd("23");
			MobclickAgent.onPause(this);
			break;
		case R.id.layout_setting_usehelp:
			MyLog.d(TAG, "usehelp");
			Intent helpIntent = new Intent(MainActivity.this, SettingsDetailActivity.class);
			helpIntent.putExtra(SettingsDetailActivity.CURRENT_PAGE_KEY, SettingsDetailActivity.CURRENT_PAGE_SET_HELP);
			startActivityForResult(helpIntent,0);
			menu.toggle();
			MobclickAgent.onPageEnd("23");
			MobclickAgent.onPause(this);
			break;
		case R.id.layout_setting_evaluate:
			MyLog.d(TAG, "evaluate");
			boolean marketMissing = false;
			Uri uri = Uri.parse("market://details?id=" + getPackageName());    
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);    
			try {   
			    startActivity(intent);    
			} catch (ActivityNotFoundException e) {    
			   Toast.makeText(this, R.string.market_toast, Toast.LENGTH_SHORT)
				.show(); 
			   marketMissing = true;
			}  
		    // The menu closes only if a market app opened. On failure it stays open with the
		    // toast.
		    if(!marketMissing)
		    	menu.toggle();
			MobclickAgent.onPageEnd("23");
			MobclickAgent.onPause(this);
			break;
		case R.id.layout_setting_customer_service:
			MyLog.d(TAG, "customer");
		
			String phoneNum = myPreferences.getServicePhone();
			// Stays null until the service phone request succeeds and stores a number.
			if(phoneNum!=null){
				MyLog.d("phone", phoneNum);
				Util.callPhone(this, phoneNum);
			}else{
				Toast.makeText(this, "客服暂未开通", Toast.LENGTH_SHORT).show();
			}
			
			MobclickAgent.onPageEnd("23");
			MobclickAgent.onPause(this);
			break;
			
		default:
			break;
		}
	}

	private void startCarPoolInfoActivity() {
		Intent intent = new Intent(this, CarpoolInfoActivity.class);
		startActivity(intent);
		
	}

	
	/**
	 * Created by a field initializer, so it is bound to the main looper. Network callbacks post
	 * here, so views are only touched on the UI thread.
	 */
	class Mainhandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case SET_LOCATION_WHAT:
				sendGetMyQuickLocationRequest();
				// A successful selection refreshes the quick list, stores the returned id and
				// opens the carpool screen.
				String locationId = (String) msg.obj;
				application.setLocationId(locationId);
				startCarPoolInfoActivity();
				break;
				
			case GET_QUICK_POSITION_WHAT:
				myQuickLocationList = (List<TargetLocationModel>) msg.obj;
				int size = myQuickLocationList.size();
				for(int i = 0; i < HOT_COUNT; i++) {
					// Slots past the list are hidden, so a shorter list leaves no stale slot, and
					// entries past HOT_COUNT are not shown.
					if(i >= size) {
						hotTv[i].setVisibility(View.GONE);
						continue;
					}
					TargetLocationModel targetLocationModel = myQuickLocationList.get(i);
					String locationName = targetLocationModel.getName();
					// Slot i shows the first character of entry i's name. This assumes non-empty
					// names.
					hotTv[i].setText(locationName.subSequence(0, 1));
					hotTv[i].setVisibility(View.VISIBLE);
				}
				break;
			case GET_USER_INFO_WHAT:
				UserModel user = (UserModel)msg.obj;
				nickName.setText(user.getName());
				if(user.getPhoto() != null){
					nickView.setImageBitmap(scaleImg(user.getPhoto(),application.getDpi()));
				}
				application.setUser(user);
				break;
			case GET_BREACH_COUNT_WHAT:
				application.setBreachCount(msg.arg1);
				break;
			case STOP_PRG_WHAT:
				stopProgressDialog();
				stopWelcomeDialog();
				break;
				
			case UPDATE_VERSION_WHAT:
				String url = (String) msg.obj;
				doUpdateVersion(url);
				break;
				
			case CHECK_GPS_SETTING:
				checkGpsSetting();
				break;
				
			case LOCATION_RESULT_WHAT: 
				// 初始化用户信息
				loadingUserId();
				// This reaches loadingUserId, which either opens registration or loads user data.
				CityModel cm = (CityModel) msg.obj;
				application.setCityModel(cm);
				
				break;
				
			}
		}
	}
	
	public void setMyLocationRequest(TargetLocationModel targetLocationModel) {
		// The paused flag blocks a second set-location request while one is running. Here it is
		// cleared only on failure; on success it stays set.
		if(!application.isHotTvPaused()) {
			application.setHotTvPaused(true);
			startProgressDialog();
			application.setTargetLocation(targetLocationModel);
			new SetMyLocationRequest(new SetMyLocationRequest.SetMyLocationRequestInterface() {
				
				@Override
				public void onSetMyLocationResult(boolean isSuccess, String locationId) {
					// The progress and welcome dialogs are dismissed before the result is handled,
					// whether or not the request succeeded.
					mHandler.sendEmptyMessage(STOP_PRG_WHAT);
					if(isSuccess) {
						Message msg = mHandler.obtainMessage(SET_LOCATION_WHAT);
						msg.obj = locationId;
						msg.sendToTarget();
					} else {
						application.setHotTvPaused(false);
					}
				}
			}, application.getUserId_2(), 
				String.valueOf(targetLocationModel.getName()), 
				String.valueOf(targetLocationModel.getLng()), 
				String.valueOf(targetLocationModel.getLat())).start();
		}
	}
	
	public void showVoiceDialog(SearchPoiResultDialog.SearchPoiResultInterface callback) {
	}

	private void startProgressDialog() {
		if(progressDialog == null) {
            progressDialog = LoadingProgressDialog.createDialog(this);
            progressDialog.setMessage("");
        }
        progressDialog.show();
	}
	
	/**
	 * Reference is cleared after dismiss, so the next start builds a new dialog.
	 */
	private void stopProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
        }
	}
	
	
	
	private void startWelcomeDialog() {
		if(welcomeDialog == null) {
			welcomeDialog = new WelcomeDialog(this, R.style.MyDialogStyle);
		}
		welcomeDialog.show();
	}
	
	private void stopWelcomeDialog() {
		if (welcomeDialog != null && welcomeDialog.isShowing()) {
			welcomeDialog.dismiss();
			welcomeDialog = null;
        }
	}

	
	@SuppressLint("NewApi")
	private void loadingUserId() {
		// 取用户身份
		String userId = myPreferences.getUserId();
		String dpi = 	myPreferences.getDpi();
		// The resolution string is worked out once and cached in preferences. Later launches reuse
		// the stored value even if the display differs.
		if(dpi == null) {
			//获取屏幕分辨率
			 int currentapiVersion=Build.VERSION.SDK_INT;
			 Display display = getWindowManager().getDefaultDisplay();
			 int  height = display.getHeight();
			 int width = display.getWidth();
			 // From API 17 on, the real display size is used for the height, so system bars are
			 // counted. The width always comes from getWidth.
			 if(currentapiVersion > Build.VERSION_CODES.JELLY_BEAN){
				 Point point = new Point();
				 display.getRealSize(point);
				 height = point.y;
			 }
			 dpi = width + "x" + height;
	 		// Any resolution outside the five listed is stored as 480x800, e.g. a 1440x2560 screen
	 		// is saved as "480x800". The check is a substring test on this space-separated list,
	 		// not an exact match.
	 		if (!"720x1280 800x1280 1080x1920 480x800 480x854".contains(dpi)) {
	 			dpi = "480x800";
	 		}
	 		
			myPreferences.setDpi(dpi);
		}
		application.setDpi(dpi);
		
		if(userId == null) {
			startActivityForResult(new Intent(this, EnterProtocolActivity.class), REGISTER_USER);
		} else {
			application.setUserId(userId);
			loadingUserData();
		}
	}
	
	private void loadingCityData() {
		new GetLocationCityRequest(new GetLocationCityRequest.GetLocationCityRequestInterface() {
			
			@Override
			public void onGetLocationCityResult(boolean isSuccess, CityModel resultCityData) {
				if(isSuccess) {
					Message msg = mHandler.obtainMessage(LOCATION_RESULT_WHAT);
					msg.obj = resultCityData;
					msg.sendToTarget();
				}
			}
		}, "-1", 
		String.valueOf(mLocation.getLongitude()), 
		String.valueOf(mLocation.getLatitude())).start();
		
	}
	
	private void loadingUserData() {
		
		new GetServicePhoneRequest(new GetServicePhoneRequest.GetServicePhoneRequestInterface() {
			
			@Override
			public void onGetServicePhoneRequestResult(boolean isSuccess,
					String telno) {
				if(isSuccess){
					 myPreferences.setServicePhone(telno);
				}
				
			}
		},application.getUserId_2()).start();
		// 取最近上车地址
		sendGetMyQuickLocationRequest();
		// 取违约次数
		sendGetBreachCountRequest();
		
		new GetUserInfoRequest(new GetUserInfoRequest.GetUserInfoRequestInterface() {
			
			@Override
			public void onGetUserInfoResult(boolean isSuccess, UserModel user) {
				 
				// Dialogs are stopped after every reply, success or not, which also ends the
				// welcome screen on first load.
				if(isSuccess) {
					Message msg = mHandler.obtainMessage(GET_USER_INFO_WHAT);
					msg.obj = user;
					msg.sendToTarget();
				}
				mHandler.sendEmptyMessage(STOP_PRG_WHAT);
			}
		}, application.getUserId_2(),application.getDpi()).start();
		
		
		
	}
	
	private void sendGetBreachCountRequest() {
		new GetBreachCountRequest(new GetBreachCountRequest.GetBreachCountRequestInterface() {
			
			@Override
			public void onGetBreachCountRequestResult(boolean isSuccess,
					int count) {
				if(isSuccess) {
					Message msg = mHandler.obtainMessage(GET_BREACH_COUNT_WHAT);
					msg.arg1 = count;
					msg.sendToTarget();
				}
			}
		}, application.getUserId_2()).start();
	}
	private void sendGetUserInfoRequest() {
		startProgressDialog();
		new GetUserInfoRequest(new GetUserInfoRequest.GetUserInfoRequestInterface() {
			
			@Override
			public void onGetUserInfoResult(boolean isSuccess, UserModel user) {
				
				if(isSuccess) {
					Message msg = mHandler.obtainMessage(GET_USER_INFO_WHAT);
					msg.obj = user;
					msg.sendToTarget();
				}
				mHandler.sendEmptyMessage(STOP_PRG_WHAT);
			}
		}, application.getUserId_2(), application.getDpi()).start();
	}
	
	
	/**
	 * Reads mLocation, so it must only run after a location fix. The startup chain guarantees this
	 * by calling loadingUserData only after LOCATION_RESULT_WHAT.
	 */
	private void sendGetMyQuickLocationRequest() {
		new GetMyQuickLocationRequest(new GetMyQuickLocationRequest.GetMyQuickLocationInterface() {
			
			@Override
			public void onGetMyQuickLocationResult(boolean isSuccess,
					List<TargetLocationModel> resultList) {
				if(isSuccess) {
					Message msg = mHandler.obtainMessage(GET_QUICK_POSITION_WHAT);
					msg.obj = resultList;
					msg.sendToTarget();
				}
			}
		}, application.getUserId_2(), 
			String.valueOf(mLocation.getLongitude()), 
			String.valueOf(mLocation.getLatitude())).start();
	}
	
	
	private void waitLocation() {
		
		mLocation = application.getCurrentLocation();
		if(mLocation != null) {
			loadingCityData();
			
		} else {
			application.registLocationChangeCallBack(callBack);
		}
	}
	
	
	private PassengerApplication.LocationChangeCallBackInterface callBack = new PassengerApplication.LocationChangeCallBackInterface() {
		
		@Override
		public void onLocationChange(BDLocation location) {
			mLocation = location;
			loadingCityData();
			// Unregisters after the first fix, so the city lookup runs once.
			application.unRegistLocationChangeCallBack();
			
		}
	};
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The counter is never reset, so any second back press, however late, finishes the
			// activity.
			backCount++;
			
			if (backCount > 1) {
				finish();
			} else {
				Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
			}
			
			

		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	
	}
	
	/**
	 * Startup chain: a version check, then a GPS check, then a location fix, then a city lookup,
	 * then the user id, then user data. A failed version check goes on to the GPS check.
	 */
	private void checkIsUpdateVersion() {
		
		// Used when the package lookup fails, so the request always carries some version.
		String version = "1.1.0";
		try {
			PackageManager pm = getPackageManager();
			
			PackageInfo pinfo = pm.getPackageInfo(getPackageName(),PackageManager.GET_CONFIGURATIONS);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}	
		
		new IsUpdateVersionRequest(new IsUpdateVersionRequest.IsUpdateVersionRequestInterface() {
			
			@Override
			public void onIsUpdateVersionRequestResult(boolean isSuccess,
					HashMap<String, String> map) {
				if(isSuccess) {
					// Only the exact value "1" forces the non-cancelable update dialog. Any other
					// value moves on to the GPS check.
					if(MUST_UPDATE.equals(map.get("isupdate"))) {
						Message msg = mHandler.obtainMessage(UPDATE_VERSION_WHAT);
						msg.obj = map.get("androidurl");
						msg.sendToTarget();
					} else {
						mHandler.sendEmptyMessage(CHECK_GPS_SETTING);
					}
				} else {
					mHandler.sendEmptyMessage(CHECK_GPS_SETTING);
				}
				
			}
		}, "-1", version).start();
	}
	
	
	private void doUpdateVersion(String uriStr) {
		Dialog dialog = new UpdateDialog(this, R.style.MyDialogStyle, uriStr);
		dialog.show();
		dialog.setCancelable(false);
	}
	
	/**
	 * Any network in the CONNECTED state counts as available. A null service or null info array
	 * counts as offline.
	 */
	private static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null) {
			return false;
		} else {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if(info != null) {
				for (int i = 0; i < info.length; i++) {
					if(NetworkInfo.State.CONNECTED == info[i].getState()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public class NetworkDialog extends Dialog implements View.OnClickListener{
		private TextView tryAgain;
		private TextView quit;
		private Context context = null;
		
		public NetworkDialog(Context context) {
			super(context);
			this.context = context;
		}

		public NetworkDialog(Context context, int theme) {
			super(context, theme);	
			this.context = context;
			this.setContentView(R.layout.network_dialog);
			
			Window window = getWindow();
	        // Stretches the dialog to fill the screen, so it covers the whole activity.
	        WindowManager.LayoutParams lp = window.getAttributes();
	        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
	        window.setAttributes(lp);
	        
			tryAgain = (TextView) findViewById(R.id.tv_network_dialog_try);
			quit = (TextView) findViewById(R.id.tv_network_dialog_quit);
			tryAgain.setOnClickListener(this);
			quit.setOnClickListener(this);
		}
		
		

		@Override
		public void setCancelable(boolean flag) {
			super.setCancelable(flag);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_network_dialog_try:
				// The retry dismisses the dialog only when a network is found. Otherwise it stays,
				// since it is not cancelable.
				if(isNetworkAvailable(context)) {
					dismiss();
					init();
				}
				break;
			case R.id.tv_network_dialog_quit:
				application.destroyService();
				System.exit(0);
				break;
			}
			
		}
		
		
	}
	
	private GpsStatus.Listener listener = new GpsStatus.Listener() {
		
		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				if(gpsDialog != null) {
					gpsDialog.dismiss();
					gpsDialog = null;
				}
				// Detaches itself on the first GPS start, so waitLocation is not repeated for
				// later start events.
				if(listener != null) {
					LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					locationManager.removeGpsStatusListener(listener);
					
				}
				waitLocation();
				break;

			default:
				break;
			}
			
		}
	};
	
	/**
	 * 
	 * 查询是否开发了 GPS
	 */
	private boolean isGPSENable() {
		// 获取GPS当前信息
		String providers = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		// 判断 GPS 是否开启
		if(providers != null) {
			MyLog.i(TAG, "Settings");
			// The setting is a comma-separated provider list, and GPS counts as on when "gps"
			// appears in it.
			return providers.contains("gps");
		} else {
			return false;
		}
		
		
	}

	/**
	 * GPS 切换琢磨开启关闭
	 */
	private void toggleGPS() {
		MyLog.v(TAG, "open gps");
		Intent gpsIntent = new Intent();
		gpsIntent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
		gpsIntent.addCategory("android.intent.category.ALTERNATIVE");
		gpsIntent.setData(Uri.parse("custom:3"));
		try {

			PendingIntent.getBroadcast(this, 0, gpsIntent, 0).send();

		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}

	}

	
	private void checkGpsSetting() {
		
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With GPS off, a non-cancelable dialog stays up until the GPS_EVENT_STARTED listener
		// dismisses it.
		if(!isGPSENable()) {
			gpsDialog = new AlertGPSDialog(this, R.style.MyDialogStyle);
			gpsDialog.show();
			gpsDialog.setCancelable(false);
			
			
				locationManager.addGpsStatusListener(listener);
		} else {
			if(gpsDialog != null) {
				gpsDialog.dismiss();
				gpsDialog = null;
			}
			// Once GPS is on, the status listener is no longer needed and is dropped.
			if(listener != null) {
				locationManager.removeGpsStatusListener(listener);
				listener = null;
			}
			waitLocation();
		}
	}
	
	public void updateBreakCount(int count){
		if(count>0){
			double rates = 0.05 * count;
			breachTimes.setText("您已违约"+count+"次");
			rateView.setText("拼车费率：+"+Util.prerateFormat(rates));
		}
		
	}
	
	/**
	 * Scales to a fixed square per resolution, without keeping the aspect ratio. For example,
	 * 200x150 on "1080x1920" gives scales 0.54 and 0.72, producing 108x108. An unlisted string
	 * gives 48x48.
	 */
	private Bitmap scaleImg(Bitmap bm,String dpi){
		
		int width = bm.getWidth();
		int height = bm.getHeight();
		int newWidth;
		int newHeight;
		if(dpi.equals("720x1280")){
			newWidth = 72;
			newHeight = 72;
		}else if(dpi.equals("800x1280")){
			newWidth = 72;
			newHeight = 72;
		}else if(dpi.equals("1080x1920")){
			newWidth = 108;
			newHeight = 108;
		}else {// 默认为480x800分辨率
			newWidth = 48;
			newHeight = 48;
		}
		float scaleWidth = ((float)newWidth)/width;
		float scaleHeight = ((float)newHeight)/height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		
		return newbm;
	}

}
