/*
 * Shows a full-screen dialog where the passenger picks one of three ride options: one-person
 * carpool, two-person carpool, or no carpool. Each choice builds a Bundle holding a passenger
 * count and a carpool flag as strings, dismisses the dialog, then hands the Bundle to
 * CarpoolInfoActivity.startCarpoolRequest. The cancel icon dismisses and also finishes the host
 * activity. An analytics page is opened in the constructor and closed in dismiss(). Leaving the
 * window clears a flag on the shared PassengerApplication.
 */
package com.rallevik.passenger.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.CarpoolInfoActivity;
import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.R;
import com.rallevik.passenger.util.MyLog;

public class EnterCarpoolDialog extends Dialog implements View.OnClickListener {

	private static final String TAG = "EnterCarpoolDialogActivity";
	
	/**
	 * Keys for the Bundle handed to startCarpoolRequest; both values are strings, and "1" means
	 * one passenger under the first key but carpool under the second.
	 */
	public static final String PASSENGER_NUM_KEY = "passenger_number";
	public static final String IS_CARPOOL_KEY = "is_carpool";
	
	public static final String PASSENGER_NUM_ONE = "1";
	public static final String PASSENGER_NUM_TWO = "2";
	
	public static final String CARPOOL = "1";
	public static final String NO_CARPOOL = "0";
	
	private String title;
	private ImageView cancelImg;
	private ImageView oneIv;
	private ImageView twoIv;
	private ImageView notCarpoolIv;
	private CarpoolInfoActivity activity;
	private PassengerApplication application;


	/**
	 * Sets no content view and no fields; only the three-argument constructor builds the layout
	 * and wires the clicks.
	 */
	public EnterCarpoolDialog(Context context) {
		super(context);
	}

	public EnterCarpoolDialog(PassengerApplication application,
			CarpoolInfoActivity activity, String title) {
		super(activity, R.style.MyDialogStyle);
		this.application= application;
		this.activity = activity;
		this.title = title;
		// This page start is paired with onPageEnd in dismiss(), and every button path calls
		// dismiss().
		MobclickAgent.onPageStart("6");
        MobclickAgent.onResume(activity);
		setContentView(R.layout.enter_carpool_dialog);
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// MATCH_PARENT in both directions makes the dialog window cover the whole screen.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		initView();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		MobclickAgent.onPageEnd("6");
		MobclickAgent.onPause(activity);
	}
	
	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText(title);
		cancelImg = (ImageView) findViewById(R.id.iv_dialog_cancel);
		cancelImg.setOnClickListener(this);
		
		oneIv = (ImageView) findViewById(R.id.iv_carpool_01);
		oneIv.setOnClickListener(this);
		
		twoIv = (ImageView) findViewById(R.id.iv_carpool_02);
		twoIv.setOnClickListener(this);
		
		notCarpoolIv = (ImageView) findViewById(R.id.iv_no_carpool);
		notCarpoolIv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_dialog_cancel:
			MyLog.d(TAG, "iv_dialog_cancel");
			// Dismissing before finishing closes the dialog window while its host activity still
			// exists.
			dismiss();
			activity.finish();
			break;
		case R.id.iv_carpool_01:
			MyLog.d(TAG, "tv_carpool_01");
			// Example: the two-seat icon sends {passenger_number: "2", is_carpool: "1"};
			// no-carpool sends "1" and "0".
			Bundle one = new Bundle();
			one.putString(PASSENGER_NUM_KEY, PASSENGER_NUM_ONE);
			one.putString(IS_CARPOOL_KEY, CARPOOL);
			dismiss();
			activity.startCarpoolRequest(one);
			break;
		case R.id.iv_carpool_02:
			MyLog.d(TAG, "tv_carpool_02");
			Bundle two = new Bundle();
			two.putString(PASSENGER_NUM_KEY, PASSENGER_NUM_TWO);
			two.putString(IS_CARPOOL_KEY, CARPOOL);
			dismiss();
			activity.startCarpoolRequest(two);
			break;
		case R.id.iv_no_carpool:
			MyLog.d(TAG, "tv_no_carpool");
			Bundle three = new Bundle();
			three.putString(PASSENGER_NUM_KEY, PASSENGER_NUM_ONE);
			three.putString(IS_CARPOOL_KEY, NO_CARPOOL);
			dismiss();
			activity.startCarpoolRequest(three);
			break;

		default:
			break;
		}
	}
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		application.setHotTvPaused(false);
	}
}
