/*
 * Fetches the passenger's position for an order from the getpasslocation endpoint and returns it
 * as a PassLocationModel. execute sends user id, dpi and order id. When callBack runs on a request
 * that was not stopped and succeeded, resolveResultToObject checks that the lat, lng and
 * passerimage keys occur in the reply, then reads latitude and longitude line by line. Any failure
 * posts SERVICE_EXCEPTION_WHAT and clears isSuccess before the GetPassLocationRequestInterface
 * listener sees it.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.model.PassLocationModel;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

/**
 * 获取乘客位置接口
 *
 */
public class GetPassLocationRequest extends BaseRequest {

    /**
     * 纬度
     */
    public static final String LAT_KEY = "lat";

    /**
     * 经度
     */
    public static final String LNG_KEY = "lng";

    /**
     * 乘客图片
     */
    public static final String IMAGE_KEY = "passerimage";

    /**
     * Sent by execute as userid, dpi and orderid.
     */
    private String mUserId;
    private String mDpi;
    private String mOrderId;

    public GetPassLocationRequestInterface mCallback;

    public GetPassLocationRequest(GetPassLocationRequestInterface callback, String userId, String dpi,
            String orderId) {

        mCallback = callback;
        mUserId = userId;
        mDpi = dpi;
        mOrderId = orderId;
    }

    @Override
    public void execute() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", mUserId);
        params.put("dpi", mDpi);
        params.put("orderid", mOrderId);
        sendRequest(cityHost, cityPort, cityApi + "/passengerdata/getpasslocation", params);
    }

    private PassLocationModel resolveResultToObject() {

        PassLocationModel result;
        try {

            // All three keys must occur before any line is read. A null reply throws
            // NullPointerException here and is handled by the catch.
            if (!checkDataIntegrity()) {
                throw new Exception("接口返回数据不完整");
            }

            result = new PassLocationModel();
            String[] datalist = resultMessage.split("\n");

            for (String data : datalist) {

                // There is no length check, so a line such as "lat=" makes keyvalue[1] throw and
                // the catch reports failure. Lines whose key matches no branch leave the model
                // unchanged.
                String[] keyvalue = data.split("=");

                if (LAT_KEY.equals(keyvalue[0])) {
                    // For example, "lat=31.23" sets latitude 31.23. A non-numeric value throws
                    // NumberFormatException, and a repeated lat line overwrites the earlier one.
                    result.setLat(Double.valueOf(keyvalue[1]));
                } else if (LNG_KEY.equals(keyvalue[0])) {
                    result.setLng(Double.valueOf(keyvalue[1]));
                } else if (IMAGE_KEY.equals(keyvalue[0])) {
                }

            }

            return result;
        } catch (Exception e) {
            // SERVICE_EXCEPTION_WHAT reports the failure. isSuccess is cleared so callBack passes false with a
            // null model.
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

        return resultMessage.contains("lat=") && resultMessage.contains("lng=") && resultMessage.contains("passerimage=");
    }

    @Override
    protected void callBack() {

        // A stopped request neither parses nor notifies.
        if (!isStop) {
            PassLocationModel model = null;

            if (isSuccess) {
                model = resolveResultToObject();
            }

            // model is null whenever isSuccess is false, whether the request failed or parsing
            // cleared the flag.
            mCallback.onGetPassLocationRequestResult(isSuccess, model);
        }

    }

    public interface GetPassLocationRequestInterface {
        public void onGetPassLocationRequestResult(boolean isSuccess, PassLocationModel model);
    }

}
