/*
 * Drives an in-layout complaint panel about a driver. It finds the panel's views and maps each
 * reason checkbox to a label; the enter button joins the checked labels and the free text into a
 * SetComplatintRequest, sent with the user id, order id, current location and dpi taken from the
 * application. The request result goes to mHandler, which stops the activity's loading dialog and,
 * on success, shows a DriverComplaintDialog built from the returned image. Analytics pages are
 * opened in initView and closed on clicks. setVisible and setGone show and reset the same panel
 * instead of rebuilding it.
 */
package com.rallevik.passenger.widget;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.CarpoolInfoActivity;
import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.R;
import com.rallevik.passenger.net.SetComplatintRequest;
import com.rallevik.passenger.util.MyLog;

import java.util.HashMap;
import java.util.Map;

public class ComplatintlInfoView implements View.OnClickListener {
	private static final String TAG = "ComplatintlInfoActivity";

	/**
	 * Message codes for mHandler: the success message carries the response map in obj, and the
	 * failure message carries nothing.
	 */
	private static final int COMPLATINT_TRUE_WHAT = 0;
	private static final int COMPLATINT_FALSE_WHAT = 1;
	public final static int COMPLAIN_FROM_OTHERS = 0;
	public final static int COMPLAIN_FROM_CHARGE = 1;
	private CarpoolInfoActivity activity;
	private PassengerApplication application;
	private View complatintInfo;
	private TextView enterTv, backTv;
	private EditText complatintContentEt;
	private RelativeLayout moreCharge, moreWay;
	private ImageView divider1, divider2;
	private int viewCase;
	/**
	 * Keys are the five reason checkboxes and values are the labels sent as the reason. The
	 * capacity of 3 is only a hint, so the map grows to hold five. Iteration order follows HashMap
	 * hashing, not on-screen order, so the joined reason string can list labels in any order.
	 */
	private HashMap<CheckBox, String> checkMap = new HashMap<CheckBox, String>(
			3);

	/**
	 * complainFrom should be COMPLAIN_FROM_CHARGE or COMPLAIN_FROM_OTHERS. It is stored before initView
	 * because initView reads it to choose the rows and the analytics page.
	 */
	public ComplatintlInfoView(PassengerApplication application,
			int complainFrom, CarpoolInfoActivity pActivity,
			View complatint, String title) {
		this.application = application;
		this.activity = pActivity;
		this.viewCase = complainFrom;
		this.complatintInfo = complatint;
		initView();
		TextView titleTv = (TextView) complatintInfo.findViewById(R.id.tv_title);
		titleTv.setText(title);
	}

