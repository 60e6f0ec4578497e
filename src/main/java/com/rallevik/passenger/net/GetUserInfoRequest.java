/*
 * Fetches a user's profile for a given id and dpi value and builds a UserModel from the reply.
 * execute posts userid and dpi to the getuserinfo endpoint. When isSuccess is set, callBack parses
 * one key=value pair per line through resolveResultToObject and passes the model to mCallback. The
 * photo is downloaded during parsing. Any failure posts a service exception message to mHandler,
 * clears isSuccess and hands the callback false and null.
 */
package com.rallevik.passenger.net;

import android.os.Message;

import com.novoda.imageloader.core.util.DirectLoader;
import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.model.UserModel;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

public class GetUserInfoRequest extends BaseRequest {
    /**
     * 回调接口
     *
     */
    public interface GetUserInfoRequestInterface {
        void onGetUserInfoResult(boolean isSuccess, UserModel userModel);
    }

    public GetUserInfoRequestInterface mCallback;

    private String mUserId;

    private static final String USERID_KEY = "userid";
    private static final String NAME_KEY = "makename";
    private static final String PHOTO_KEY = "image";
    private static final String MODEL_IMAGE_KEY = "modelimage";
    private static final String SEX_KEY = "sex";

    /**
     * Sent as the dpi parameter of the request and not used otherwise.
     */
    private String mDpi;

    public GetUserInfoRequest(GetUserInfoRequestInterface callback, String userId, String dpi) {
        mCallback = callback;
        mUserId = userId;
        mDpi = dpi;
    }

    @Override
    public void execute() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("userid", mUserId);
        map.put("dpi", mDpi);
        sendRequest(cityHost, cityPort, cityApi + "/passengerperson/getuserinfo", map);
    }

    /**
     * 将返回的string转换为对象
     */
    private UserModel resolveResultToObject() {
        UserModel userModel = null;
        try {

            // A null resultMessage throws inside contains and lands in the catch, where it is
            // reported as a validation failure.
            if (!checkDataIntegrity()) {
                throw new Exception("接口返回数据不完整");
            }
            userModel = new UserModel();
            String[] keyvalue;
            String[] datalist = resultMessage.split("\n"); // 根元素分界符

            for (int i = 0; i < datalist.length; i++) {

                keyvalue = datalist[i].split("="); // 关系分界符

                if (USERID_KEY.equals(keyvalue[0])) {
                    userModel.setId(keyvalue[1]);
                } else if (NAME_KEY.equals(keyvalue[0])) {
                    // makename and sex need a value. A bare "key=" throws at keyvalue[1] and discards
                    // the model. image and modelimage are taken whole from the line, since an
                    // address may hold "=" itself.
                    userModel.setName(keyvalue[1]);
                } else if (PHOTO_KEY.equals(keyvalue[0])) {
                    // The text after the first = is taken as the address, so image=a=b yields a=b.
                    // DirectLoader downloads it right here, so callBack waits until the download
                    // returns.
                    userModel.setPhoto(new DirectLoader().download(datalist[i].substring(keyvalue[0].length() + 1)));
                } else if (MODEL_IMAGE_KEY.equals(keyvalue[0])) {
                    userModel.setImgUrl(datalist[i].substring(keyvalue[0].length() + 1));
                } else if(SEX_KEY.equals(keyvalue[0])){
                    userModel.setSex(keyvalue[1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 4: 服务器异常消息
            Message msg = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
            serverExceptionMsg = "接口返回数据验证失败";
            msg.obj = this;
            msg.sendToTarget();
            isSuccess = false;
            userModel = null;
        }

        return userModel;
    }

    /**
     * userid is not required here. A reply without it still passes, and the model's id is simply
     * never set.
     */
    private boolean checkDataIntegrity() {
        if (resultMessage.contains(NAME_KEY + "=") && resultMessage.contains(PHOTO_KEY + "=")
                && resultMessage.contains(MODEL_IMAGE_KEY + "=") && resultMessage.contains(SEX_KEY + "=")) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    protected void callBack() {
        if (isStop) {
            return;
        }
        UserModel userModel = null;
        if (isSuccess) {
            userModel = resolveResultToObject();
        }
        // isSuccess is read after parsing, so a failed parse reaches the callback as false.
        mCallback.onGetUserInfoResult(isSuccess, userModel);
    }
}
