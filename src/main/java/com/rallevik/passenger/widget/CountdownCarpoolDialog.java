/*
 * Shows a full-screen matching countdown for a carpool request. Each second a handler tick
 * advances a progress bar toward 90 and polls the matching state. A successful poll replaces the
 * waiting message with the matched car count and the server's message. On the 90th tick
 * carpoolFail stops polling and shows a continue button, which re-sends the start request through
 * the activity and restarts the count from zero. Cancel sends a cancel-match request and finishes
 * the activity. dismiss stops ticks and polling, and umengCase records which analytics page is
 * open so that page is the one closed.
 */
package com.rallevik.passenger.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.CarpoolInfoActivity;
import com.rallevik.passenger.R;
import com.rallevik.passenger.model.MatchStateModel;
import com.rallevik.passenger.net.QueryMatchingStateRequest;
import com.rallevik.passenger.net.SendCancelMatchRequest;
import com.rallevik.passenger.util.MyLog;

public class CountdownCarpoolDialog extends Dialog implements
		View.OnClickListener {
	private static final String TAG = "CountdownCarpoolDialog";
	private static final int COUNTDOWN_WHAT = 0;
	private static final int DELAYED_TIME = 1000;
	/**
	 * Number of ticks before matching is given up. With DELAYED_TIME at 1000 ms this is about 90
	 * seconds, and it is also the progress bar's maximum.
	 */
	private static final int MATCH_NUM = 90;
	private static final int QUERY_RESULT_WHAT = 1;
	private static final int STEP_ONE = 1;
	private static final int STEP_TWO = 2;
	private CarpoolInfoActivity activity;
	private SeekBar machProgress;
	private ImageView cancelIv, continueMatchIv;
	private TextView machMsgTv, machCarNumTv, bottomTv;
	private View machCarNumLay;
	private String userId;
	private QueryMatchingStateRequest queryMatchingStateRequest;
	/**
	 * False while a poll is in flight; queryMatchingState starts another only once the callback
	 * has set this back to true.
	 */
	private boolean isQueryCallback = false;
	private int countdownNum;
	/**
	 * Turns true on the first poll result of a round so the layout swap happens once, and is reset
	 * when matching continues.
	 */
	private boolean isStartCarpool = false;
	private int umengCase;

	public CountdownCarpoolDialog(Context context) {
		super(context);
	}

	public CountdownCarpoolDialog(CarpoolInfoActivity pActivity,
			String title, String pUserId) {
		super(pActivity, R.style.MyDialogStyle);
		activity = pActivity;
		this.userId = pUserId;
		setContentView(R.layout.countdown_carpool_dialog);
		MobclickAgent.onPageStart("7");
		MobclickAgent.onResume(activity);
		umengCase = STEP_ONE;
		// 设置全屏
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(lp);
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(title);
		cancelIv = (ImageView) findViewById(R.id.iv_countdown_cancel);
		cancelIv.setOnClickListener(this);
		machProgress = (SeekBar) findViewById(R.id.sb_countdown);
		machProgress.setMax(MATCH_NUM);
		// Disabled so the user cannot drag the bar; only the countdown moves it.
		machProgress.setEnabled(false);
		machMsgTv = (TextView) findViewById(R.id.tv_match_msg);
		machCarNumLay = findViewById(R.id.lay_match_car_num);
		machCarNumTv = (TextView) findViewById(R.id.tv_match_car_num);
		continueMatchIv = (ImageView) findViewById(R.id.iv_continue_match);
		continueMatchIv.setOnClickListener(this);
		bottomTv = (TextView) findViewById(R.id.tv_bottom_msg);
		countdownNum = 0;
		// The first tick fires one second after construction, with countdownNum starting from
		// zero.
		myHandler.sendEmptyMessageDelayed(COUNTDOWN_WHAT, DELAYED_TIME);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_countdown_cancel:
			MyLog.d(TAG, "iv_countdown_cancel");
			activity.stopOberservService();
			activity.setCanceled(true);
			// The cancel-match result is ignored, and the dialog closes and the activity finishes
			// without waiting for it.
			cancelCarpool();
			dismiss();
			activity.setNotRemoveRequest(true);
			activity.finish();
			break;
		case R.id.iv_continue_match:
			MyLog.d(TAG, "tv_continue_match");
			// Returns the view to its waiting state. carpoolFail already cleared
			// queryMatchingStateRequest, so the next tick builds a fresh request.
			continueMatchIv.setVisibility(View.GONE);
			machCarNumLay.setVisibility(View.GONE);
			machMsgTv.setVisibility(View.VISIBLE);
			bottomTv.setText("");
			activity.sendStartCarpoolRequest();
			isStartCarpool = false;
			countdownNum = 0;
			myHandler.sendEmptyMessageDelayed(COUNTDOWN_WHAT, DELAYED_TIME);
			MobclickAgent.onPageEnd("9");
			MobclickAgent.onPause(activity);
			MobclickAgent.onPageStart("7");
			MobclickAgent.onResume(activity);
			umengCase = STEP_ONE;
			break;
		default:
			break;
		}
	}

	/**
	 * The back key is swallowed, so the dialog can only be left through its buttons.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void carpoolFail() {
		// 移除倒计时方法
		myHandler.removeMessages(COUNTDOWN_WHAT);
		stopQueryMatchingState();
		continueMatchIv.setVisibility(View.VISIBLE);
		activity.stopOberservService();
		MobclickAgent.onPageEnd("7");
		MobclickAgent.onPause(activity);
		MobclickAgent.onPageStart("9");
		MobclickAgent.onResume(activity);
		umengCase = STEP_TWO;
	}

	private void cancelCarpool() {
		new SendCancelMatchRequest(
				new SendCancelMatchRequest.SendCancelMatchRequestInterface() {

					@Override
					public void onSendCancelMatchResult(
							boolean isSuccess) {
					}
				}, userId).start();
	}

	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COUNTDOWN_WHAT:
				// Example: ticks 1 to 89 set the progress, poll and reschedule. Tick 90 sets
				// progress 90 and calls carpoolFail without rescheduling, so the chain ends and
				// countdownNum never passes 90.
				countdownNum++;
				if (countdownNum < MATCH_NUM) {
					machProgress.setProgress(countdownNum);
					queryMatchingState();
					myHandler.sendEmptyMessageDelayed(COUNTDOWN_WHAT,
							DELAYED_TIME);
				} else if (countdownNum == MATCH_NUM) {
					machProgress.setProgress(countdownNum);
					carpoolFail();
				}
				break;
			case QUERY_RESULT_WHAT:
				if (!isStartCarpool) {
					machCarNumLay.setVisibility(View.VISIBLE);
					machMsgTv.setVisibility(View.GONE);
					isStartCarpool = true;
				}
				MatchStateModel msm = (MatchStateModel) msg.obj;
				machCarNumTv.setText(msm.getMatchNumber());
				bottomTv.setText(msm.getMessage());
				break;
			default:
				break;
			}
		}
	};

	private void queryMatchingState() {
		// The first call builds the request and starts it, and setIsNew runs only after that first
		// start, so it affects only later starts. A tick that finds a poll still pending skips
		// polling rather than queuing another.
		if (queryMatchingStateRequest == null) {
			isQueryCallback = false;
			queryMatchingStateRequest = new QueryMatchingStateRequest(
					new QueryMatchingStateRequest.QueryMatchingStateInterface() {

						@Override
						public void onQueryMatchingStateResult(
								boolean isSuccess,
								MatchStateModel matchStateModel) {
							if (isSuccess) {
								Message msg = myHandler
										.obtainMessage(QUERY_RESULT_WHAT);
								msg.obj = matchStateModel;
								msg.sendToTarget();
							}
							// Set whether or not the poll succeeded, so a failed poll does not
							// block later ones.
							isQueryCallback = true;
						}
					}, "1");
			queryMatchingStateRequest.start();
			queryMatchingStateRequest.setIsNew("0");
		} else if (isQueryCallback) {
			isQueryCallback = false;
			queryMatchingStateRequest.start();
		}
	}

	private void stopQueryMatchingState() {
		// Nulling the field makes the next queryMatchingState build a new request.
		if (queryMatchingStateRequest != null) {
			queryMatchingStateRequest.stop();
			queryMatchingStateRequest = null;
		}
	}

	public void dismiss() {
		super.dismiss();
		// At 90 the tick chain has already ended, so only an earlier dismiss has a pending tick to
		// remove.
		if (countdownNum < MATCH_NUM) {
			myHandler.removeMessages(COUNTDOWN_WHAT);
		}
		stopQueryMatchingState();
		if(umengCase==STEP_ONE){
			MobclickAgent.onPageEnd("7");
			MobclickAgent.onPause(activity);
		}else{
			MobclickAgent.onPageEnd("9");
			MobclickAgent.onPause(activity);
		}
	}
}
