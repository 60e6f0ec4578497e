/*
 * Shows one of three guide pictures, chosen by the viewCase passed to the three-argument
 * constructor. The theme argument is passed straight to Dialog.
 */
package com.rallevik.passenger.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.rallevik.passenger.R;

/**
 * 用三个代表不同情况的常量区分引导图 在initView中给ImageView加上OnClick用来dismiss
 * 同一个Dialog中根据情况设置不同的Background 点击的时候dismiss
 * 
 */
public class GuideDialog extends Dialog {
	public static final String TAG = "GuideView";
	/**
	 * Accepted viewCase values; any other int, including the default 0, matches no case and leaves
	 * the image with its layout background.
	 */
	public static final int START_CARPOOL = 1;
	public static final int CONSULT_MAP = 2;
	public static final int CONFIRM_GET_ON = 3;

	private Context context = null;

	private int viewCase;

	/**
	 * Sets no content view; initView runs only from the three-argument constructor.
	 */
	public GuideDialog(Context context) {
		super(context);
		this.context = context;
	}

	public GuideDialog(Context context, int theme, int viewCase) {
		super(context, theme);
		this.context = context;
		// viewCase must be assigned before initView, because the switch there reads it.
		this.viewCase = viewCase;
		setContentView(R.layout.guide_view);
		initView();
	}

	private void initView() {
		ImageView imageView = (ImageView) findViewById(R.id.iv_guide_view);
		switch (viewCase) {
		case START_CARPOOL:
			imageView.setBackgroundResource(R.drawable.ex_01);
			break;
		case CONSULT_MAP:
			imageView.setBackgroundResource(R.drawable.ex_02);
			break;
		case CONFIRM_GET_ON:
			imageView.setBackgroundResource(R.drawable.ex_03);
			break;
		}
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
