/*
 * Runs the map page of a carpool order inside CarpoolInfoActivity, in two modes: before boarding,
 * where the target is the pick-up point, and while riding, from updateToRateMapView on, where the
 * target is the drop-off point. setResume starts a request for the target point and a
 * driver-location request, and mHandler then restarts the driver request every second once its
 * previous call has answered. Request results are posted to mHandler, which stores the target or
 * redraws the driver marker. The first driver result that can be drawn adds the route, a red line
 * and the markers; later results move them and refit the zoom. setPause stops polling and drops
 * the activity callbacks that setResume installed.
 */
package com.rallevik.passenger.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.RouteOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKRoute;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.CarpoolInfoActivity;
import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.R;
import com.rallevik.passenger.model.CarpoolInfoModel;
import com.rallevik.passenger.model.ChargingModel;
import com.rallevik.passenger.model.DriverLocationModel;
import com.rallevik.passenger.model.TargetLocationModel;
import com.rallevik.passenger.net.GetDriverLocationRequest;
import com.rallevik.passenger.net.GetGetoffLocationRequest;
import com.rallevik.passenger.net.GetGetonLocationRequest;
import com.rallevik.passenger.util.MyLog;
import com.rallevik.passenger.util.Util;

/** 同城拼车信息界面 */
public class MapInfoView implements View.OnClickListener {
	/**
	 * Interval in ms between driver-location polls, and also the delay before the first poll after
	 * setResume.
	 */
	private static final int UPDATE_TIME = 1000;
	/**
	 * After any touch on the map, the pending poll is pushed 10 s out, so the next marker move and
	 * auto-zoom come later than they would at the 1 s pace.
	 */
	private static final int NO_OPERATE_TIME = 10000;
    /**
     * Message codes for mHandler; handleMessage switches on them, so they only need to be
     * distinct.
     */
    private static final int UPDATE_LOCATION_WHAT = 0;
    private static final int DRIVER_LOCATION_RESULT_WHAT = 2;
    private static final int GETON_LOCATION_RESULT_WHAT = 6;
    private static final int GETOFF_LOCATION_RESULT_WHAT = 7;
	
	private static final String TAG = "MapInfoView";
	/**
	 * Mode flag: initView sets it true and updateToRateMapView sets it false. It selects the
	 * target point, layouts, requests and activity callbacks used throughout.
	 */
	private boolean isNotRide = false;
	/**
	 * Set true when the current driver request answers, whether or not it succeeded; the polling
	 * step restarts the request only while it is true. Volatile because the request callback
	 * writes it and the handler's poll reads it.
	 */
	private volatile boolean driverIsCallBack = false;
	/**
	 * Each mode builds its requests only on its first setResume; later resumes reuse
	 * getDriverLocationRequest through the polling step.
	 */
	private boolean isCreateRideInfoRequest = false;
	private boolean isCreateNotRideInfoRequest = false;

	
	private View mapInfoView;
	private CarpoolInfoActivity activity;
	private BMapManager mBMapMan;
	private MKSearch mMKSearch;
	private MapView mMapView;
	private MapController mMapController;
	private MyOverlay mOverlay;
	private GetDriverLocationRequest getDriverLocationRequest;
	private GetGetonLocationRequest getGetonLocationRequest;
	private GetGetoffLocationRequest getGetoffLocationRequest;
	private PassengerApplication application;
	private CarpoolInfoModel carpoolInfoModel;
	private TextView carPlateTv;
	/**
	 * Null means the item is not yet in mOverlay. A null driverOverlay sends updateDriverOverlay
	 * into its first-time branch, and updateToRateMapView nulls both so the ride mode rebuilds its
	 * markers.
	 */
	private OverlayItem driverOverlay;
	private OverlayItem passengerOverlay;
	/**
	 * Line from the driver to the target, created on the first drawn driver result and refilled on
	 * each later one.
	 */
	private GraphicsOverlay redLineOverlay;
	/**
	 * Passenger arrow image, rotated into a new bitmap on each passenger update.
	 * updateToRateMapView recycles and nulls it, after which only the ride mode runs, and
	 * updatePassengerOverlay does not touch it in that mode.
	 */
	private Bitmap passengerImg;
	/**
	 * Filled from the geton/getoff results through mHandler; each stays null until its first
	 * successful result.
	 */
	private TargetLocationModel getoffLocation;
	private TargetLocationModel getonLocation;
	
