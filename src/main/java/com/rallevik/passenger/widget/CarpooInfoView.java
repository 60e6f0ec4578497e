/*
 * Drives the carpool information panel of CarpoolInfoActivity. The constructor takes the trip and
 * boarding-point models from the activity, binds the views and, when boarding data exists, fills
 * the boarding picture and road names. setResume shows the panel, starts analytics page "10",
 * fills both distances and registers callbacks that keep them current. setPause hides the panel,
 * ends that page and unregisters both callbacks, so the two are meant to be called in pairs. A tap
 * on the phone icon calls the car's number, and a tap on the map label asks the activity to switch
 * to the map.
 */
package com.rallevik.passenger.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.CarpoolInfoActivity;
import com.rallevik.passenger.R;
import com.rallevik.passenger.model.CarpoolInfoModel;
import com.rallevik.passenger.model.LocationImageModel;
import com.rallevik.passenger.util.MyLog;
import com.rallevik.passenger.util.Util;

public class CarpooInfoView implements View.OnClickListener {
	public static final String TAG = "CarpooInfoView";

	private View carpoolInfo;
	private ImageView phoneIv;
	private TextView plateTv;
	private TextView goMapTv;

	private CarpoolInfoActivity activity;
	private TextView passDistanceTv;
	private TextView driverDistanceTv;

	private CarpoolInfoModel carpoolInfoModel;
	private LocationImageModel locationImageModel;

	/**
	 * The activity must already hold its carpool model, because initView reads the plate from it.
	 * The boarding model may be null.
	 */
	public CarpooInfoView(CarpoolInfoActivity activity, View carpoolInfo) {
		this.activity = activity;
		this.carpoolInfo = carpoolInfo;
		carpoolInfoModel = activity.getCarpoolInfoModel();
		locationImageModel = activity.getLocationImageModel();
		
		// initView has to run before any setResume call, since setResume writes to the distance
		// views bound here.
		initView();
		
		// Without a boarding model, the boarding section keeps its layout defaults until
		// setGetOnCarImageData is called from outside.
		if(locationImageModel!=null){
			setGetOnCarImageData(locationImageModel);
		}
	}

	/**
	 * 设置上下车
	 * @param model
	 */
	public void setGetOnCarImageData(LocationImageModel model) {
		TextView geton1Tv = (TextView) carpoolInfo.findViewById(R.id.tv_carpool_info_geton_1);
		TextView geton2Tv = (TextView) carpoolInfo.findViewById(R.id.tv_carpool_info_geton_2);
		TextView getonPassTv = (TextView) carpoolInfo.findViewById(R.id.tv_carpool_info_pass);
		ImageView onCarIv = (ImageView) carpoolInfo.findViewById(R.id.iv_geton_car);
		
		// The picture loads through Util.loadingImage, so a failed download leaves the image
		// unchanged while the texts below are still set.
		Util.loadingImage(model.getRoadImage(), onCarIv, activity);

		TextView topRoadTv = (TextView) carpoolInfo.findViewById(R.id.tv_geton_top);
		TextView rightRoadTv = (TextView) carpoolInfo.findViewById(R.id.tv_geton_right);
		TextView bottomRoadTv = (TextView) carpoolInfo.findViewById(R.id.tv_geton_bottom);
		TextView leftRoadTv = (TextView) carpoolInfo.findViewById(R.id.tv_geton_left);
		
		geton1Tv.setText(model.getGeton1());
		geton2Tv.setText(model.getGeton2());
		getonPassTv.setText(model.getGetonOver());
		
		String topRoadName = model.getRoadName1();
		String rightRoadName = model.getRoadName2();
		String bottomRoadName = model.getRoadName3();
		String leftRoadName = model.getRoadName4();
		int roadType = model.getRoadType();

		setRoadName(roadType, topRoadTv, rightRoadTv, bottomRoadTv, leftRoadTv, topRoadName, rightRoadName, bottomRoadName, leftRoadName);

	}

	private void setRoadName(int roadType, TextView topRoadTv, TextView rightRoadTv, TextView bottomRoadTv, TextView leftRoadTv,
            String topRoadName, String rightRoadName, String bottomRoadName, String leftRoadName) {
		// Top and bottom road names are shown one character per line through
		// textHorizontalToVertical, while left and right names stay horizontal. A null name leaves
		// that label's current text.
		if (topRoadName != null) {
		    topRoadTv.setText(Util.textHorizontalToVertical(topRoadName));
		}
		if (rightRoadName != null) {
            rightRoadTv.setText(rightRoadName);
        }
		if (bottomRoadName != null) {
            bottomRoadTv.setText(Util.textHorizontalToVertical(bottomRoadName));
        }
		if (leftRoadName != null) {
            leftRoadTv.setText(leftRoadName);
        }
	}

	private void initView() {

		phoneIv = (ImageView) carpoolInfo.findViewById(R.id.iv_carpool_info_phone);
		phoneIv.setOnClickListener(this);
		plateTv = (TextView) carpoolInfo.findViewById(R.id.tv_carpool_info_carplate);
		goMapTv = (TextView) carpoolInfo.findViewById(R.id.tv_carpool_info_gomap);
		goMapTv.setOnClickListener(this);

		passDistanceTv = (TextView) carpoolInfo.findViewById(R.id.tv_carpool_info_pass_distance);
		driverDistanceTv = (TextView) carpoolInfo.findViewById(R.id.tv_carpool_info_driver_distance);
		
		plateTv.setText(carpoolInfoModel.getCarplate());
	}

	public void setPause() {
		// Removing both distance callbacks stops updates from reaching the views while the panel
		// is hidden. The two analytics calls match onPageStart and onResume in setResume.
		carpoolInfo.setVisibility(View.GONE);
		activity.unSetDriverDistanceChangedCallback();
		activity.unSetPassengerDistanceChangedCallback();
		
		MobclickAgent.onPageEnd("10");
		MobclickAgent.onPause(activity);
	}

	public void setResume() {
		MobclickAgent.onPageStart("10");
		MobclickAgent.onResume(this.activity);
		carpoolInfo.setVisibility(View.VISIBLE);
		// The current distances are written first, so the panel is filled at once rather than only
		// after the next change.
		driverDistanceTv.setText(activity.getDriverDistance());
		passDistanceTv.setText(activity.getPassengerDistance());
		
		activity.setOnDriverDistanceChangedCallback(new CarpoolInfoActivity.OnDriverDistanceChangedInterface() {
			@Override
			public void onDistanceChanged(String distance) {
				driverDistanceTv.setText(distance);
			}
		});

		activity.setOnPassengerDistanceChangedCallback(new CarpoolInfoActivity.OnPassengerDistanceChangedInterface() {
			@Override
			public void onDistanceChanged(String distance) {
				passDistanceTv.setText(distance);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Clicks on any other view ID fall to default and do nothing.
		switch (v.getId()) {
		case R.id.iv_carpool_info_phone:
			MyLog.d(TAG, "iv_carpool_info_phone");
			Util.callPhone(activity, carpoolInfoModel.getCarTel());
			break;
		case R.id.tv_carpool_info_gomap:
			MyLog.d(TAG, "tv_carpool_info_gomap");
			activity.switchCarpoolInfoToMap();
			
			break;
		default:
			break;
		}
	}
}
