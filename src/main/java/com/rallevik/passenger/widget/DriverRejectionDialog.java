/*
 * Full-screen dialog with two actions. Cancel closes it and finishes the owning activity, and
 * complaints asks the activity to start the complaint flow with COMPLAIN_FROM_OTHERS while the
 * dialog stays open. The back key is swallowed, so one of these must be chosen.
 */
package com.rallevik.passenger.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.rallevik.passenger.CarpoolInfoActivity;
import com.rallevik.passenger.R;
import com.rallevik.passenger.util.MyLog;

public class DriverRejectionDialog extends Dialog implements View.OnClickListener {
	private static final String TAG = "DriverRejectionDialog";
	private CarpoolInfoActivity activity;
	private TextView cancelTv, complaintsTv;

	public DriverRejectionDialog(Context context) {
		super(context);
	}

	public DriverRejectionDialog(CarpoolInfoActivity pActivity) {
		super(pActivity, R.style.MyDialogStyle);
		activity = pActivity;
		setContentView(R.layout.driver_rejection_dialog);
		// 设置全屏
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		cancelTv = (TextView) findViewById(R.id.tv_rejection_cancel_btn);
		cancelTv.setOnClickListener(this);
		complaintsTv = (TextView) findViewById(R.id.tv_rejection_complaints_btn);
		complaintsTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_rejection_cancel_btn:
			MyLog.d(TAG, "tv_rejection_cancel_btn");
			// Dismissing before finish closes the dialog window while its owning activity is still
			// alive.
			dismiss();
			activity.finish();
			break;
		case R.id.tv_rejection_complaints_btn:
			MyLog.d(TAG, "tv_rejection_complaints_btn");
			activity.complatintDriver(ComplatintlInfoView.COMPLAIN_FROM_OTHERS);
			break;
		default:
			break;
		}
	}

	/**
	 * Back is consumed here; every other key goes to the default Dialog handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
