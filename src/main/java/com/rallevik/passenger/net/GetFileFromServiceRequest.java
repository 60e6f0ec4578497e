/*
 * Downloads a resource by URL through NetWorkRequestService and, for pictures, decodes the bytes
 * into a Bitmap for a caller-supplied callback. getPicture records the request type and callback
 * and starts a GET. The service reports back through the observer method, which sets isSuccess
 * from the engine state and posts the raw bytes to hand. hand runs resolveResult on the thread
 * whose Looper it was built with, and there the picture is decoded and delivered. fileType,
 * isSuccess and pictureCallback are single fields, so a second getPicture before the first reply
 * replaces the callback that reply will reach.
 */
package com.rallevik.passenger.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.rallevik.passenger.model.RequestUrlModel;
import com.rallevik.passenger.net.service.MXianxianCommunicationAndroidClientEngineObserver;
import com.rallevik.passenger.net.service.NetWorkRequestService;
import com.rallevik.passenger.util.MyLog;
import com.rallevik.passenger.util.Util;

/**
 * Name: GetFileFromServiceRequest 
 * Func: 有些请求服务器端会直接返回一个文件
 * 默认以二进制的格式读取.
 */
public class GetFileFromServiceRequest implements MXianxianCommunicationAndroidClientEngineObserver{
	private static final String TAG = "GetFileFromServiceRequest";
	private static final int PICTURE_TYPE = 1;	//获取图片的请求类型
	private static final int FILE_TYPE = 2;		//获取文件的请求类型
	/* 此次请求的任务ID号，初始化为默认值 */
	private int taskId = -1;
	/* 获取文件的请求类型 */
	private int fileType = 0;
	/* 标志着服务端是否已经执行成功 */
	private boolean isSuccess = false;
	private GetPictureCallback pictureCallback;
	/**
	 * 点击请求之后，通过Handler实现与调用者的交互
	 */
	private Handler hand;
	private Context context;
	
	public interface GetPictureCallback {
		public void onCallback(boolean result, Bitmap b);
	}
	
	public GetFileFromServiceRequest(Context context) {
		// The no-argument Handler binds to the Looper of the thread running the constructor, so
		// the instance must be created on a thread that has one.
		hand = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				resolveResult(msg.obj);
			}
		};
		
		this.context = context;
	}
	
	private void resolveResult(Object obj) {
		switch (fileType) {
			case PICTURE_TYPE:
				Bitmap bit = null;
				if(isSuccess) {
					byte[] b = (byte[])obj;
					// decodeByteArray returns null for bytes it cannot decode, so the callback can
					// receive true with a null Bitmap.
					bit = BitmapFactory.decodeByteArray(b, 0, b.length);
				}
				pictureCallback.onCallback(isSuccess, bit);
				break;
				
			case FILE_TYPE:
				break;
			default:
				break;
		}
	}
	
	@Override
	public void handleXianxianCommunicationAndroidClientEngineResult(int taskId, TCXianxianCommunicationAndroidClientEngineState state, byte[] result) {
		
		switch (state) {
		case ECXianxianCommunicationAndroidClientEngineState_NormalState:
			// Only a normal state with a non-null body counts as success; every other state clears
			// the flag.
			if(result != null) {
				isSuccess = true;
			} else {
				isSuccess = false;
			}
			break;

		case ECXianxianCommunicationAndroidClientEngineState_UnknownHost:
		case ECXianxianCommunicationAndroidClientEngineState_NetworkIsUnreachable:
		case ECXianxianCommunicationAndroidClientEngineState_DomainError:// 网络异常
			isSuccess = false;
			break;

		// A timeout fails too; the message below is still sent.
		case ECXianxianCommunicationAndroidClientEngineState_Timeout:
			
			MyLog.d(TAG, "TimeoutException");
			isSuccess = false;
			break;

		default:
			isSuccess = false;
			break;
		}
		
		Message message = hand.obtainMessage();
		message.obj = result;
        message.sendToTarget();
	}
	
	public void getPicture(GetPictureCallback callback, String pictureUrl) {
		fileType = PICTURE_TYPE;
		pictureCallback = callback;
		RequestUrlModel temp = Util.urlToModel(pictureUrl);
		NetWorkRequestService service = NetWorkRequestService.getRequestService(context);
		taskId = service.getRequest(this, temp.getHost(), temp.getPort(), temp.getPath(), null);
	}

}
