/*
 * Shows a complaint image in a dialog over CarpoolInfoActivity. The back key is ignored, so
 * tapping the image is the only way out, and that tap both dismisses the dialog and finishes the
 * activity.
 */
package com.rallevik.passenger.widget;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rallevik.passenger.CarpoolInfoActivity;
import com.rallevik.passenger.R;
import com.rallevik.passenger.util.MyLog;

/**
 * Full-screen dialog showing the driver's complaint image. The ride is over by then, so a tap on
 * the image closes the dialog and finishes the activity.
 */
public class DriverComplaintDialog extends Dialog implements View.OnClickListener {
	private static final String TAG = "DriverComplaintDialog";
	private CarpoolInfoActivity activity;
	private ImageView msgImg;

	/**
	 * Takes the concrete CarpoolInfoActivity so that the image tap can finish it.
	 */
	public DriverComplaintDialog(CarpoolInfoActivity pActivity, Bitmap bm) {
		super(pActivity, R.style.MyDialogStyle);
		activity = pActivity;
		setContentView(R.layout.driver_complatint_dialog);
		// 设置全屏
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// FILL_PARENT is the older name of MATCH_PARENT.
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		msgImg = (ImageView) findViewById(R.id.iv_dirver_complaint_msg);
		msgImg.setImageBitmap(bm);
		msgImg.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_dirver_complaint_msg:
			MyLog.d(TAG, "iv_dirver_complaint_msg");
			// Dismissing before finishing keeps the dialog from outliving the activity's window.
			dismiss();
			activity.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Back is swallowed, so only the image closes the dialog.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		// All other keys keep the Dialog's normal handling.
		return super.onKeyDown(keyCode, event);
	}
}
