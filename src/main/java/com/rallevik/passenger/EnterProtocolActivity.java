/*
 * Shows the protocol screen and, when the agree text is tapped, starts VerifyPhoneActivity for a
 * result. onActivityResult passes an OK result and its data on to this screen's caller, and closes
 * the screen whether or not verification succeeded.
 */
package com.rallevik.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rallevik.passenger.util.MyLog;

/**
 * 服务协议页面. 同意后进入手机号验证, 验证成功则把 RESULT_OK 交回启动者; 其他情况只关闭本页面.
 */
public class EnterProtocolActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "EnterProtocolActivity";
	/**
	 * Request code that ties the VerifyPhoneActivity reply back to onActivityResult.
	 */
	private static final int VERIFY_PHONE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.protocol_activity);
		findViewById(R.id.tv_protocol_agree).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_protocol_agree:
			MyLog.d(TAG, "tv_protocol_agree");
			startActivityForResult(new Intent(this, VerifyPhoneActivity.class), VERIFY_PHONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Replies carrying any other request code leave the screen open.
		if (requestCode == VERIFY_PHONE) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
			}
			finish();
		}
	}
}