    private View rideLayout;
    private View notRideLayout;
    private View driverInfoLay;
    private ImageView driverPhotoIv;
    private ImageView driverPhoneIv;
    private TextView driverDistanceTv;
    private TextView rideTimeTv;
    private TextView rideMoneyTv;
    private TextView rideMileageTv;
    private TextView ownerKmTv;
    private TextView carKmTv; 
    /**
     * Set by setResume/setPause and read through isResume().
     */
    private boolean isResume = false;
    
    /**
     * Handler() binds to the looper of the thread that builds this object, so request results
     * posted here change fields and overlays on that thread. The poll case posts itself again,
     * forming a loop that runs until stopUpdateData removes the message.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_LOCATION_WHAT:
                updateDriverLocationInfo();
                mHandler.sendEmptyMessageDelayed(UPDATE_LOCATION_WHAT, UPDATE_TIME);
                break;
            case DRIVER_LOCATION_RESULT_WHAT:
                // msg.obj carries the model from the driver request callback.
                updateDriverOverlay((DriverLocationModel) msg.obj);
                break;
            case GETON_LOCATION_RESULT_WHAT:
                getonLocation = (TargetLocationModel) msg.obj;
                break;
            case GETOFF_LOCATION_RESULT_WHAT:
                getoffLocation = (TargetLocationModel) msg.obj;
                break;

            default:
                break;
            }
        }
    };
	

	/**
	 * application must already have a current location, since initMap reads it without a null
	 * check.
	 */
	public MapInfoView(PassengerApplication application,CarpoolInfoActivity activity,View view){
		this.application = application;
		this.activity = activity;
		this.mapInfoView = view;
		mBMapMan = activity.getmBMapMan();
		mMKSearch = new MKSearch();
		mMKSearch.init(mBMapMan, new MySearchListener());// 此处可以改成实现了MKSearchListener的独立的类
		
		// Read before initView, which writes the car plate from it.
		carpoolInfoModel = activity.getCarpoolInfoModel();
		initMap();
		initView();
	}
	

    /**
     * mOverlay is created here, but it only reaches the map's overlay list in addRouteOverlay or a
     * driving-route result.
     */
    private void initMap() {
        mMapView = (MapView) mapInfoView.findViewById(R.id.bmapsView);
        mMapView.setBuiltInZoomControls(false);
        mMapView.setOnTouchListener(mapOnTouchListener);
        mMapController = mMapView.getController();

        // 设置中心点为乘客开始的位置
        BDLocation location = application.getCurrentLocation();
        // Degrees become the integer microdegrees GeoPoint takes; for example, latitude 31.2304
        // gives 31230400, and the cast drops any fraction.
        GeoPoint center = new GeoPoint((int) (location.getLatitude() * 1e6),(int) (location.getLongitude() * 1e6));
        
        mMapController.setCenter(center);
        mMapController.setZoom(17);
        // 初始化图层
        mOverlay = new MyOverlay(activity.getResources().getDrawable(R.drawable.map_green), mMapView);
    }
	
