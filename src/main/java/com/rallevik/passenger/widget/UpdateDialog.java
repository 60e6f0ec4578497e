/*
 * Offers an update with two buttons. One opens the download address in whatever app handles it and
 * leaves the dialog up. The other dismisses the dialog and finishes the activity that opened it.
 */
package com.rallevik.passenger.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.rallevik.passenger.R;
import com.rallevik.passenger.util.MyLog;

/**
 * 强制升级提示. 升级用浏览器打开下载地址, 对话框留着; 不升级则关闭启动它的页面, 程序随之结束.
 */
public class UpdateDialog extends Dialog implements View.OnClickListener {
	private static final String TAG = "UpdateDialog";
	private Context context;
	/** 新版本下载地址 */
	private String url;

	public UpdateDialog(Context context, int theme, String url) {
		super(context, theme);
		this.context = context;
		this.url = url;
		setContentView(R.layout.update_dialog);
		findViewById(R.id.update_dialog_update).setOnClickListener(this);
		findViewById(R.id.update_dialog_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_dialog_update:
			MyLog.d(TAG, "update_dialog_update");
			// Uri.parse does not check the address, and a null url throws here.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			break;
		case R.id.update_dialog_cancel:
			MyLog.d(TAG, "update_dialog_cancel");
			// The context must be an Activity, because it is cast to one in order to finish it.
			dismiss();
			((Activity) context).finish();
			break;
		default:
			break;
		}
	}
}
