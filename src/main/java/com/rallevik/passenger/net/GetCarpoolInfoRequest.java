/*
 * Asks the city service for the carpool driver of an order and returns the details as a
 * CarpoolInfoModel. execute posts the user, order, position and dpi, and callBack, unless the
 * request was cancelled, parses the key=value response only when the request succeeded. Parsing
 * first requires every expected key, then fills the model line by line and downloads the car image
 * along the way. Any failure notifies the base handler with SERVICE_EXCEPTION_WHAT and leaves
 * isSuccess false with a null model.
 */
package com.rallevik.passenger.net;

import android.graphics.Bitmap;
import android.os.Message;

import com.novoda.imageloader.core.util.DirectLoader;
import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.model.CarpoolInfoModel;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取拼车可接情况接口
 * 
 * 
 */
public class GetCarpoolInfoRequest extends BaseRequest {

	/** 回调接口 */
	public GetCarpoolInfoInterface mCallback;

	/** 用户id */
	private String mUserId;

	/** 纬度 */
	private String mLat;

	/** 经度 */
	private String mLng;

	/** 设备唯一识别码 */
	private String mDpi;

	/** 订单id */
	private String mOrderId;

	// //// Response keys
	/** 车牌号 */
	private static final String CARPLATE_KEY = "carplate";

	/** 司机照片 */
	private static final String DRIVER_IMAGE_KEY = "image";

	/** 车顶灯照片 */
	private static final String CAR_IMAGE_KEY = "carimage";

	/** 接送时间 */
	private static final String PRETIME_KEY = "pretime";

	/** 乘客数 */
	private static final String NUMBER_KEY = "number";

	/** 乘客距离 */
	private static final String DISTANCE_KEY = "distance";

	/** 司机电话 */
	private static final String CARTEL_KEY = "cartel";

	/** 拼车参考折扣率 */
	private static final String PRERATE_KEY = "prerate";

	/** 拼车起步价 */
	private static final String START_PRICE_KEY = "startprice";

	/** 拼车价格 */
	private static final String PRICE_KEY = "price";

	public interface GetCarpoolInfoInterface {
		public void onGetCarpoolInfoResult(boolean isSuccess, CarpoolInfoModel carpoolInfoModel);
	}

	/**
	 * Longitude comes before latitude in this parameter list, so callers must pass them in that
	 * order.
	 */
	public GetCarpoolInfoRequest(GetCarpoolInfoInterface callback, String userid, String dpi, String lng,
			String lat, String orderId) {
		mCallback = callback;
		mUserId = userid;
		mDpi = dpi;
		mLng = lng;
		mLat = lat;
		mOrderId = orderId;
	}

	@Override
	public void execute() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("orderid", mOrderId);
		params.put("lng", mLng);
		params.put("lat", mLat);
		// This parameter is sent with a fixed value on every call, while the other parameters are
		// passed through unchecked.
		params.put("isbaidu", "1");
		params.put("dpi", mDpi);
		sendRequest(cityHost, cityPort, cityApi + "/passengerdata/getcarpooldriver", params);
	}

	/**
	 * 解析
	 * 
	 * @return
	 */
	private CarpoolInfoModel resolveResultToObject() {
		CarpoolInfoModel carpoolInfoModel = null;
		try {
			if (!checkDataIntegrity()) {
				throw new Exception("接口返回数据不完整");
			}
			// The model is created only after the key check passes, so an incomplete body never
			// reaches the loop.
			carpoolInfoModel = new CarpoolInfoModel();
			String[] items = resultMessage.split("\n");
			for (String str : items) {
				// split("=") keeps only the text between the first and second "=", so the image
				// addresses, which may hold "=", are taken whole from the line. A line like
				// "carplate=" gives a one-element array, so keyvalue[1] throws and the whole parse
				// fails.
				String[] keyvalue = str.split("=");
				if (CARPLATE_KEY.equals(keyvalue[0])) {
					carpoolInfoModel.setCarplate(keyvalue[1]);
				} else if (DRIVER_IMAGE_KEY.equals(keyvalue[0])) {
					// For example, the line "image=a?b=c" stores "a?b=c", because the key length
					// plus one skips only the key and its first "=".
					carpoolInfoModel.setImage(str.substring(keyvalue[0].length() + 1));
				} else if (CAR_IMAGE_KEY.equals(keyvalue[0])) {
					/** 下载车顶灯图片 */
					DirectLoader directLoader = new DirectLoader();
					// The bitmap is fetched synchronously here, so the listener is not called
					// until this download returns.
					Bitmap bitmap = directLoader.download(str.substring(keyvalue[0].length() + 1));
					carpoolInfoModel.setCarImage(bitmap);
				} else if (PRETIME_KEY.equals(keyvalue[0])) {
					// Numeric fields go through Double.valueOf or Integer.valueOf, and a value
					// that is not a number throws and turns the whole result into a failure.
					carpoolInfoModel.setPretime(Double.valueOf(keyvalue[1]));
				} else if (NUMBER_KEY.equals(keyvalue[0])) {
					carpoolInfoModel.setNumber(Integer.valueOf(keyvalue[1]));
				} else if (DISTANCE_KEY.equals(keyvalue[0])) {
					carpoolInfoModel.setDistance(Double.valueOf(keyvalue[1]));
				} else if (CARTEL_KEY.equals(keyvalue[0])) {
					carpoolInfoModel.setCarTel(keyvalue[1]);
				} else if (PRERATE_KEY.equals(keyvalue[0])) {
					carpoolInfoModel.setPrerate(Double.valueOf(keyvalue[1]));
				} else if (START_PRICE_KEY.equals(keyvalue[0])) {
					carpoolInfoModel.setStartPrice(Double.valueOf(keyvalue[1]));
				} else if (PRICE_KEY.equals(keyvalue[0])) {
					carpoolInfoModel.setPrice(Double.valueOf(keyvalue[1]));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

			// SERVICE_EXCEPTION_WHAT hands this request to the base handler with serverExceptionMsg. Clearing
			// isSuccess and nulling the model make the callback report failure.
			Message msg = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
			serverExceptionMsg = "接口返回数据验证失败";
			msg.obj = this;
			msg.sendToTarget();
			isSuccess = false;
			carpoolInfoModel = null;
		}
		return carpoolInfoModel;

	}

	/**
	 * 检验接口返回数据的完整性
	 * 
	 * @return
	 */
	private boolean checkDataIntegrity() {
		// These are substring tests over the whole body. "price=" is also found inside
		// "startprice=" and "image=" inside "carimage=", so those two checks pass even when only
		// the longer key is present, and the matching model field then stays unset.
		if (resultMessage.contains(CARPLATE_KEY + "=") && resultMessage.contains(DRIVER_IMAGE_KEY + "=")
				&& resultMessage.contains(CAR_IMAGE_KEY + "=") && resultMessage.contains(PRETIME_KEY + "=")
				&& resultMessage.contains(NUMBER_KEY + "=") && resultMessage.contains(DISTANCE_KEY + "=")
				&& resultMessage.contains(CARTEL_KEY + "=") && resultMessage.contains(PRERATE_KEY + "=")
				&& resultMessage.contains(START_PRICE_KEY + "=") && resultMessage.contains(PRICE_KEY + "=")

		) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void callBack() {
		// 判断是否已取消本次操作
		if (!isStop) {
			// Without success no parse runs, and the listener gets a null model.
			CarpoolInfoModel carpoolInfoModel = null;
			if (isSuccess) {
				carpoolInfoModel = resolveResultToObject();
			}
			mCallback.onGetCarpoolInfoResult(isSuccess, carpoolInfoModel);
		}
	}

}