	/**
	 * Starts the view in the not-ride mode. The title comes from application's target location,
	 * which must be set by then.
	 */
	private void initView(){
	    isNotRide = true;
	    ((TextView)mapInfoView.findViewById(R.id.tv_title)).setText(application.getTargetLocation().getName());
        driverInfoLay = mapInfoView.findViewById(R.id.lay_map_driver_info);
        driverPhoneIv = (ImageView) mapInfoView.findViewById(R.id.iv_map_phone);
        driverPhoneIv.setOnClickListener(this);
        carPlateTv = (TextView) mapInfoView.findViewById(R.id.tv_map_carplate);
        driverDistanceTv = (TextView) mapInfoView.findViewById(R.id.tv_map_driver_distance);
        
        notRideLayout = mapInfoView.findViewById(R.id.lay_map_not_ride);
        notRideLayout.setOnClickListener(this);
        rideLayout = mapInfoView.findViewById(R.id.lay_map_ride);
        rideLayout.setOnClickListener(this);
        
        ownerKmTv = (TextView) mapInfoView.findViewById(R.id.tv_map_owner_km);
        carKmTv = (TextView) mapInfoView.findViewById(R.id.tv_map_car_km);
        rideMileageTv = (TextView) mapInfoView.findViewById(R.id.tv_map_mileage);
        rideMoneyTv = (TextView) mapInfoView.findViewById(R.id.tv_map_money);
        rideTimeTv = (TextView) mapInfoView.findViewById(R.id.tv_map_time);
        
        if(carpoolInfoModel != null){
            carPlateTv.setText(carpoolInfoModel.getCarplate());
        }
        passengerImg = BitmapFactory.decodeResource(activity.getResources(), R.drawable.walk_arrow);
	}
	
	/**
	 * Switches to the ride mode. Clearing the overlay list removes the route, red line and
	 * mOverlay, and nulling the markers makes the next drawn driver result rebuild everything
	 * against the drop-off point. isCreateRideInfoRequest is still false, so the next setResume
	 * builds the ride requests.
	 */
	public void updateToRateMapView(){
	    isNotRide = false;
	    rideLayout.setVisibility(View.VISIBLE);
	    notRideLayout.setVisibility(View.GONE);
	    driverInfoLay.setVisibility(View.GONE);
	    
	    stopRequest();
	    
	    mMapView.getOverlays().clear();
        mOverlay.removeAll();
        mMapView.refresh();
        driverOverlay = null;
        passengerOverlay = null;
        // Expects to run once while passengerImg is still set; it is null from here on.
        passengerImg.recycle();
        passengerImg = null;
        
        // The ride mode uses only the charge callback, which setResume installs.
        activity.unSetPassengerDistanceChangedCallback();
        activity.unSetDriverDistanceChangedCallback();
	}
	
	/**
	 * Only the driver request is stopped here; the geton/getoff requests are not.
	 */
	private void stopRequest(){
	    if (getDriverLocationRequest != null) {
            getDriverLocationRequest.stop();
        }
	}
	
	/**
	 * Releases the map view; setPause is expected to have run before it.
	 */
	public void setDestroy(){
	    mMapView.destroy();
        mMKSearch = null;
	}
	
	public void setPause(){
	    isResume = false;
        mMapView.onPause();
        mapInfoView.setVisibility(View.GONE);
        stopUpdateData();
        MobclickAgent.onPageEnd("12"); // 保证 onPageEnd 在onPause
        MobclickAgent.onPause(activity);
	}
	
	/**
     * 停止数据更新
     */
    public void stopUpdateData(){
        stopRequest();
        mHandler.removeMessages(UPDATE_LOCATION_WHAT);        
        if(isNotRide){
            activity.unSetDriverDistanceChangedCallback();
            activity.unSetPassengerDistanceChangedCallback();
        }else{
            activity.unSetChargeChangedCallback();
        }
    }
	
