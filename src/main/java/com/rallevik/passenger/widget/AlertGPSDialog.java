/*
 * Shows a GPS prompt with two buttons. One dials the customer-service number saved in Preferences,
 * or shows a toast when none is saved. The other opens the system location settings.
 */
package com.rallevik.passenger.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.rallevik.passenger.R;
import com.rallevik.passenger.util.MyLog;
import com.rallevik.passenger.util.Preferences;
import com.rallevik.passenger.util.Util;

/**
 * GPS 未开启时的提示. 两个按钮都不关闭对话框: 调用者在 GPS 启动后关闭它.
 */
public class AlertGPSDialog extends Dialog implements View.OnClickListener {
	private static final String TAG = "AlertGPSDialog";
	private Context context;

	public AlertGPSDialog(Context context, int theme) {
		super(context, theme);
		// This context is kept to read Preferences, place the call and open settings. The settings
		// Intent has no new-task flag, so the context should be an Activity.
		this.context = context;
		setContentView(R.layout.alert_gps_dialog);
		findViewById(R.id.alert_dialog_tel).setOnClickListener(this);
		findViewById(R.id.alert_dialog_set).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 拨打客服电话, 号码在客服电话请求成功后才有
		case R.id.alert_dialog_tel:
			MyLog.d(TAG, "alert_dialog_tel");
			// The number is read on each tap, so a number saved after the dialog opened is still
			// used.
			String phoneNum = new Preferences(context).getServicePhone();
			if (phoneNum != null) {
				Util.callPhone(context, phoneNum);
			} else {
				Toast.makeText(context, "客服暂未开通", Toast.LENGTH_SHORT).show();
			}
			break;
		// 打开定位设置
		case R.id.alert_dialog_set:
			MyLog.d(TAG, "alert_dialog_set");
			context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			break;
		default:
			break;
		}
	}
}
