/*
 * Shows the details of one bill, whose id arrives in the intent extras under RECEIPT_ID_KEY.
 * onCreate binds the views and then starts a GetReceiptDetailRequest with the application's user
 * id. On success the callback posts the model to mHandler, which fills the text views through
 * setViewData. Tapping the bill layout closes the screen, and the pause and resume hooks report
 * page end and start to the analytics agent.
 */
package com.rallevik.passenger;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.model.ReceiptDetailModel;
import com.rallevik.passenger.net.GetReceiptDetailRequest;
import com.rallevik.passenger.util.MyLog;
import com.rallevik.passenger.util.Util;

/**
 * 我的账单详情界面
 * 
 */
public class BillInfoActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "BillInfoActivity";
	/**
	 * Extras key under which callers pass the bill id that loadingData sends with the request.
	 */
	public static final String RECEIPT_ID_KEY = "receiptid";

	/** 账单更新 */
	private static final int SHOW_DETIAL_WHAT = 1;

	private TextView billTime, geton, getoff, price, mileage, waitTime,
			useTime, rate, save, totalMoney, memo;

	private LinearLayout billInfoLayout;

	/** 需要获取的账单id */
	private String receiptId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_info);
		initView();

		Bundle b = getIntent().getExtras();
		// Must run after initView and before loadingData, because the request is built with this
		// id.
		receiptId = b.getString(RECEIPT_ID_KEY);

		loadingData();
	}

	private void initView() {
		billTime = (TextView) findViewById(R.id.tv_bill_info_date);
		geton = (TextView) findViewById(R.id.tv_bill_info_geton);
		getoff = (TextView) findViewById(R.id.tv_bill_info_getoff);
		price = (TextView) findViewById(R.id.tv_bill_info_price);
		mileage = (TextView) findViewById(R.id.tv_bill_info_mileage);
		waitTime = (TextView) findViewById(R.id.tv_bill_info_wait);
		useTime = (TextView) findViewById(R.id.tv_bill_info_usetime);
		rate = (TextView) findViewById(R.id.tv_bill_info_rate);
		save = (TextView) findViewById(R.id.tv_bill_info_save);
		totalMoney = (TextView) findViewById(R.id.tv_bill_info_money);
		memo = (TextView) findViewById(R.id.tv_bill_info_memo);
		billInfoLayout = (LinearLayout) findViewById(R.id.bill_info_layout);
		billInfoLayout.setOnClickListener(this);
	}

	/**
	 * 设置界面数据
	 */
	private void setViewData(ReceiptDetailModel model) {
		// Each line joins a label string resource with a formatted value; price and total are
		// rounded to two decimals through Util.round, and times are given in seconds and shown as
		// minutes.
		billTime.setText(Util.timeFormat(model.getBillTime(),
				"yyyy-MM-dd HH:mm"));
		geton.setText(getResources().getString(R.string.goon_position)
				+ model.getGeton());
		getoff.setText(getResources().getString(R.string.gooff_position)
				+ model.getGetoff());
		price.setText(getResources().getString(R.string.price)
				+ Util.round(model.getPrice(), 2));
		mileage.setText(getResources().getString(R.string.mileage)
				+ Util.distanceFormatKM(model.getMileage()));
		waitTime.setText(getResources().getString(R.string.wait)
				+ Util.secondsToMinutes(model.getWaitTime()));
		useTime.setText(getResources().getString(R.string.usetime)
				+ Util.secondsToMinutes(model.getTimeCon()));
		rate.setText(getResources().getString(R.string.rate)
				+ Util.prerateFormat(model.getRate()));
		save.setText(getResources().getString(R.string.saving1)
				+ model.getSaving() + getResources()
				.getString(R.string.saving2));

		// The total is shown without a label, unlike the other fields.
		totalMoney.setText(Util.round(model.getAmount(), 2));
		memo.setText(model.getMemo());
	}

	/**
	 * 获取账单详情
	 */
	private void loadingData() {
		MyLog.d(TAG, "get bill detail");

		new GetReceiptDetailRequest(
				new GetReceiptDetailRequest.GetReceiptDetailRequestInterface() {
					@Override
					public void onGetReceiptDetailResult(boolean isSuccess,
							ReceiptDetailModel model) {
						// A failed result posts nothing, so the views keep their layout text.
						if (isSuccess) {
							// The model is handed to mHandler instead of being set here, so
							// setViewData runs on the thread that owns the handler.
							Message msg = mHandler.obtainMessage(SHOW_DETIAL_WHAT);
							msg.obj = model;
							msg.sendToTarget();
						}
					}
				}, application.getUserId_2(), receiptId).start();
	}

	private void sharePaymentInfo() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Page end is reported before the agent's pause, the reverse of the start-then-resume
		// order in onResume.
		MobclickAgent.onPageEnd("34");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("34");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bill_info_layout:
			finish();
			break;

		}
	}

	/**
	 * Created as a field of the activity, so it is bound to the main looper; SHOW_DETIAL_WHAT
	 * carries a ReceiptDetailModel in obj.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_DETIAL_WHAT:
				setViewData((ReceiptDetailModel) msg.obj);
				break;
			}
		};
	};
}
