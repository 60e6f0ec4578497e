/*
 * Uploads the user's photo together with name, dpi and sex through sendImageRequest. On success,
 * callBack builds a UserModel from the values this request was created with, without reading the
 * server's reply, and passes it to mCallback. When the request is stopped, no callback is made.
 */
package com.rallevik.passenger.net;

import android.graphics.Bitmap;

import com.rallevik.passenger.model.UserModel;
import com.rallevik.passenger.net.service.BaseRequest;

import java.util.HashMap;

/**
 * 上传用户头像
 *
 */
public class PostPhotoRequest extends BaseRequest{
	private String mUserId;
	private String mMakename;
	private String mDpi;
	private String mSex;
	private Bitmap mBitmap;
	public PostPhotoRequestInterface mCallback;
	
	public PostPhotoRequest(PostPhotoRequestInterface callback, String userId, String makename, 
			String dpi, String sex, Bitmap bitmap){
		mCallback = callback;
		mUserId = userId;
		mMakename = makename;
		mDpi = dpi;
		mSex = sex;
		mBitmap = bitmap;
	}
	
	@Override
	public void execute(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", mUserId);
		params.put("makename", mMakename);
		params.put("dpi", mDpi);
		params.put("sex", mSex);
		// The bitmap goes as the image part of the request and the string params alongside it.
		sendImageRequest(cityHost, cityPort, 
				cityApi + "/passengerperson/setpasserimage", params, mBitmap);
	}
	
	/**
	 * Reads no response data: the model echoes the constructor arguments, so it shows what was
	 * sent, not what the server stored.
	 */
	public UserModel resolveResultToObject(){
		UserModel user = new UserModel();
		user.setId(mUserId);
		user.setName(mMakename);
		user.setPhoto(mBitmap);
		user.setSex(mSex);
		return user;
	}
	
	/**
	 * 回调
	 */
	@Override
	protected void callBack(){
		if(!isStop){
			UserModel result = null;
			if(isSuccess){
				result = resolveResultToObject();
			}
			mCallback.onPostPhotoResult(isSuccess, result);
		}
	}
	
	public interface PostPhotoRequestInterface{
		public void onPostPhotoResult(boolean isSuccess, UserModel result);
	}
}
