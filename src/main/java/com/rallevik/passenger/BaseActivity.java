/*
 * Base screen that ties each activity to the shared PassengerApplication. It records itself as the
 * current activity on create and resume, and reports its paused state to the application. It
 * offers a start/stop pair for a loading dialog. If the application holds no city model when a
 * screen is created, it relaunches the package's launch activity with CLEAR_TOP.
 */
package com.rallevik.passenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.rallevik.passenger.widget.LoadingProgressDialog;

public class BaseActivity extends Activity {

	private LoadingProgressDialog loadingDialog;

	protected PassengerApplication application;

	/**
	 * 开启网络请求对话框
	 */
	public void startLoadingDialog() {
		loadingDialog = LoadingProgressDialog.createDialog(this);
		loadingDialog.setMessage("");
		loadingDialog.show();
	}

	/**
	 * 关闭网络请求对话框
	 */
	public void stopLoadingDialog() {
		// Only a visible dialog is dismissed and dropped, so calling stop without a prior start
		// does nothing.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The application checks this flag before showing its server-error dialog, so a paused
		// screen never gets one.
		application.setPaused(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		application.setPaused(false);

		application.setCurrentActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (PassengerApplication) getApplication();

		// 设置当前Activity
		application.setCurrentActivity(this);

		if (application.getCityModel() == null) { // 没有城市数据,重新启动程序
			Intent i = getPackageManager().getLaunchIntentForPackage(
					getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}

}
