/*
 * Lets the user enter a phone number, request an SMS verification code for it, and submit the
 * number and code to bind the phone to the account. Two TextWatchers keep isRegularPhone and
 * isHaveVerifyCode current, and verifyCheckBtn enables the submit button only when both are true.
 * Pressing the get-code button starts a once-per-second countdown driven by mHandler, which locks
 * the phone field and the button until it runs out. Submitting runs SetUserTelnoRequest, whose
 * callback posts a success or failure message back to mHandler so the dialog, result and finish
 * are handled there.
 */
package com.rallevik.passenger;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.net.GetPhoneVerifyCodeRequest;
import com.rallevik.passenger.net.SetUserTelnoRequest;
import com.rallevik.passenger.util.MyLog;
import com.rallevik.passenger.util.Preferences;
import com.rallevik.passenger.util.Util;

/**
 * 验证手机号界面
 * 
 */
public class VerifyPhoneActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "VerifyPhoneActivity";
	/**
	 * This is the start value of num. Because the reset happens only at -1, the get-code button
	 * stays locked for 61 ticks, showing 60 down to 0.
	 */
	private static final int COUNTDOWN_NUM = 60;// 倒计时时间秒数
	private static final int COUNTDOWN_DELAY = 1000;// 倒计时时间隔

	/**
	 * These are the message IDs that mHandler switches on, and the three only need to differ from
	 * each other.
	 */
	private static final int RESET_COUNTDOWN_WHAT = 0;// 刷新倒计时消息ID
	private static final int VERIFY_SUCCESS_WHAT = 3;// 验证成功消息ID
	private static final int FAIL_VERIFY_WHAT = 4;// 验证失败消息ID

	private EditText phoneEt;
	private EditText codeEt;
	/**
	 * This is the suffix appended to the remaining seconds, and it is reloaded from resources on
	 * every tick.
	 */
	private String resetGet;
	private TextView getCodeTv;
	private TextView checkPhoneBtn;
	private Preferences myPreferences;

	private int num = COUNTDOWN_NUM;// 倒计时计数

	/**
	 * The phone watcher sets this from Util.isCellphone and the code watcher sets isHaveVerifyCode
	 * from non-empty input. Both start false and are read together by verifyCheckBtn.
	 */
	private boolean isRegularPhone = false;
	private boolean isHaveVerifyCode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_phone);
		myPreferences = new Preferences(this);
		initView();
	}

	private void initView() {
		phoneEt = (EditText) findViewById(R.id.et_verify_phone_num);
		// getCodeTv is assigned further down in initView, but this watcher only fires on later
		// edits, by which time it is set.
		phoneEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editText) {
				String phone = editText.toString();

				// A valid number enables the get-code button and turns it green, while anything
				// else disables it and turns it grey. The submit button is then rechecked because
				// it depends on this flag.
				if (Util.isCellphone(phone)) {

					isRegularPhone = true;
					getCodeTv.setEnabled(true);
					getCodeTv.setBackgroundResource(R.color.light_green);

				} else {

					isRegularPhone = false;
					getCodeTv.setEnabled(false);
					getCodeTv.setBackgroundResource(R.color.light_gray);

				}

				verifyCheckBtn();
			}

		});

		codeEt = (EditText) findViewById(R.id.et_verify_code);
		codeEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editText) {
				// Any non-empty code counts, and its length or format is not checked here.
				isHaveVerifyCode = editText.toString().length() > 0;

				verifyCheckBtn();
			}

		});

		getCodeTv = (TextView) findViewById(R.id.tv_verify_phone_get_verify_code);
		getCodeTv.setOnClickListener(this);

		checkPhoneBtn = (TextView) findViewById(R.id.tv_verify_phone_verify_btn);
		checkPhoneBtn.setOnClickListener(this);
	}

	/**
	 * This handler is built on the thread that constructs the activity, so the request callbacks
	 * reach the views only through messages posted to it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// 倒计时 刷新按钮
			case RESET_COUNTDOWN_WHAT:
				// For example, num 60 shows "60" plus the suffix and reposts. Each tick then
				// decrements, so the last locked frame shows 0, and on the next tick num is -1,
				// which unlocks the phone field and resets num to 60 for the next request.
				if (num > -1) {

					resetGet = getString(R.string.reset_get);
					getCodeTv.setText(num + resetGet);
					getCodeTv.setEnabled(false);
					phoneEt.setEnabled(false);
					getCodeTv.setBackgroundResource(R.color.light_gray);
					mHandler.sendEmptyMessageDelayed(RESET_COUNTDOWN_WHAT, COUNTDOWN_DELAY);
					num--;

				} else {

					phoneEt.setEnabled(true);
					num = COUNTDOWN_NUM;
					getCodeTv.setText("获取验证码");
					getCodeTv.setBackgroundResource(R.color.light_green);
					getCodeTv.setEnabled(true);

				}
				break;

			// 成功
			case VERIFY_SUCCESS_WHAT:
				stopLoadingDialog();
				// RESULT_OK tells the starting activity that the phone number was bound.
				setResult(RESULT_OK);
				finish();
				break;

			// 失败
			case FAIL_VERIFY_WHAT:
				stopLoadingDialog();
				// A failure is shown as a toast. The loading dialog is closed in both outcomes.
				showToast(R.string.verify_fail);
				break;

			default:
				break;
			}
		};
	};

	/**
	 * 
	 * 发起修改手机号请求
	 * 
	 * @param phoneNum
	 *            修改的手机号码
	 */

	private void setUserTelno(String phoneNum) {

		// The dialog stays up until mHandler receives VERIFY_SUCCESS_WHAT or FAIL_VERIFY_WHAT.
		startLoadingDialog();

		// The code is read from codeEt at this moment, so edits made after submitting do not
		// change this request.
		SetUserTelnoRequest setUserTelnoRequest = new SetUserTelnoRequest(
				new SetUserTelnoRequest.SetUserTelnoRequestInterface() {

					@Override
					public void onSetUserTelnoResult(boolean isSuccess, String userId) {
						MyLog.d(TAG, "Submit phone num");

						if (isSuccess) {
							// On success, the returned user id replaces the one held by the
							// application and by Preferences before the screen closes.
							application.setUserId(userId);
							myPreferences.setUserId(userId);
							mHandler.sendEmptyMessage(VERIFY_SUCCESS_WHAT);
						} else {
							mHandler.sendEmptyMessage(FAIL_VERIFY_WHAT);
						}

					}
				}, "-1",
				phoneNum, codeEt.getText().toString(), application.getDpi());

		setUserTelnoRequest.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// 获取验证码点击事件：开始倒计时并发起获取验证码请求
		case R.id.tv_verify_phone_get_verify_code:
			// The countdown starts at once, independent of the request. Because the request's
			// callback is empty, the lock runs its full length whether or not sending the code
			// succeeded.
			mHandler.sendEmptyMessage(RESET_COUNTDOWN_WHAT);

			GetPhoneVerifyCodeRequest getPhoneVerifyCodeRequest = new GetPhoneVerifyCodeRequest(
					new GetPhoneVerifyCodeRequest.GetPhoneVerifyCodeRequestInterface() {

						@Override
						public void onGetPhoneVerifyCodeResult(boolean isSuccess) {

						}
					}, phoneEt.getText().toString());
			getPhoneVerifyCodeRequest.start();
			break;

		// 验证提交点击事件
		case R.id.tv_verify_phone_verify_btn:

			setUserTelno(phoneEt.getText().toString());
			break;

		default:
			break;
		}

	}

	/**
	 * Toast提示
	 * 
	 * @param resId
	 */
	private void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Set the check button valid or invalid
	 */
	private void verifyCheckBtn() {
		if (isRegularPhone && isHaveVerifyCode) {

			checkPhoneBtn.setEnabled(true);
			checkPhoneBtn.setBackgroundResource(R.color.light_green);

		} else {

			checkPhoneBtn.setEnabled(false);
			checkPhoneBtn.setBackgroundResource(R.color.light_gray);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Page end and session pause pair with the calls in onResume under the same page label.
		MobclickAgent.onPageEnd("38");// 页面统计

		MobclickAgent.onPause(this);// 友盟分析
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("38");// 页面统计

		MobclickAgent.onResume(this);// 友盟分析
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the countdown, which would otherwise keep reposting itself.
		mHandler.removeMessages(RESET_COUNTDOWN_WHAT);
	}

}