	public void setResume(){
		MobclickAgent.onPageStart("12"); // 统计页面
		MobclickAgent.onResume(this.activity);
	    isResume = true;
	    mapInfoView.setVisibility(View.VISIBLE);
		mMapView.onResume();
		
		// Forced true so the first poll can restart a driver request left over from an earlier
		// resume; createNotRideInfoRequest and createRideInfoRequest clear it again when they
		// build a fresh one.
		driverIsCallBack = true;
		if(isNotRide){
		    // Seeded from the activity's current values before the callbacks are set, so the
		    // labels are filled even if no change arrives.
		    carKmTv.setText(activity.getDriverDistance());
		    driverDistanceTv.setText(activity.getDriverDistance());
		    ownerKmTv.setText(activity.getPassengerDistance());
		    activity.setOnDriverDistanceChangedCallback(new CarpoolInfoActivity.OnDriverDistanceChangedInterface() {
                @Override
                public void onDistanceChanged(String distance) {
                    carKmTv.setText(distance);
                    driverDistanceTv.setText(distance);
                }
            });
		    activity.setOnPassengerDistanceChangedCallback(new CarpoolInfoActivity.OnPassengerDistanceChangedInterface() {
                @Override
                public void onDistanceChanged(String distance) {
                    ownerKmTv.setText(distance);
                }
            });
		    if(!isCreateNotRideInfoRequest){
		        createNotRideInfoRequest();
		    }
		}else{
			if(!isCreateRideInfoRequest){
			    createRideInfoRequest();
			}
		    // Shows the current charge at once; the callback below keeps it updated.
		    updateChargeView(activity.getCharge());
		    activity.setOnChargeChangedCallback(new CarpoolInfoActivity.OnChargeChangedInterface() {
                @Override
                public void onChargeChanged(ChargingModel charge) {
                    updateChargeView(charge);
                }
            });
		}
		// First poll 1 s out; handleMessage then repeats it every second.
		mHandler.sendEmptyMessageDelayed(UPDATE_LOCATION_WHAT, UPDATE_TIME);
	}
	
	/**
	 * The pick-up request is started once here and never restarted in this class, so getonLocation
	 * keeps its first successful value.
	 */
	private void createNotRideInfoRequest(){
	    isCreateNotRideInfoRequest = true;
	    getGetonLocationRequest = new GetGetonLocationRequest(new GetGetonLocationRequest.GetGetonLocationRequestInterface() {
            @Override
            public void onGetGetonLocationRequestResult(boolean result,
                    TargetLocationModel targetLocationModel) {
                if(result){
                    Message  msg = mHandler.obtainMessage(GETON_LOCATION_RESULT_WHAT);
                    msg.obj = targetLocationModel;
                    msg.sendToTarget();
                    
                }
            }
        }, application.getUserId_2(), application.getOrderId());
	    getGetonLocationRequest.start();
	    
	    // Cleared before start for the same reason as in updateDriverLocationInfo; the callback
	    // sets it true whether or not it succeeded.
	    driverIsCallBack = false;
        getDriverLocationRequest = new GetDriverLocationRequest(new GetDriverLocationRequest.GetDriverLocationRequestInterface() {
            @Override
            public void onGetDriverLocationRequestResult(boolean result,
                    DriverLocationModel driverLocationModel) {
                if (result) {          
                    Message  msg = mHandler.obtainMessage(DRIVER_LOCATION_RESULT_WHAT);
                    msg.obj = driverLocationModel;
                    msg.sendToTarget();
                }
                driverIsCallBack = true;
            }
        }, application.getUserId_2(), application.getDpi(), application.getOrderId());
        getDriverLocationRequest.start();
	}
    
    /**
     * Ride-mode counterpart: fetches the drop-off point once and builds a fresh driver request
     * that replaces the one stopped by updateToRateMapView.
     */
    private void createRideInfoRequest(){
    	isCreateRideInfoRequest = true;
        getGetoffLocationRequest = new GetGetoffLocationRequest(new GetGetoffLocationRequest.GetGetoffLocationRequestInterface() {
            @Override
            public void onGetGetoffLocationRequestResult(boolean result,
                    TargetLocationModel targetLocationModel) {
                if(result){
                    Message  msg = mHandler.obtainMessage(GETOFF_LOCATION_RESULT_WHAT);
                    msg.obj = targetLocationModel;
                    msg.sendToTarget();
                }
            }
        }, application.getUserId_2(), application.getOrderId());
        getGetoffLocationRequest.start();

        driverIsCallBack = false;
        getDriverLocationRequest = new GetDriverLocationRequest(new GetDriverLocationRequest.GetDriverLocationRequestInterface() {
            @Override
            public void onGetDriverLocationRequestResult(boolean result,
                    DriverLocationModel driverLocationModel) {
                if (result) {          
                    Message  msg = mHandler.obtainMessage(DRIVER_LOCATION_RESULT_WHAT);
                    msg.obj = driverLocationModel;
                    msg.sendToTarget();
                }
                driverIsCallBack = true;
            }
        }, application.getUserId_2(), application.getDpi(), application.getOrderId());
        getDriverLocationRequest.start();
    }
    
