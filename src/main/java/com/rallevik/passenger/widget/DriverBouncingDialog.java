/*
 * Full-screen dialog showing a supplied image with three actions. Tapping the image dials the
 * given phone number through Util.callPhone. The wait button sends a try-again-wait request for
 * the application's current user and order and then closes the dialog. The complaints button asks
 * the activity to open the complaint flow with COMPLAIN_FROM_OTHERS. An analytics page is opened
 * on construction and closed in dismiss, and the back key is swallowed.
 */
package com.rallevik.passenger.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.CarpoolInfoActivity;
import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.R;
import com.rallevik.passenger.net.SetTryAgainWaitRequest;
import com.rallevik.passenger.util.MyLog;
import com.rallevik.passenger.util.Util;

public class DriverBouncingDialog extends Dialog implements View.OnClickListener {
	private static final String TAG = "DriverBouncingDialog";
	private String phone;
	private CarpoolInfoActivity activity;
	private PassengerApplication application;
	private TextView waitTv, complaintsTv;
	private ImageView msgImg;

	public DriverBouncingDialog(Context context) {
		super(context);
	}

	public DriverBouncingDialog(PassengerApplication pApplication,
			CarpoolInfoActivity pActivity, Bitmap bm, String phone) {
		super(pActivity, R.style.MyDialogStyle);
		this.activity = pActivity;
		this.application = pApplication;
		setContentView(R.layout.driver_bouncing_dialog);
		MobclickAgent.onPageStart("22");
		MobclickAgent.onResume(activity);
		this.phone = phone;
		// 设置全屏
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		waitTv = (TextView) findViewById(R.id.tv_bouncing_wait_btn);
		waitTv.setOnClickListener(this);
		complaintsTv = (TextView) findViewById(R.id.tv_bouncing_complaints_btn);
		complaintsTv.setOnClickListener(this);
		msgImg = (ImageView) findViewById(R.id.iv_bouncing_phone);
		msgImg.setImageBitmap(bm);
		msgImg.setOnClickListener(this);
	}

	/**
	 * Closing the analytics page here pairs it with the one opened in the constructor, whichever
	 * path dismisses the dialog.
	 */
	public void dismiss() {
		super.dismiss();
		MobclickAgent.onPageEnd("22");
		MobclickAgent.onPause(activity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_bouncing_phone:
			MyLog.d(TAG, "iv_bouncing_phone");
			Util.callPhone(activity, phone);
			break;
		case R.id.tv_bouncing_wait_btn:
			MyLog.d(TAG, "tv_bouncing_wait_btn");
			// 发送稍等请求。
			new SetTryAgainWaitRequest(
					new SetTryAgainWaitRequest.SetTryAgainWaitRequestInterface() {
						@Override
						public void onSetTryAgainWaitResult(
								boolean isSuccess) {
						}
					}, application.getUserId_2(),
					application.getOrderId()).start();
			// The dialog closes right after the request starts, and the request's result is
			// ignored.
			dismiss();
			break;
		case R.id.tv_bouncing_complaints_btn:
			MyLog.d(TAG, "tv_bouncing_complaints_btn");
			// This path does not dismiss the dialog itself.
			activity.complatintDriver(ComplatintlInfoView.COMPLAIN_FROM_OTHERS);
			break;
		default:
			break;
		}
	}

	/**
	 * Returning true for back leaves the three actions as the only way out.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
