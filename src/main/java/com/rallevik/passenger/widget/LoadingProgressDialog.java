/*
 * Shows a waiting dialog whose image spins with the progress_round animation, started in the
 * constructor, above a text line set through setMessage.
 */
package com.rallevik.passenger.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallevik.passenger.R;

/**
 * 网络请求时的等待对话框: 转动的图片和一行提示文字
 */
public class LoadingProgressDialog extends Dialog {

	private TextView msgTv;

	public LoadingProgressDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.progress_dialog);
		ImageView loadingImg = (ImageView) findViewById(R.id.loadingImageView);
		loadingImg.startAnimation(AnimationUtils.loadAnimation(context, R.anim.progress_round));
		msgTv = (TextView) findViewById(R.id.tv_loadingmsg);
	}

	public static LoadingProgressDialog createDialog(Context context) {
		// Always uses MyDialogStyle, so callers need only a context.
		return new LoadingProgressDialog(context, R.style.MyDialogStyle);
	}

	/**
	 * 设置提示文字
	 */
	public void setMessage(String msg) {
		// The text view is looked up in the constructor, so this works before or after show.
		msgTv.setText(msg);
	}
}
