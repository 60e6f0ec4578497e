/*
 * Fetches one user's contribution totals from the city service and turns the reply into a
 * ContriButionModel for a listener. execute posts the userid to a path under the inherited cityApi
 * on cityHost and cityPort. callBack then reads the inherited isSuccess and resultMessage, parses
 * only when the transport reported success, and hands the flag and model to mCallback. A parse
 * failure first posts a service-exception message to mHandler and clears isSuccess, so the
 * listener then sees false with a null model. Nothing reaches the listener while isStop is true.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.model.ContriButionModel;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

/**
 * 
 * 获取用户贡献排行请求
 * 
 * @Title: GetContriButionRequest
 * 
 */
public class GetContriButionRequest extends BaseRequest {

    /**
     * Receives the outcome in callBack, which calls it without a null check, so it must be set
     * before callBack runs.
     */
    public GetContriButionRequestInterface mCallback;
    private static final String TOTAL_MILEAGE_KEY = "totalmileage";// 用户已节能车程
    private static final String TOTAL_CAR_KEY = "totalcar";// 节省车辆
    private static final String TOTAL_PM25_KEY = "totalpm25";// 节省PM2.5
    private static final String TOTAL_CO_KEY = "totalco";// 节省CO
    private static final String TOTAL_RIDES = "totalrides";// 总的乘车次数
    private static final String TOTAL_EXHAUST = "totalexhaust";// 总的排气量
    private static final String RATE = "rate";// 全国的总识别率
    private String mUserId;

    public GetContriButionRequest(GetContriButionRequestInterface callback,
            String userId) {
        this.mCallback = callback;
        this.mUserId = userId;
    }

    @Override
    public void execute() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", mUserId);
        sendRequest(cityHost, cityPort, cityApi + "/passengerperson/getcontribution", params);

    }

    /**
     * Parses the key=value lines of the reply into a model, and unknown keys are ignored. On any
     * failure it posts SERVICE_EXCEPTION_WHAT with this request to mHandler, sets isSuccess to false and
     * returns null.
     */
    private ContriButionModel resolveResultToObject() {
        ContriButionModel call = null;
        try {

            // The check looks for each key followed by = anywhere in the text, not at a line
            // start, so it only catches keys that are wholly absent; for example a line xrate=1
            // satisfies the rate check while leaving rate unset in the model.
            if (checkDataIntegrity()) {
                call = new ContriButionModel();
            } else {
                throw new Exception("接口返回数据不完整");
            }

            // A line such as "rate=" splits to one element, so reading keyvalue[1] throws and the
            // whole reply counts as failed. A non-numeric totalexhaust or rate fails the same way.
            String[] messages = resultMessage.split("\n");
            for (String s : messages) {
                String[] keyvalue = s.split("=");
                if (TOTAL_MILEAGE_KEY.equals(keyvalue[0])) {
                    call.setTotalMileage(keyvalue[1]);
                } else if (TOTAL_CAR_KEY.equals(keyvalue[0])) {
                    call.setTotalCar(keyvalue[1]);
                } else if (TOTAL_PM25_KEY.equals(keyvalue[0])) {
                    call.setTotalPm25(keyvalue[1]);
                } else if (TOTAL_CO_KEY.equals(keyvalue[0])) {
                    call.setTotalCo(keyvalue[1]);
                } else if (TOTAL_RIDES.equals(keyvalue[0])) {
                    call.setTotalRides(keyvalue[1]);
                } else if (TOTAL_EXHAUST.equals(keyvalue[0])) {
                    // Only totalexhaust and rate become numbers; the other five totals are stored
                    // as the strings the server sent.
                    call.setTotalExhaust(Double.valueOf(keyvalue[1]));
                } else if (RATE.equals(keyvalue[0])) {
                    call.setRate(Double.valueOf(keyvalue[1]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message message = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
            serverExceptionMsg = "接口返回数据验证失败";
            message.obj = this;
            // The message carries this request as obj, so its handler receives the request
            // together with the serverExceptionMsg just set.
            message.sendToTarget();
            isSuccess = false;
            call = null;
        }
        return call;
    }

    private boolean checkDataIntegrity() {
        return resultMessage.contains(TOTAL_MILEAGE_KEY + "=") && resultMessage.contains(TOTAL_CAR_KEY + "=")
                && resultMessage.contains(TOTAL_PM25_KEY + "=") && resultMessage.contains(TOTAL_CO_KEY + "=")
                && resultMessage.contains(TOTAL_RIDES + "=") && resultMessage.contains(TOTAL_EXHAUST + "=")
                && resultMessage.contains(RATE + "=");
    }

    @Override
    protected void callBack() {
        // A stopped request drops the reply silently: neither parsing nor the listener runs.
        if (isStop == false) {
            ContriButionModel call = null;

            if (isSuccess) {
                call = resolveResultToObject();
            }
            // isSuccess is read after parsing because resolveResultToObject clears it on failure,
            // so the listener gets true only together with a non-null model.
            mCallback.onGetContriButionRequestResult(isSuccess, call);
        }

    }

    public interface GetContriButionRequestInterface {
        /**
         * 获取用户贡献排行请求回调
         * 
         * @param result
         *            true表示成功 false表示失败
         */
        public void onGetContriButionRequestResult(boolean result, ContriButionModel model);
    }

}
