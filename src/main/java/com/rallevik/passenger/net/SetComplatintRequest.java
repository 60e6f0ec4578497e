/*
 * Files a complaint against an order with its type, text and position, and returns the server's
 * complaint id and message image in a map. execute sends the fields with isbaidu fixed to "1".
 * callBack parses resultMessage only when the request is not stopped and isSuccess is set, then
 * passes the map to mCallback. Any parse failure, including a missing key, is reported through
 * mHandler with serverExceptionMsg set and reaches the callback as (false, null).
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.novoda.imageloader.core.util.DirectLoader;
import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

/**
 * 投诉的请求
 */
public class SetComplatintRequest extends BaseRequest {
    public static final String MSG_IMAGE_KEY = "msgimage";
    public static final String COMPLAINT_ID_KEY = "complaintid";
    private String userId;
    private String orderId;
    private String complaintType;
    private String content;
    private String lng;
    private String lat;
    private String dpi;
    public SetComplatintRequestInterface mCallback;

    public SetComplatintRequest(SetComplatintRequestInterface callback, String userId, String orderId,
                                String complaintType, String content, String lng, String lat, String dpi) {
        mCallback = callback;
        this.userId = userId;
        this.orderId = orderId;
        this.complaintType = complaintType;
        this.content = content;
        this.lng = lng;
        this.lat = lat;
        this.dpi = dpi;
    }

    @Override
    public void execute() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        params.put("orderid", orderId);
        params.put("complainttype", complaintType);
        params.put("content", content);
        params.put("lng", lng);
        params.put("lat", lat);
        params.put("dpi", dpi);
        params.put("isbaidu", "1");
        sendRequest(cityHost, cityPort,
                cityApi + "/passengercomplaint/setcomplaint", params);
    }

    /**
     * 解析判断返回来的是空的还是数据，并且分装起来
     */
    private HashMap<String, Object> resolveResultToObject() {
        HashMap<String, Object> result = null;
        try {
            if (!checkDataIntegrity()) {
                throw new Exception("接口返回数据不完整");
            }
            result = new HashMap<String, Object>();
            String results[] = resultMessage.split("\n");
            String tuple[] = null;
            for (String temp : results) {
                // split is used here mainly to find the key: "complaintid=42" gives
                // ["complaintid", "42"].
                tuple = temp.split("=");

                if (MSG_IMAGE_KEY.equals(tuple[0])) {
                    // msgimage is stored as what DirectLoader.download returns, not as the URL,
                    // which is taken whole from the line, since it may hold "=" itself.
                    // complaintid is not length-checked, so an empty value throws here.
                    result.put(tuple[0], new DirectLoader().download(temp.substring(tuple[0].length() + 1)));
                } else if (COMPLAINT_ID_KEY.equals(tuple[0])) {
                    // The value is cut at a second "=": "complaintid=a=b" stores "a".
                    result.put(tuple[0], tuple[1]);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Message msg = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
            // This is set before sendToTarget, and msg.obj carries this request, so the handler
            // can read the text from it.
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
        // Both keys must appear as substrings somewhere in the body; a body missing either fails
        // as incomplete.
        if (resultMessage.contains(COMPLAINT_ID_KEY + "=") && resultMessage.contains(MSG_IMAGE_KEY + "=")) {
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
            HashMap<String, Object> result = null;
            if (isSuccess) {
                result = resolveResultToObject();
            }
            // isSuccess is read after parsing, so a failed parse delivers false together with a
            // null map.
            mCallback.onSetComplatintRequestResult(isSuccess, result);
        }
    }

    /**
     * 回调接口
     */
    public interface SetComplatintRequestInterface {
        public void onSetComplatintRequestResult(boolean isSuccess, HashMap<String, Object> result);
    }
}
