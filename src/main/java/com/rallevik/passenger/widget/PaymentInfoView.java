/*
 * Fills the final bill panel once from the ChargingModel given to the constructor, with no later
 * updates. The fields shown are boarding date, boarding and drop-off places, price, distance, wait
 * time, driving time, rate, saving and total. Most labels are a resource string followed by the
 * formatted value. The finish button closes the activity, and the complaint button asks the
 * activity to open a complaint marked as coming from the charge. After either button, the
 * analytics page started in the constructor is ended.
 */
package com.rallevik.passenger.widget;

import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.CarpoolInfoActivity;
import com.rallevik.passenger.R;
import com.rallevik.passenger.model.ChargingModel;
import com.rallevik.passenger.util.MyLog;
import com.rallevik.passenger.util.Util;

public class PaymentInfoView implements View.OnClickListener {

	private static final String TAG = "PaymentInfoView";
	private CarpoolInfoActivity activity;
	private View paymentInfo;

	/** 日期 */
	private TextView dateTv;
	/** 上车地点 */
	private TextView onPossitionTv;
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
	/** 节省金额 */
	private TextView savingTv;
	/** 合计金额 */
	private TextView moneyTv;
	/** 完成 */
	private TextView enterTv;
	/** 投诉 */
	private TextView complatintTv;

	/**
	 * A null charge leaves the labels with their layout text, though the panel is still made
	 * visible.
	 */
	public PaymentInfoView(CarpoolInfoActivity activity, View paymentInfo, ChargingModel charge) {
		this.activity = activity;
		this.paymentInfo = paymentInfo;
		MobclickAgent.onPageStart("18");
		MobclickAgent.onResume(this.activity);
		
		// initView must run before setViewData, because it binds the TextViews that setViewData
		// writes.
		initView();
		setViewData(charge);
	}

	private void initView() {
		// The panel is shown here, as soon as the object is built, with no separate resume call as
		// in MeterInfoView.
		paymentInfo.setVisibility(View.VISIBLE);
		dateTv = (TextView) paymentInfo.findViewById(R.id.tv_payment_into_date);

		onPossitionTv = (TextView) paymentInfo
				.findViewById(R.id.tv_payment_into_geton);

		getOffPossitionTv = (TextView) paymentInfo
				.findViewById(R.id.tv_payment_into_getoff);

		univalentTv = (TextView) paymentInfo
				.findViewById(R.id.tv_payment_into_price);

		waitTv = (TextView) paymentInfo.findViewById(R.id.tv_payment_into_wait);

		mileageTv = (TextView) paymentInfo
				.findViewById(R.id.tv_payment_into_mileage);

		timeTv = (TextView) paymentInfo
				.findViewById(R.id.tv_payment_into_usetime);

		rateTv = (TextView) paymentInfo.findViewById(R.id.tv_payment_into_rate);

		savingTv = (TextView) paymentInfo
				.findViewById(R.id.tv_payment_into_save);

		moneyTv = (TextView) paymentInfo
				.findViewById(R.id.tv_payment_into_money);

		enterTv = (TextView) paymentInfo
				.findViewById(R.id.tv_payment_into_enter);
		enterTv.setOnClickListener(this);

		complatintTv = (TextView) paymentInfo
				.findViewById(R.id.tv_payment_into_complain);
		complatintTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_payment_into_enter:
			MyLog.d(TAG, "tv_payment_info_enter_btn");
			activity.finish();
			break;
		case R.id.tv_payment_into_complain:
			MyLog.d(TAG, "tv_payment_info_complatint_btn");
			// COMPLAIN_FROM_CHARGE marks a complaint from the bill panel; EnterRideDialog passes
			// COMPLAIN_FROM_OTHERS.
			activity.complatintDriver(ComplatintlInfoView.COMPLAIN_FROM_CHARGE);
			break;
		default:
			break;
		}
		// Runs after whichever case matched, so the analytics page also ends when the complaint
		// button is pressed.
		MobclickAgent.onPageEnd("18");
		MobclickAgent.onPause(this.activity);
	}

	private void setViewData(ChargingModel charge) {
		if (charge != null) {
			// The boarding time is formatted to the minute with the pattern shown.
			dateTv.setText(Util.timeFormat(charge.getGetonTime(),
					"yyyy-MM-dd HH:mm"));
			// Each label reads a resource string and appends the value, so the text shows its
			// caption and the place or amount together.
			onPossitionTv.setText(activity.getResources().getString(
					R.string.goon_position)
					+ charge.getGeton());
			getOffPossitionTv.setText(activity.getResources().getString(
					R.string.gooff_position)
					+ charge.getGetoff());
			univalentTv.setText(activity.getResources()
					.getString(R.string.price)
					+ Util.round(charge.getPrice(), 2));
			mileageTv.setText(activity.getResources().getString(
					R.string.mileage)
					+ Util.distanceFormatKM(charge.getMileage()));
			waitTv.setText(activity.getResources().getString(R.string.wait)
					+ Util.secondsToMinutes(charge.getWaitTime()));

			timeTv.setText(activity.getResources().getString(R.string.usetime)
					+ Util.secondsToMinutes(charge.getTimeCon()));

			// The rate, saving and total are written without a resource caption; the Util helpers
			// build the text.
			rateTv.setText(Util.buildPrerateStr(charge.getRate()));

			savingTv.setText(Util.buildSavingStr(charge.getSaving()));

			moneyTv.setText(Util.round(charge.getTotal(), 2));
		}
	}

}
