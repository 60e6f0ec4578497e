/*
 * Runs a full-screen search dialog: each edit of the text field sends a place search through
 * GetPoiRequest with the trimmed text. Successful results are posted to mHandler, stored in
 * poiList and pushed into the SelectPoiAdapter. Tapping a row passes the matching
 * TargetLocationModel to the SearchPoiResultInterface callback and dismisses the dialog. One
 * request object is created on the first keystroke and reused with a new keyword for each later
 * one. An analytics page opens in initView and closes in dismiss().
 */
package com.rallevik.passenger.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.MainActivity;
import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.R;
import com.rallevik.passenger.adpter.SelectPoiAdapter;
import com.rallevik.passenger.model.TargetLocationModel;
import com.rallevik.passenger.net.GetPoiRequest;

import java.util.List;

/**
 * 键盘输入界面
 * 
 */
public class KeyboardInputDialog extends Dialog implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = "KeyboardInputDialog";

	private Context mContext;

	private SearchPoiResultDialog.SearchPoiResultInterface callback;

	private ListView poiLv;

	private LinearLayout commonInput;

	private EditText inputEt;

	private ImageView cancelImg;

	private ImageView delImg;

	private List<TargetLocationModel> poiList;

	private SelectPoiAdapter adapter;

	private GetPoiRequest getPoiRequest;

	private PassengerApplication application;

	private MainActivity activity;

	/**
	 * Sets no layout; initView runs only from the five-argument constructor.
	 */
	public KeyboardInputDialog(Context context) {
		super(context);
	}

	/**
	 * The context supplies the theme, the resources for the adapter colour, and the analytics
	 * session.
	 */
	public KeyboardInputDialog(PassengerApplication application,
			MainActivity activity, Context context, int theme,
			SearchPoiResultDialog.SearchPoiResultInterface callback) {
		super(context, theme);
		this.mContext = context;
		this.application = application;
		this.callback = callback;
		this.activity = activity;
		initView();
	}

	@Override
	public void dismiss() {
		super.dismiss();
		MobclickAgent.onPageEnd("35");
		MobclickAgent.onPause(mContext);
	}

	private void initView() {
		setContentView(R.layout.keyboard_input_dialog);
		MobclickAgent.onPageStart("35");      
		MobclickAgent.onResume(mContext);    
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		// Asks for the soft keyboard to be visible when the dialog opens and pans the window
		// instead of resizing it.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		commonInput = (LinearLayout) findViewById(R.id.keyboard_input_title);
		inputEt = ((EditText) commonInput
				.findViewById(R.id.input_dialog_edittext2));
		inputEt.setVisibility(View.VISIBLE);
		delImg = (ImageView) commonInput
				.findViewById(R.id.input_dialog_del);
		delImg.setOnClickListener(this);
		// Making the field focusable and requesting focus lets the keyboard type into it at once.
		inputEt.setFocusable(true);
		inputEt.setFocusableInTouchMode(true);
		inputEt.requestFocus();
		delImg.setVisibility(View.VISIBLE);

		inputEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Fires on every change, including one made in code; trimming means "  cafe "
				// searches for "cafe".
				sendGetPoiRequest(s.toString().trim());
			}
		});

		cancelImg = (ImageView) commonInput
				.findViewById(R.id.input_dialog_call_or_cancel);
		cancelImg.setImageResource(R.drawable.add_cancel_main);
		cancelImg.setOnClickListener(this);

		poiLv = (ListView) findViewById(R.id.lv_keyboard_input_result);
		// The adapter receives poiList before any search has returned, while the field is still
		// null; rows arrive later through setPoiList.
		adapter = new SelectPoiAdapter(mContext, poiList, mContext
				.getResources().getColor(R.color.white));
		poiLv.setAdapter(adapter);
		poiLv.setOnItemClickListener(this);
	}

	private static final int POI_RESULT_WHAT = 0;
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case POI_RESULT_WHAT:
				// Replacing poiList keeps onItemClick indexing the same list the adapter was last
				// given.
				poiList = (List<TargetLocationModel>) msg.obj;
				adapter.setPoiList(poiList);
				break;

			default:
				break;
			}
		};
	};

	private void sendGetPoiRequest(String keyword) {
		// Built lazily on the first edit with that keyword; later edits reuse the object and
		// change only its keyword.
		if (getPoiRequest == null) {
			getPoiRequest = new GetPoiRequest(new GetPoiRequest.GetPoiInterface() {

				@Override
				public void onGetPoiResult(boolean success,
						List<TargetLocationModel> list) {
					// A failed search posts nothing, so the previously shown results stay on
					// screen.
					if (success) {
						Message msg = mHandler
								.obtainMessage(POI_RESULT_WHAT);
						msg.obj = list;
						msg.sendToTarget();
					}
				}
			}, application.getUserId_2(), keyword);
		}
		getPoiRequest.setKeyword(keyword);
		getPoiRequest.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.input_dialog_del:
			// Clearing the text fires afterTextChanged, so a search is also sent for the emptied
			// field.
			inputEt.setText("");
			break;
		case R.id.input_dialog_call_or_cancel:
			dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// position indexes poiList because that same list was last handed to the adapter.
		TargetLocationModel model = poiList.get(position);
		callback.onResult(true, model);
		dismiss();

	}
}
