/*
 * Requests the image and road details of the drop-off point for one order, sending user id, order
 * id and screen dpi to the getpassgetofflocationimage endpoint. When callBack runs on a request
 * that was not stopped and succeeded, resolveResultToObject first checks that all thirteen
 * expected keys occur in the reply. It then fills a single LocationImageModel from the reply's
 * key=value lines. A parse failure posts SERVICE_EXCEPTION_WHAT to the handler and clears
 * isSuccess before the GetPassGetOffLocationImageInterface listener reads it.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.model.LocationImageModel;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

/**
 * 获取乘客下车点信息接口
 * 
 */
public class GetPassGetOffLocationImageRequest extends BaseRequest {

	/**
	 * 道路图片名称
	 */
	private static final String ROAD_IMAGE_KEY = "roadimage";

	/**
	 * 下车第一个图片名称
	 */
	private static final String GETOFF1_KEY = "getoff1";

	/**
	 * 下车第二个图片名称
	 */
	private static final String GETOFF2_KEY = "getoff2";

	/**
	 * 上车第一个图片名称
	 */
	private static final String GETON1_KEY = "geton1";

	/**
	 * 上车第二个图片名称
	 */
	private static final String GETON2_KEY = "geton2";

	/**
	 * 道路名1
	 */
	private static final String ROAD_NAME1_KEY = "roadname1";

	/**
	 * 道路名2
	 */
	private static final String ROAD_NAME2_KEY = "roadname2";

	/**
	 * 道路名3
	 */
	private static final String ROAD_NAME3_KEY = "roadname3";

	/**
	 * 道路名4
	 */
	private static final String ROAD_NAME4_KEY = "roadname4";

	/**
	 * 道路类型
	 */
	private static final String ROAD_TYPE_KEY = "roadtype";
	
	/**
	 * Stored as a raw string through setGetonOver. The integrity check requires this key.
	 */
	private static final String GETON_OVER_KEY = "getonover";
	
	private static final String GETOFF_OVER_KEY = "getoffover";
	
	/**
	 * 乘客目的地
	 */
	private static final String DEST_KEY = "dest";

	/**
	 * Sent by execute as the userid, dpi and orderid parameters.
	 */
	private String mUserId;
	private String mDpi;
	private String mOrderId;

	public GetPassGetOffLocationImageInterface mCallback;

	public GetPassGetOffLocationImageRequest(GetPassGetOffLocationImageInterface callback, String userId, String dpi, String orderId) {

		mCallback = callback;
		mUserId = userId;
		mDpi = dpi;
		mOrderId = orderId;
	}

	@Override
	public void execute() {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("orderid", mOrderId);
		params.put("dpi", mDpi);

		sendRequest(cityHost, cityPort, cityApi + "/passengerdata/getpassgetofflocationimage", params);
	}

	private LocationImageModel resolveResultToObject() {

		LocationImageModel result;
		try {

			// The check runs on the whole reply before any line is read, so one absent key fails
			// the request even if the other fields are usable. A null resultMessage throws
			// NullPointerException here and takes the same catch path.
			if (!checkDataIntegrity()) {
				throw new Exception("接口返回数据不完整");
			}

			result = new LocationImageModel();
			// There is no \r level here: each line is one field. A repeated key overwrites the
			// earlier value.
			String[] datalist = resultMessage.split("\n");

			for (String data : datalist) {

				// split drops trailing empty strings, so "geton1=" gives one element and fails the
				// length check. With "a=b=c" only "b" is kept; roadimage, an address that may hold
				// "=", is taken whole.
				String[] keyvalue = data.split("=");

				if (keyvalue.length > 1) {
					if (GETON1_KEY.equals(keyvalue[0])) {
						result.setGeton1(keyvalue[1]);
					} else if (GETON2_KEY.equals(keyvalue[0])) {
						result.setGeton2(keyvalue[1]);
					} else if (GETOFF1_KEY.equals(keyvalue[0])) {
						result.setGetoff1(keyvalue[1]);
					} else if (GETOFF2_KEY.equals(keyvalue[0])) {
						result.setGetoff2(keyvalue[1]);
					} else if (ROAD_IMAGE_KEY.equals(keyvalue[0])) {
						// Taking the text after the first "=" keeps the whole value. For example,
						// "roadimage=a.png?w=2" gives "a.png?w=2", while keyvalue[1] would be only
						// "a.png?w".
						result.setRoadImage(data.substring(keyvalue[0].length() + 1));
					} else if (ROAD_NAME1_KEY.equals(keyvalue[0])) {
						result.setRoadName1(keyvalue[1]);
					} else if (ROAD_NAME2_KEY.equals(keyvalue[0])) {
						result.setRoadName2(keyvalue[1]);
					} else if (ROAD_NAME3_KEY.equals(keyvalue[0])) {
						result.setRoadName3(keyvalue[1]);
					} else if (ROAD_NAME4_KEY.equals(keyvalue[0])) {
						result.setRoadName4(keyvalue[1]);
					} else if (ROAD_TYPE_KEY.equals(keyvalue[0])) {
						// A roadtype that is not an integer makes Integer.valueOf throw
						// NumberFormatException, which the catch reports as a validation failure.
						result.setRoadType(Integer.valueOf(keyvalue[1]));
					} else if (GETON_OVER_KEY.equals(keyvalue[0])) {
						result.setGetonOver(keyvalue[1]);
					} else if (GETOFF_OVER_KEY.equals(keyvalue[0])) {
						result.setGetoffOver(keyvalue[1]);
					} else if (DEST_KEY.equals(keyvalue[0])) {
						result.setDest(keyvalue[1]);
					}
				}
			}

			return result;
		} catch (Exception e) {
			// SERVICE_EXCEPTION_WHAT reports a validation failure to the handler. Clearing isSuccess here makes
			// callBack pass false with null data.
			e.printStackTrace();

			// 数据验证失败消息
			Message msg = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
			serverExceptionMsg = "接口返回数据验证失败";
			msg.obj = this;
			msg.sendToTarget();
			isSuccess = false;
			return null;
		}
	}

	private boolean checkDataIntegrity() {
		// Each key is matched as a substring anywhere in the reply, so this proves only that the
		// key text occurs somewhere, not on its own line.
		if (resultMessage.contains("roadimage=") && resultMessage.contains("roadname1=") && resultMessage.contains("roadname2=") && resultMessage.contains("roadname3=")
				&& resultMessage.contains("roadname4=") && resultMessage.contains("roadtype=") && resultMessage.contains("geton1=") && resultMessage.contains("geton2=")
				&& resultMessage.contains("getoff1=") && resultMessage.contains("getoff2=")&& resultMessage.contains("dest=")&& resultMessage.contains("getonover=")&& resultMessage.contains("getoffover=")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void callBack() {

		// A stopped request skips both parsing and the listener.
		if (!isStop) {
			LocationImageModel data = null;

			if (isSuccess) {
				data = resolveResultToObject();
			}

			// isSuccess is read after parsing, so a failed parse reaches the listener as false
			// with null data.
			mCallback.onGetPassGetOffLocationImageResult(isSuccess, data);
		}

	}

	public interface GetPassGetOffLocationImageInterface {
		public void onGetPassGetOffLocationImageResult(boolean isSuccess, LocationImageModel data);
	}

}
