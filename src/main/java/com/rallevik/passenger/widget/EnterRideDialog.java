/*
 * Shows a full-screen dialog with the fare terms for the matched car (start price, unit price,
 * rate, plate) taken from the activity's CarpoolInfoModel. It offers three actions: phone the
 * driver, complain, or confirm boarding. Confirming dismisses the dialog, shows the activity's
 * loading dialog and starts a SetConfirmBillRequest for the current user and order. The result
 * comes back through mHandler, which stops the loading dialog and calls startCharge only on
 * success. The back key is swallowed, so it cannot close the dialog.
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
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.CarpoolInfoActivity;
import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.R;
import com.rallevik.passenger.model.CarpoolInfoModel;
import com.rallevik.passenger.net.SetConfirmBillRequest;
import com.rallevik.passenger.util.MyLog;
import com.rallevik.passenger.util.Util;

public class EnterRideDialog extends Dialog implements View.OnClickListener{
	
	private static final String TAG = "EnterRideDialog";
	private CarpoolInfoActivity activity;
	private TextView startingTv;
	private TextView univalentTv;
	private TextView ratesTv;
	private TextView plateTv;
	private TextView enterTv;
	private TextView complaintsTv;
	private ImageView phoneImg;
	private String phoneNumber;
	private PassengerApplication application;
	

	/**
	 * Sets no layout and no fields; only the two-argument constructor builds the views and reads
	 * the fare data.
	 */
	public EnterRideDialog(Context context) {
		super(context);
	}
	
	/**
	 * Ends the analytics page begun in the constructor; only the confirm button calls this in the
	 * shown code.
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		MobclickAgent.onPageEnd("15");
		MobclickAgent.onPause(activity);
	}
	
	public EnterRideDialog(CarpoolInfoActivity activity, PassengerApplication application) {
		super(activity, R.style.MyDialogStyle);
		this.activity = activity;
		this.application = application;
		setContentView(R.layout.enter_ride_dialog);
		MobclickAgent.onPageStart("15");
        MobclickAgent.onResume(activity);
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		initView();
	}

	private void initView() {
		startingTv = (TextView) findViewById(R.id.tv_ride_starting);
		univalentTv = (TextView) findViewById(R.id.tv_ride_univalent);
		ratesTv = (TextView) findViewById(R.id.tv_ride_rates);
		plateTv = (TextView) findViewById(R.id.tv_ride_plate);
		
		enterTv = (TextView) findViewById(R.id.tv_ride_enter_btn);
		enterTv.setOnClickListener(this);
		
		complaintsTv = (TextView) findViewById(R.id.tv_ride_complaints_btn);
		complaintsTv.setOnClickListener(this);
		
		phoneImg = (ImageView) findViewById(R.id.iv_ride_phone);
		phoneImg.setOnClickListener(this);
		
		// When the activity has no model yet, the labels keep their layout text and phoneNumber
		// stays null.
		CarpoolInfoModel info = activity.getCarpoolInfoModel();
		if(info != null) {
			setViewData(info);
		}
	}

	private void setViewData(CarpoolInfoModel info) {
		// Prices are shown through Util.round with two as the second argument, the same call used
		// for the totals in the meter and bill panels.
		startingTv.setText(Util.round(info.getStartPrice(), 2));
		univalentTv.setText(Util.round(info.getPrice(), 2));
		double rates = info.getPrerate();
		// The rate label turns to the hot03 colour only when the application reports a breach;
		// otherwise it keeps the layout colour.
		if(application.isBreach()) {
			ratesTv.setTextColor(activity.getResources().getColor(R.color.hot03));
		}
		ratesTv.setText(Util.prerateFormat(rates));
		plateTv.setText(info.getCarplate());
		// Stored for the phone icon; it is read from the model only once, when the dialog is
		// built.
		phoneNumber = info.getCarTel();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_ride_phone:
			MyLog.d(TAG, "iv_ride_phone");
			Util.callPhone(activity, phoneNumber);
			break;
		case R.id.tv_ride_enter_btn:
			MyLog.d(TAG, "tv_ride_enter_btn");
			// Dismissing comes before the request, so the loading dialog and any later charge
			// screen appear without this dialog on top.
			dismiss();
			sendConfirmBillRequest();
			break;
		case R.id.tv_ride_complaints_btn:
			MyLog.d(TAG, "tv_ride_complaints_btn");
			// COMPLAIN_FROM_OTHERS marks a complaint from this dialog; PaymentInfoView passes
			// COMPLAIN_FROM_CHARGE. The dialog stays open.
			activity.complatintDriver(ComplatintlInfoView.COMPLAIN_FROM_OTHERS);
			break;
		default:
			break;
		}
	}
	/**
	 * A Handler built with no arguments uses the Looper of the thread that constructs the dialog.
	 * Whatever thread the request reports on, the result is then handled on that thread, where the
	 * activity's views can be touched.
	 */
	private static final int CONFIRM_BILL_WHAT = 1;
	Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case CONFIRM_BILL_WHAT:
            	activity.stopLoadingDialog();
                // The callback boxes the boolean into msg.obj, and it is unboxed here; on false
                // only the loading dialog is stopped.
                boolean isSuccess = (Boolean)msg.obj;
                if(isSuccess) {
                	activity.startCharge();
                }
                break;

            default:
                break;
            }
        };
    };
	private void sendConfirmBillRequest() {
		activity.startLoadingDialog();
		// The user id and order id are read from the application at the moment of the click.
		SetConfirmBillRequest request = new SetConfirmBillRequest(new SetConfirmBillRequest.SetConfirmBillRequestInterface() {
			
			@Override
			public void onSetConfirmBillRequestResult(boolean isSuccess) {
				 Message msg = mHandler.obtainMessage(CONFIRM_BILL_WHAT);
				 msg.obj = isSuccess;
	             msg.sendToTarget();
			}
		},application.getUserId_2(),application.getOrderId());

		request.start();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the only way out through this class is the
		// confirm button.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