	public void setVisible() {
		complatintInfo.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears every checkbox and the text field as well as hiding the panel, so the next setVisible
	 * starts from an empty complaint.
	 */
	public void setGone() {
		complatintInfo.setVisibility(View.GONE);
		for (Map.Entry<CheckBox, String> entry : checkMap.entrySet()) {
			entry.getKey().setChecked(false);
		}
		complatintContentEt.setText("");
	}

	/**
	 * Needs viewCase already set, because the charge case reveals the extra rows and their
	 * dividers and picks a different analytics page. In the other case those rows keep whatever
	 * visibility the layout gives them, while their checkboxes are still put in checkMap.
	 */
	private void initView() {
		moreCharge = (RelativeLayout) complatintInfo
				.findViewById(R.id.lay_complain_relayout_more_charge);
		moreWay = (RelativeLayout) complatintInfo
				.findViewById(R.id.lay_complain_relayout_more_way);
		divider1 = (ImageView) complatintInfo
				.findViewById(R.id.lay_complain_driver1);
		divider2 = (ImageView) complatintInfo
				.findViewById(R.id.lay_complain_driver2);
		checkMap.put(
				(CheckBox) complatintInfo
						.findViewById(R.id.cb_complatint_info_no_contact),
				"联系不上");
		checkMap.put(
				(CheckBox) complatintInfo
						.findViewById(R.id.cb_complatint_info_rejection),
				"司机拒载");
		checkMap.put(
				(CheckBox) complatintInfo
						.findViewById(R.id.cb_complatint_info_no_come),
				"司机没来");
		checkMap.put(
				(CheckBox) complatintInfo
						.findViewById(R.id.cb_complatint_info_more_way),
				"司机绕路");
		checkMap.put(
				(CheckBox) complatintInfo
						.findViewById(R.id.cb_complatint_info_more_charge),
				"司机乱收费");
		complatintContentEt = (EditText) complatintInfo
				.findViewById(R.id.et_complatint_info_content);
		enterTv = (TextView) complatintInfo
				.findViewById(R.id.tv_complatint_info_enter_btn);
		enterTv.setOnClickListener(this);
		backTv = (TextView) complatintInfo
				.findViewById(R.id.tv_complatint_info_back_btn);
		if (viewCase == COMPLAIN_FROM_CHARGE) {
			moreCharge.setVisibility(View.VISIBLE);
			moreWay.setVisibility(View.VISIBLE);
			divider1.setVisibility(View.VISIBLE);
			divider2.setVisibility(View.VISIBLE);
			// Only the charge case relabels the back button; otherwise the layout's text stays.
			backTv.setText("算了吧");
			MobclickAgent.onPageStart("43");
			MobclickAgent.onResume(activity);
		} else {
			MobclickAgent.onPageStart("44");
			MobclickAgent.onResume(activity);
		}
		backTv.setOnClickListener(this);
		// Giving the root view a click listener makes it clickable, so taps on the panel
		// background are consumed here and fall to the default case instead of reaching views
		// beneath.
		complatintInfo.setOnClickListener(this);
		complatintContentEt
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Focus on the text field opens its own analytics page, and losing focus
						// closes it, independently of the panel's page.
						if (hasFocus) {
							MobclickAgent.onPageStart("46");
							MobclickAgent.onResume(activity);
						} else {
							MobclickAgent.onPageEnd("46");
							MobclickAgent.onPause(activity);
						}

					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_complatint_info_enter_btn:
			MyLog.d(TAG, "tv_complatint_info_enter_btn");
			sendComplatintRequest();
			break;
		case R.id.tv_complatint_info_back_btn:
			MyLog.d(TAG, "tv_complatint_info_back_btn");
			activity.cancelComplatint();
			break;
		default:
			break;
		}
		// Runs after every click routed here, root-view taps included, and closes the analytics
		// page that initView opened for this viewCase.
		if (viewCase == COMPLAIN_FROM_CHARGE) {
			MobclickAgent.onPageEnd("43");
			MobclickAgent.onPause(activity);
		} else {
			MobclickAgent.onPageEnd("44");
			MobclickAgent.onPause(activity);
		}
	}

	private void sendComplatintRequest() {
		// Example: with two boxes checked, labelled A and B, the buffer holds A,B, with a trailing
		// comma that is stripped below to give A,B. With none checked the reason stays empty, yet
		// free text alone still lets the complaint through.
		StringBuffer reasons = new StringBuffer();
		for (Map.Entry<CheckBox, String> entry : checkMap.entrySet()) {
			if (entry.getKey().isChecked()) {
				reasons.append(entry.getValue());
				reasons.append(",");
			}
		}
		String content = complatintContentEt.getText().toString();
		// Stops only when there is neither a checked reason nor any typed text; then a toast is
		// shown and nothing is sent.
		if (reasons.length() == 0 && content.length() == 0) {
			Toast.makeText(activity, "请选择投诉内容", Toast.LENGTH_SHORT).show();
			return;
		}
		String reason = reasons.length() == 0 ? "" : reasons.deleteCharAt(
				reasons.length() - 1).toString();

		// The activity is told the complaint is complete and the loading dialog is started before
		// the request goes out. mHandler stops that dialog on either outcome.
		activity.complatintComplete();
		BDLocation location = application.getCurrentLocation();
		activity.startLoadingDialog();

		new SetComplatintRequest(
				new SetComplatintRequest.SetComplatintRequestInterface() {

					@Override
					public void onSetComplatintRequestResult(
							boolean isSuccess,
							HashMap<String, Object> map) {
						// The result is routed through mHandler so the dialog and loading-dialog
						// calls run on the handler's thread, whatever thread invokes this
						// callback.
						if (isSuccess) {
							Message msg = mHandler
									.obtainMessage(COMPLATINT_TRUE_WHAT);
							msg.obj = map;
							msg.sendToTarget();
						} else {
							mHandler.sendEmptyMessage(COMPLATINT_FALSE_WHAT);
						}
					}
				}, application.getUserId_2(),
				application.getOrderId(), reason,
				content, String
						.valueOf(location.getLongitude()), String
						.valueOf(location.getLatitude()),
				application.getDpi()).start();
	}

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructs this view.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COMPLATINT_TRUE_WHAT:
				activity.stopLoadingDialog();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				// The Bitmap stored under the msgimage key of the response map becomes the
				// dialog's image.
				DriverComplaintDialog dialog = new DriverComplaintDialog(
						activity, (Bitmap) (map.get("msgimage")));
				dialog.show();
				break;
			case COMPLATINT_FALSE_WHAT:
				activity.stopLoadingDialog();
				break;
			default:
				break;
			}
		}
	};
}