    /**
     * A tick with no answer yet does nothing, and the next tick checks again. For example, a
     * request started at 1 s that answers at 3.5 s makes the ticks at 2 s and 3 s skip, and the
     * tick at 4 s restarts it.
     */
    private void updateDriverLocationInfo() {
        if (driverIsCallBack) {
            // Cleared before the start, since the callback may set it again at once.
            driverIsCallBack = false;
            getDriverLocationRequest.start();
        }
    }
    
    /**
     * A null charge leaves the labels as they were. Util formats the mileage in km, rounds the
     * total to 2 decimals after ￥, and converts the time from seconds to minutes.
     */
    private void updateChargeView(ChargingModel model){
    	if(model != null){
    		rideMileageTv.setText(Util.distanceFormatKM(model.getMileage()));
    		rideMoneyTv.setText("￥"+Util.round(model.getTotal(), 2));
    		rideTimeTv.setText(Util.secondsToMinutes(model.getTimeCon()));
    	}
    }
    
    /**
     * Reached only from the first-time branch of updateDriverOverlay. In the not-ride mode it
     * requests a walking route from the passenger to the pick-up point, which arrives later in
     * onGetWalkingRouteResult, and marks the pick-up point; in the ride mode it marks only the
     * drop-off point. Adding mOverlay to the map here is what puts all markers on screen.
     */
    private void addRouteOverlay() {
        MyLog.i(TAG, "add RouteOverlay");
        if(isNotRide){
            // 调用步行路线规划
            BDLocation location = application.getCurrentLocation();
            MKPlanNode start = new MKPlanNode();
            start.pt = new GeoPoint((int) (location.getLatitude() * 1e6),(int) (location.getLongitude() * 1e6));
            MKPlanNode end = new MKPlanNode();
            end.pt = new GeoPoint((int) (getonLocation.getLat() * 1e6), (int) (getonLocation.getLng() * 1e6));
            mMKSearch.walkingSearch(null, start, null,end);
            // 添加上车位置
            GeoPoint p = new GeoPoint((int) (getonLocation.getLat() * 1e6), (int) (getonLocation.getLng() * 1e6));
            OverlayItem inCarOverlay = new OverlayItem(p, "上车", "");
            inCarOverlay.setMarker(activity.getResources().getDrawable(R.drawable.walk_incar));
            mOverlay.addItem(inCarOverlay);
            mMapView.getOverlays().add(mOverlay);
        }else{
            GeoPoint p = new GeoPoint((int) (getoffLocation.getLat() * 1e6), (int) (getoffLocation.getLng() * 1e6));
            OverlayItem endOverlay = new OverlayItem(p, "下车", "");
            endOverlay.setMarker(activity.getResources().getDrawable(R.drawable.walk_end));
            mOverlay.addItem(endOverlay);
            mMapView.getOverlays().add(mOverlay);
        }
    }

