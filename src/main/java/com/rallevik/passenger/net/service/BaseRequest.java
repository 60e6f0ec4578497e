/*
 * Base for encrypted form-post requests. start() clears the stop and network-error flags, then
 * runs the subclass's execute(), which calls sendRequest or sendImageRequest. Those serialize the
 * parameters, hand the bytes to NetWorkRequestService and keep the returned task id so stop() can
 * cancel it. Engine results arrive in handleXianxianCommunicationAndroidClientEngineResult, which
 * decrypts and parses normal replies, posts failure messages to the static mHandler with the
 * request as msg.obj, and then calls callBack(). The static application and mHandler must be set
 * before any request runs.
 */
package com.rallevik.passenger.net.service;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.util.JniUtil;
import com.rallevik.passenger.util.MyLog;

import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * 网络请求基类
 * 
 */
public abstract class BaseRequest implements
		MXianxianCommunicationAndroidClientEngineObserver {
	private static final String TAG = "BaseRequest";
	/**
	 * Text for failure messages posted to mHandler; receivers get the request as msg.obj and read
	 * this through getServerExceptionMsg().
	 */
	protected String serverExceptionMsg;
	
	/**
	 *  服务器返回值 错误提示信息
	 */
	protected String resultMessage;
	
	/**
	 * 服务器返回值 是否成功
	 */
	protected boolean isSuccess;
	
	/**
	 * 是否停用
	 */
	protected boolean isStop;

	/**
	 * 请求错误 需要返回主页面
	 */
	protected boolean isErrorGoMain;
	
	/**
	 * 请求错误 需要关闭全部activity
	 */
	protected boolean isErrorExit;
	
	/**
	 * 网络错误是否已经回调过(避免重复回调)
	 */
	protected boolean isSecondCallBack;
	
	public static PassengerApplication application;
	public static Handler mHandler;
	
	/**
	 * 请求task Id
	 */
	private int taskId = -1;
	
	/**
	 * Static, so every request shares these; subclasses pass them to sendRequest.
	 */
	protected static String cityHost = "city-server.example";
	protected static int cityPort = 25599;
	protected static String cityApi = "/api";

	protected abstract void callBack();

	protected abstract void execute();

	@Override
	public void handleXianxianCommunicationAndroidClientEngineResult(int taskId,
			TCXianxianCommunicationAndroidClientEngineState result,
			byte[] resultArray) {
		// Once stopped, a result produces neither a callback nor a message.
		if (!isStop) {
			switch (result) {
			case ECXianxianCommunicationAndroidClientEngineState_NormalState:
				// 如果 任务结果是 normal ,则交给各自的请求去处理其相关的业务，如果出现异常，在此统一处理，其它无论
				// 是成功失败都由各自的请求去处理
				try {
					// May post a failure message itself and still return normally; only a thrown
					// exception reaches the catch below.
					resolveResult(resultArray);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage(PassengerApplication.SERVICE_EXCEPTION_WHAT);
					// Set after obtaining the message but before sending it, so the receiver sees
					// this text.
					serverExceptionMsg = "接口返回数据验证失败";
					msg.obj = this;
					msg.sendToTarget();
					isSuccess = false;
					resultMessage = null;
				}finally{
					// Runs on both the parsed and the exception path, so callBack() fires exactly
					// once for a normal-state result.
					callBack();
				}
				
				break;
			case ECXianxianCommunicationAndroidClientEngineState_UnknownHost:
			case ECXianxianCommunicationAndroidClientEngineState_NetworkIsUnreachable:
			case ECXianxianCommunicationAndroidClientEngineState_DomainError:
				// Only the first of these network states reports. start() resets the flag, so a
				// reused instance reports once for each start.
				if (!isSecondCallBack) {
					isSecondCallBack = true;
					isSuccess = false;
					resultMessage = null;
					// The callback runs before the no-network message is posted, and that message
					// always carries isErrorExit false.
					callBack();
					Message msg = mHandler.obtainMessage(PassengerApplication.REQUEST_FIAL_WHAT);
					serverExceptionMsg = "无可用网络";
					isErrorExit = false;
					msg.obj = this;
					msg.sendToTarget();
				}
				break;
			// A timeout, like any other failure, reaches callBack() as a failed request.
			case ECXianxianCommunicationAndroidClientEngineState_Timeout:
				// No break: a timeout falls through to the default failure handling.
				MyLog.d(TAG, "TimeoutException");
			default:
				isSuccess = false;
				resultMessage = null;
				callBack();
				break;
			}
		}
	}

	/**
	 * 开始执行请求
	 */
	public void start() {
		// Clearing both flags lets a stopped or reused instance deliver results again.
		isStop = false;
		isSecondCallBack = false;
		execute();
	}

	/**
	 * 结束请求
	 */
	public void stop() {
		isStop = true;
		// taskId stays -1 until a post is submitted; after that it keeps the last id even when the
		// task has finished.
		if (taskId != -1) {
			NetWorkRequestService mService = NetWorkRequestService
					.getRequestService(application);
			mService.removeRequest(taskId);
		}
	}

	
	/**
	 * 验证服务器返回数据
	 * @throws Exception 
	 */
	private void resolveResult(byte[] resultArray) throws Exception {
		String result = new String(JniUtil.decrypt(resultArray));
		MyLog.d(TAG,"result: "+ result);
		// The reply looks like "ret=1&textmsg=ok": success only when the value after the first '='
		// is "1", and text after "&textmsg=" becomes resultMessage. Without '=', ret[1]
		// throws, and the caller treats it as a validation failure.
		String[] parts = result.split("&textmsg=");
		int length = parts.length;
		String[] ret = parts[0].split("=");
		isSuccess = "1".equals(ret[1]);
		resultMessage = length > 1 ? parts[1] : null;
		// Example: "ret=0&textmsg=此订单不存在" gives isSuccess false and that message, sets
		// isErrorGoMain and posts REQUEST_FIAL_WHAT.
		if (!isSuccess) {
			serverExceptionMsg = resultMessage != null ? resultMessage : "";
			// Every failure except this one message posts REQUEST_FIAL_WHAT. Two other messages also set
			// the exit or go-to-main flag first.
			if (!"此司机不存在".equals(serverExceptionMsg)) {
				// These flags are only ever set here, never cleared, so they stay true for later
				// runs of the same instance.
				if("系统暂时没有覆盖到您所在的城市".equals(serverExceptionMsg)){
					isErrorExit = true;
				}
				if ("此订单不存在".equals(serverExceptionMsg)) {
					isErrorGoMain = true;
				}
				Message msg = mHandler.obtainMessage(PassengerApplication.REQUEST_FIAL_WHAT);
				msg.obj = this;
				msg.sendToTarget();
			}
		}
	}
	
	/**
	 * Returns false when serializing, encrypting or submitting throws; taskId then keeps its
	 * previous value.
	 */
	protected boolean sendRequest(String host,int port,String url,Map<String, String> param){
		try {
			postRequest(host, port, url,param);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 
		return true;
	}
	
	protected boolean sendImageRequest(String host,int port,String url,Map<String, String> param,Bitmap bitmap){
		try {
			postImage(host, port, url, param, bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 
		return true;
	}

	/**
	 * 发送请求到服务器
	 * 
	 * @param host
	 *            服务器地址
	 * @param port
	 *            服务器端口
	 * @param request
	 *            向服务器请求的接口
	 * @param params
	 *            请求的参数
	 */
	private void postRequest(String host, int port, String request,
			Map<String, String> params) throws Exception{
		StringBuffer sb = new StringBuffer();
		// Field order follows the map's iteration order, so with a HashMap it is not fixed.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(entry.getKey()).append("=").append(entry.getValue());
			sb.append("&");
		}
		// Drops the trailing '&'. An empty map leaves the buffer empty, so this throws and
		// sendRequest returns false.
		sb.deleteCharAt(sb.length() - 1);
		String data = sb.toString();
		MyLog.d(TAG, "url: " + host + ":" + port + request + "?" + data);
		byte[] body = data.getBytes("utf-8");

		byte[] sendbytes = JniUtil.encryption(body);

		NetWorkRequestService mService = NetWorkRequestService
				.getRequestService(application);
		// Kept so stop() can remove this task from the service.
		taskId = mService.postRequest(this, host, port, request,
				sendbytes);

	}
	
	protected void postImage(String host, int port, String request,
			Map<String, String> params,Bitmap bitmap) throws Exception{
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(entry.getKey()).append("=").append(entry.getValue());
			sb.append("&");
		}
		sb.deleteCharAt(sb.length() - 1);
		String data = sb.toString();
		MyLog.d(TAG, "url: " + host + ":" + port + request + "?" + data);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		byte[] body = data.getBytes("utf-8");
		// Body layout: a 4-byte little-endian length of the form text, the text itself, then a
		// JPEG at quality 30 if a bitmap is given. Unlike postRequest, nothing is encrypted.
		byte[] lengthPrefix = int2byte(body.length);
		baos.write(lengthPrefix, 0, lengthPrefix.length);
		baos.write(body,0,body.length);
		
		if(bitmap != null){
			bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
		}
		
		NetWorkRequestService mService = NetWorkRequestService
				.getRequestService(application);
		taskId = mService.postRequest(this, host, port, request,
				baos.toByteArray());
		
		baos.close();
	}
	
	    
	/**
	 * Little-endian encoding: 300 (0x12C) becomes bytes 0x2C, 0x01, 0x00, 0x00.
	 */
	private byte[] int2byte(int res)   
	{      
	   byte[] targets = new byte[4];      
	   targets[0] = (byte) (res & 0xff);// 最低位      
	   targets[1] = (byte) ((res >> 8) & 0xff);// 次低位      
	   targets[2] = (byte) ((res >> 16) & 0xff);// 次高位      
	   targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。      
	   return targets;      
	} 
	
	
	public String getServerExceptionMsg() {
		return serverExceptionMsg;
	}

	public void setServerExceptionMsg(String serverExceptionMsg) {
		this.serverExceptionMsg = serverExceptionMsg;
	}

	public boolean isErrorGoMain() {
		return isErrorGoMain;
	}

	public void setErrorGoMain(boolean isErrorGoMain) {
		this.isErrorGoMain = isErrorGoMain;
	}

	public boolean isErrorExit() {
		return isErrorExit;
	}

	public void setErrorExit(boolean isErrorExit) {
		this.isErrorExit = isErrorExit;
	}
}
