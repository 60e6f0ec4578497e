package com.rallevik.passenger;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.rallevik.passenger.net.ListenerServiceRequest;

import java.util.HashMap;

public class MyService extends Service {
	private static final int SLEEP_TIME = 1000;
	private PassengerApplication application;
	private ListenerServiceRequest listenerServiceRequest;
	private MyBinder binder = new MyBinder();
	private OberservServiceThread oberservServiceThread;
	private Handler mHandler;
	//监听请求已返回
	private volatile boolean isRequestBack = false;

	/**
	 * The request is built only once a location fix exists. Otherwise the polling thread retries
	 * on its next tick, SLEEP_TIME = 1000 ms later.
	 */
	private void createListenerService() {
		BDLocation myLocation = application.getCurrentLocation();
		if (myLocation != null) {
			listenerServiceRequest = new ListenerServiceRequest(
					new ListenerServiceRequest.ListenerServiceRequestInterface() {

						@Override
						public void onListenerServiceResult(boolean isSuccess,
								HashMap<String, Object> resultMap) {
							isRequestBack = true;
							if (isSuccess) {
								// "state" is parsed as an integer. 0 means nothing to report. Any
								// other value forwards the whole map as LISTENER_SERVICE_RESULT_WHAT,
								// so setHandler must have been called first.
								int action = Integer.valueOf((String) resultMap.get("state"));
								if (action != 0) {
									Message msg = mHandler.obtainMessage(CarpoolInfoActivity.LISTENER_SERVICE_RESULT_WHAT);
									msg.obj = resultMap;
									msg.sendToTarget();
								}
							}
						}
					}, application.getUserId_2(),
					String.valueOf(myLocation.getLongitude()),
					String.valueOf(myLocation.getLatitude()), String.valueOf(myLocation.getDerect()),
					application.getDpi());
			listenerServiceRequest.start();
		}
	}

	/**
	 * Reuses the existing request with the latest location. stopOberservService may clear the
	 * field meanwhile on another thread, so it is read once.
	 */
	private void listenerService() {
		BDLocation myLocation = application.getCurrentLocation();
		ListenerServiceRequest request = listenerServiceRequest;
		if (request != null) {
			request.setMyLocation(myLocation);
			request.start();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		application = (PassengerApplication) getApplication();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public class MyBinder extends Binder {

		/**
		 * 开始监听
		 */
		public void startOberservService() {
			// Ends the running thread first, so one thread polls at a time.
			if (oberservServiceThread != null) {
				oberservServiceThread.setRun(false);
			}
			oberservServiceThread = new OberservServiceThread();
			oberservServiceThread.start();
		}

		/**
		 * 停止监听
		 */
		public void stopOberservService() {
			if (oberservServiceThread != null) {
				oberservServiceThread.setRun(false);
				oberservServiceThread = null;
			}
			if (listenerServiceRequest != null) {
				listenerServiceRequest.stop();
				listenerServiceRequest = null;
			}
		}
		
		public void setHandler(Handler handler) {
			mHandler = handler;
		}
	}

	/**
	 * 监听服务进程
	 * 
	 */
	private class OberservServiceThread extends Thread {

		private volatile boolean isRun = true;

		public void setRun(boolean isRun) {
			this.isRun = isRun;
		}

		@Override
		public void run() {
			super.run();
			// Polls once per SLEEP_TIME. setRun(false) ends the loop after the current sleep.
			while (isRun) {
				if (listenerServiceRequest == null) {
					createListenerService();
				} else {
					if (isRequestBack) {
						isRequestBack = false;
						// Cleared before the restart, whose reply may set it again at once; the next
						// restart waits for this request's result.
						listenerService();
						
					}
				}
				try {
					Thread.sleep(SLEEP_TIME);
					// 设置监听间隔
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
