/*
 * Drives an already inflated panel that shows the live meter: drop-off place, unit price, wait
 * time, distance, driving time, rate and running total. setResume shows the panel, fills it from
 * the activity's current ChargingModel and registers a callback so each later charge change
 * refreshes it. setPause hides the panel, removes the callback and ends the analytics page started
 * in the constructor. The map link asks the activity to switch the meter for the map.
 */
package com.rallevik.passenger.widget;

import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.CarpoolInfoActivity;
import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.R;
import com.rallevik.passenger.model.ChargingModel;
import com.rallevik.passenger.util.MyLog;
import com.rallevik.passenger.util.Util;

/**
 * 计价器界面
 * 
 */
public class MeterInfoView implements View.OnClickListener {

	public static final String TAG = "MeterInfoView";

	private CarpoolInfoActivity activity;
	/** 下车地点 */
	private TextView getOffPossitionTv;
	/** 单价 */
	private TextView univalentTv;
	/** 等待时间 */
	private TextView waitTv;
	/** 行驶距离 */
	private TextView mileageTv;
	/** 行驶时间 */
	private TextView timeTv;
	/** 毁约费率 */
	private TextView rateTv;
	/** 合计金额 */
	private TextView moneyTv;
	/** 查看地图 */
	private TextView goMapTv;
	/**
	 * The root of the meter layout; every view lookup and the visibility changes go through it.
	 */
	private View meterInfo;

	private PassengerApplication application;

	/**
	 * The view must contain tv_title, which is filled after initView has bound the other labels.
	 */
	public MeterInfoView(PassengerApplication application,
			CarpoolInfoActivity activity, View view, String title) {
		this.application = application;
		this.activity = activity;
		MobclickAgent.onPageStart("16");
		MobclickAgent.onResume(this.activity);
		
		this.meterInfo = view;
		initView();
		TextView titleTv = (TextView) meterInfo.findViewById(R.id.tv_title);
		titleTv.setText(title);
	}

	private void initView() {
		getOffPossitionTv = (TextView) meterInfo
				.findViewById(R.id.tv_meter_info_getoff_posstion);

		univalentTv = (TextView) meterInfo
				.findViewById(R.id.tv_meter_info_univalent);

		waitTv = (TextView) meterInfo.findViewById(R.id.tv_meter_info_wait);

		mileageTv = (TextView) meterInfo
				.findViewById(R.id.tv_meter_info_mileage);

		timeTv = (TextView) meterInfo.findViewById(R.id.tv_meter_info_time);

		rateTv = (TextView) meterInfo.findViewById(R.id.tv_meter_info_rates);

		moneyTv = (TextView) meterInfo.findViewById(R.id.tv_meter_info_money);

		goMapTv = (TextView) meterInfo.findViewById(R.id.tv_meter_info_gomap);
		goMapTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_meter_info_gomap:
			MyLog.d(TAG, "tv_meter_info_gomap");
			activity.switchMeterInfoToMap();
			break;

		default:
			break;
		}
	}

	/**
	 * Each call registers a new callback on the activity, so showing the panel again resumes live
	 * updates.
	 */
	public void setResume() {
		meterInfo.setVisibility(View.VISIBLE);
		updateView(activity.getCharge());
		activity.setOnChargeChangedCallback(new CarpoolInfoActivity.OnChargeChangedInterface() {

			@Override
			public void onChargeChanged(ChargingModel charge) {
				updateView(charge);
			}
		});
	}
	
	public void setPause() {
		meterInfo.setVisibility(View.GONE);
		// Unregistering stops charge updates from rewriting the hidden panel.
		activity.unSetChargeChangedCallback();
		MobclickAgent.onPageEnd("16");
		MobclickAgent.onPause(this.activity);
	}

	/**
	 * A null charge leaves every label with its previous text.
	 */
	protected void updateView(ChargingModel charge) {
		if (charge != null) {
			getOffPossitionTv.setText(charge.getGetoff());
			univalentTv.setText(Util.round(charge.getPrice(), 2));
			// Wait time and driving time both go through secondsToMinutes; distance is formatted
			// in kilometres.
			waitTv.setText(Util.secondsToMinutes(charge.getWaitTime()));
			mileageTv.setText(Util.distanceFormatKM(charge.getMileage()));
			timeTv.setText(Util.secondsToMinutes(charge.getTimeCon()));

			// The light_green colour is set on a breach and is never reset here, so it stays for
			// all later updates.
			if (application.isBreach()) {
				rateTv.setTextColor(activity.getResources().getColor(R.color.light_green));
			}
			rateTv.setText(Util.buildPrerateStr(charge.getRate()));

			moneyTv.setText(Util.round(charge.getTotal(), 2));
		}
	}
}