    private void updateDriverOverlay(DriverLocationModel model) {
        try {
            // && binds tighter than ||, so this returns exactly when the current mode's target is
            // still null.
            if(isNotRide && getonLocation == null || !isNotRide && getoffLocation == null){// 目标位置为空时，不能更新
                return;
            }
            // 司机
            GeoPoint p = new GeoPoint((int) (model.getLat() * 1e6),(int) (model.getLng() * 1e6));
            
            // 目标
            GeoPoint end;
            if(isNotRide){
                end = new GeoPoint((int) (getonLocation.getLat() * 1e6), (int) (getonLocation.getLng() * 1e6));
            }else{
                end = new GeoPoint((int) (getoffLocation.getLat() * 1e6), (int) (getoffLocation.getLng() * 1e6));
            }
            
            // Without a car image no marker is drawn and driverOverlay stays null, so
            // updateMapZoom returns early too.
            if(carpoolInfoModel != null && carpoolInfoModel.getCarImage() != null){
                if (driverOverlay == null) {
                    addRouteOverlay();
                    MyLog.i(TAG, "add driverOverlay");
                    
                    // 添加司机到目标点之间的线段
                    addRedLineOverlay(p, end);
                    // 添加司机位置
                    driverOverlay = new OverlayItem(p, "司机", "");
                    // A new rotated bitmap is built from the car image on each result, turned by
                    // the driver's direction in degrees.
                    driverOverlay.setMarker(new BitmapDrawable(rotateImg(carpoolInfoModel.getCarImage(), model.getDirect())));
                    mOverlay.addItem(driverOverlay); 

                } else {
                    updateRedLineOverlay(p, end);
                    
                    driverOverlay.setGeoPoint(p);
                    driverOverlay.setMarker(new BitmapDrawable(rotateImg(carpoolInfoModel.getCarImage(), model.getDirect())));
                    mOverlay.updateItem(driverOverlay);
                }
                // Runs after the driver item exists, so in the not-ride mode the passenger marker
                // joins the same mOverlay.
                updatePassengerOverlay();
            }
            // Refits the map to the markers on every driver result.
            updateMapZoom();
            mMapView.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only in the not-ride mode. It places the passenger at the application's current
     * location and turns the arrow by that location's direction, adding the item once and moving
     * it afterwards.
     */
    private void updatePassengerOverlay() {
        if(isNotRide){
            BDLocation location = application.getCurrentLocation();
            GeoPoint p = new GeoPoint((int) (location.getLatitude() * 1e6),
                    (int) (location.getLongitude() * 1e6));
            if(passengerOverlay == null){
                MyLog.i(TAG, "add passengerOverlay");
                passengerOverlay = new OverlayItem(p, "乘客", "");
                passengerOverlay.setMarker(new BitmapDrawable(rotateImg(passengerImg, location.getDerect())));
                mOverlay.addItem(passengerOverlay);
            }else{
                passengerOverlay.setGeoPoint(p);
                passengerOverlay.setMarker(new BitmapDrawable(rotateImg(passengerImg, location.getDerect())));
                mOverlay.updateItem(passengerOverlay);
            }
        }
    }
    
    /**
     * Rotates about the bitmap's origin with filtering on. The result is sized to the rotated
     * bounds, so at angles other than multiples of 90 it is larger than the source.
     */
    private Bitmap rotateImg(Bitmap bm, float degrees) {
        Matrix matrix = new Matrix();
        matrix.preRotate(degrees);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
                matrix, true);
    }
    
    /**
     * Called only while driverOverlay is null, so each mode adds one line overlay to the map.
     */
    private void addRedLineOverlay(GeoPoint start,GeoPoint end){
        redLineOverlay = new GraphicsOverlay(mMapView);
        redLineOverlay.setData(createRedLine(start, end));
        mMapView.getOverlays().add(redLineOverlay);
    }
    
    /**
     * Needs addRedLineOverlay to have run first; it replaces the data of the existing overlay
     * instead of adding another.
     */
    private void updateRedLineOverlay(GeoPoint start,GeoPoint end){
        redLineOverlay.removeAll();
        redLineOverlay.setData(createRedLine(start, end));
    }
    
    /**
     * A two-point polyline drawn in red with alpha 126 and width 3.
     */
    private Graphic createRedLine(GeoPoint start,GeoPoint end) {
        // 准备坐标数据
        GeoPoint[] linePoint = { start, end };
        // 创建折线对象
        Geometry geometry = new Geometry();
        geometry.setPolyLine(linePoint);
        

        Symbol lineSymbol = new Symbol();
        Symbol.Color lineColor = lineSymbol.new Color();
        lineColor.red = 255;
        lineColor.green = 0;
        lineColor.blue = 0;
        lineColor.alpha = 126;
        lineSymbol.setLineSymbol(lineColor, 3);

        return new Graphic(geometry, lineSymbol);
    }
    
    /**
     * Fits the map to the target point and the markers: the passenger, driver and pick-up point
     * before boarding, or the driver and drop-off point while riding.
     */
    private void updateMapZoom(){
        // The points below are dereferenced without checks, so every one of them must exist.
        if(!isAllOverlayItemExist()){
            return;
        }
        GeoPoint center;
        int maxLat,minLat,maxLon,minLon;
        if(isNotRide){
            GeoPoint[] gpArrary = new GeoPoint[] {new GeoPoint((int) (getonLocation.getLat()*1E6),(int)(getonLocation.getLng()*1E6)),passengerOverlay.getPoint(),driverOverlay.getPoint()};
            maxLat = gpArrary[0].getLatitudeE6();
            minLat = gpArrary[0].getLatitudeE6();
            maxLon = gpArrary[0].getLongitudeE6();
            minLon = gpArrary[0].getLongitudeE6();
            int currentLat,currentLng;
            for (int i = 1; i < gpArrary.length; i++) {
                currentLat = gpArrary[i].getLatitudeE6();
                currentLng = gpArrary[i].getLongitudeE6();
                if(maxLat < currentLat){
                    maxLat = currentLat;
                }
                if(minLat > currentLat){
                    minLat = currentLat;
                }
                if(maxLon < currentLng){
                    maxLon = currentLng;
                }
                if(minLon > currentLng){
                    minLon = currentLng;
                }
            }
        }else{
            GeoPoint[] gpArrary = new GeoPoint[] {new GeoPoint((int) (getoffLocation.getLat()*1E6),(int)(getoffLocation.getLng()*1E6)),driverOverlay.getPoint()};
            maxLat = gpArrary[0].getLatitudeE6();
            minLat = gpArrary[0].getLatitudeE6();
            maxLon = gpArrary[0].getLongitudeE6();
            minLon = gpArrary[0].getLongitudeE6();
            int currentLat,currentLng;
            for (int i = 1; i < gpArrary.length; i++) {
                currentLat = gpArrary[i].getLatitudeE6();
                currentLng = gpArrary[i].getLongitudeE6();
                if(maxLat < currentLat){
                    maxLat = currentLat;
                }
                if(minLat > currentLat){
                    minLat = currentLat;
                }
                if(maxLon < currentLng){
                    maxLon = currentLng;
                }
                if(minLon > currentLng){
                    minLon = currentLng;
                }
            }
        }
        // The sums fit in an int: at most 180,000,000 for latitudes and 360,000,000 for
        // longitudes. For example, latitudes 31230000 and 31240000 give center 31235000, and their
        // span of 10000 is padded by 1.1 to 11000 so markers stay off the edge.
        center = new GeoPoint((maxLat+minLat)/2, (maxLon+minLon)/2);
        mMapController.zoomToSpan((int)((maxLat-minLat)*(1.1)),(int)((maxLon-minLon)*(1.1))); 
        mMapController.animateTo(center);
    }
    
    private View.OnTouchListener mapOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            mHandler.removeMessages(UPDATE_LOCATION_WHAT);
            mHandler.sendEmptyMessageDelayed(UPDATE_LOCATION_WHAT, NO_OPERATE_TIME);
            // The event still reaches the map's own handling, so panning and zooming keep working.
            return v.onTouchEvent(event);
        }
    };
    
    /**
     * Holds the target, driver and passenger markers, with map_green as the default marker.
     */
    public class MyOverlay extends ItemizedOverlay {

        public MyOverlay(Drawable defaultMarker, MapView mapView) {
            super(defaultMarker, mapView);
        }

        @Override
        public boolean onTap(int index) {
            // A tap on an item returns true and so is consumed; a tap on empty map returns false
            // and is left to the map.
            getItem(index);
            return true;
        }

        @Override
        public boolean onTap(GeoPoint pt, MapView mapView) {
            return false;
        }

    }
    
    public class MySearchListener implements MKSearchListener {

        @Override
        public void onGetAddrResult(MKAddrInfo arg0, int arg1) {

        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult result,
                int iError) {
            // On failure, no route is drawn, but mOverlay is still added so the markers show.
            if (result == null || iError != 0) {
                mMapView.getOverlays().add(mOverlay);
                mMapView.refresh();
                return;
            }
            // Uses the first route of the first plan and draws it only if its distance is above
            // zero.
            MKRoute route = result.getPlan(0).getRoute(0);

            if (route.getDistance() > 0) {
                RouteOverlay routeOverlay = new RouteOverlay(activity,mMapView);
                routeOverlay.setData(route);
                routeOverlay.setStMarker(activity.getResources()
                        .getDrawable(R.drawable.icon_center_point));
                routeOverlay.setEnMarker(activity.getResources()
                        .getDrawable(R.drawable.walk_end));
                mMapView.getOverlays().add(routeOverlay);
            }
            mMapView.getOverlays().add(mOverlay);
            mMapView.refresh();
        }

        @Override
        public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {

        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {

        }

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult result,
                int iError) {
            // On failure, nothing is drawn here; addRouteOverlay has already added the pick-up
            // marker.
            if (result == null || iError != 0) {
                return;
            }
            try {
                MKRoute route = result.getPlan(0).getRoute(0);
                if (route.getDistance() > 0) {
                    RouteOverlay routeOverlay = new RouteOverlay(activity,mMapView);
                    routeOverlay.setData(route);
                    routeOverlay.setStMarker(activity.getResources().getDrawable(R.drawable.icon_center_point));
                    // Both ends get the same center-point icon; the pick-up point keeps its own
                    // marker in mOverlay.
                    routeOverlay.setEnMarker(activity.getResources().getDrawable(R.drawable.icon_center_point));
                    mMapView.getOverlays().add(routeOverlay);
                    mMapView.refresh();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
            
        }

        
        @Override
        public void onGetPoiDetailSearchResult(int type, int iError) {
            
        }


        @Override
        public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
                int arg2) {
            
        }

        @Override
        public void onGetSuggestionResult(MKSuggestionResult arg0, int iError) {
            
        }
        
    }
    
    @Override
	public void onClick(View view) {
		// The phone icon dials the car's number. The two bottom layouts ask the activity to switch
		// to the carpool page or the meter page.
		switch (view.getId()) {
		case R.id.iv_map_phone:
		    if(carpoolInfoModel != null){
		        Util.callPhone(activity, carpoolInfoModel.getCarTel());
		    }
			break;
		case R.id.lay_map_not_ride:
		    MyLog.d(TAG, "lay_map_not_ride");
		    activity.switchMapToCarpoolInfo();
		    break;
		case R.id.lay_map_ride:
		    MyLog.d(TAG, "lay_map_ride");
		    activity.switchMapToMeterInfo();
		    break;
		}
	}
	
	/**
	 * Checks exactly the points that updateMapZoom dereferences for the current mode.
	 */
	private boolean isAllOverlayItemExist(){
        if(isNotRide){
            if(getonLocation == null || passengerOverlay == null || driverOverlay == null){
                return false;
            }
        }else{
            if(getoffLocation == null || driverOverlay == null){
                return false;
            }
        }
	    return true;
	}

	public boolean isResume() {
		return isResume;
	}

	/**
	 * Sets only the flag; unlike setResume(), it does not start page statistics, resume the map or
	 * start polling.
	 */
	public void setResume(boolean isResume) {
		this.isResume = isResume;
	}

}
