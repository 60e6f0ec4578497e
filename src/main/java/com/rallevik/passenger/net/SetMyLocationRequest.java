/*
 * Saves a named location for the passenger and returns the locationid the server assigns. execute
 * sends the name and coordinates with isbaidu fixed to "1". callBack parses resultMessage only
 * when the request is not stopped and isSuccess is set. A missing or unreadable id is reported
 * through mHandler and reaches mCallback as (false, null).
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

/**
 * 把乘客填写的“我的位置”设置到系统中。
 *
 */
public class SetMyLocationRequest extends BaseRequest {
    private static final String LOCATION_ID_KEY = "locationid";
    private String mUserId;
    private String mPointName;
    private String mLng;
    private String mLat;
    public SetMyLocationRequestInterface mCallback;

    public SetMyLocationRequest(SetMyLocationRequestInterface callback, String userId, String pointName, String lng, String lat) {
        mCallback = callback;
        mUserId = userId;
        mPointName = pointName;
        mLng = lng;
        mLat = lat;
    }

    @Override
    public void execute() {
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", mUserId);
        params.put("pointname", mPointName);
        params.put("lng", mLng);
        params.put("lat", mLat);
        params.put("isbaidu", "1");
        sendRequest(cityHost, cityPort,
                cityApi + "/passengerdata/setmylocation", params);
    }

    /**
     * 解析结果数据
     */
    public String resolveResultToObject() {
        String result = null;
        try {
            if (!checkDataIntegrity()) {
                throw new Exception("接口返回数据不完整");
            }
            String results[] = resultMessage.split("\n");
            String tuple[] = null;
            // Every line is scanned, so when locationid appears twice the last value wins;
            // "locationid=" with an empty value throws and fails the parse.
            for (String temp : results) {
                tuple = temp.split("=");
                if (LOCATION_ID_KEY.equals(tuple[0])) {
                    result = tuple[1];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
            serverExceptionMsg = "接口返回数据验证失败";
            msg.obj = this;
            msg.sendToTarget();
            isSuccess = false;
            result = null;
        }
        return result;
    }

    /**
     * 检查返回数据是否完整
     */
    private boolean checkDataIntegrity() {
        boolean result = true;
        // Passes when "locationid=" appears anywhere in the body, not only at the start of a line.
        if (resultMessage.contains(LOCATION_ID_KEY + "=")) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 回调
     */
    @Override
    protected void callBack() {
        if (!isStop) {
            String result = null;
            if (isSuccess) {
                result = resolveResultToObject();
            }
            // isSuccess is read after parsing, so a failed parse arrives as false with a null id.
            mCallback.onSetMyLocationResult(isSuccess, result);
        }
    }

    /**
     * 回调接口
     */
    public interface SetMyLocationRequestInterface {
        public void onSetMyLocationResult(boolean isSuccess, String result);
    }
}
