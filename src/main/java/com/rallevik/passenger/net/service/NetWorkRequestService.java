/*
 * Holds one shared engine for the app. getRequestService creates the single instance on first use,
 * and its constructor starts a new engine in the static field. The request methods then queue GET
 * or POST work on that engine with a fixed timeout of 5 seconds. destroy stops the engine and
 * resets both static fields, so the next getRequestService call starts over.
 */
package com.rallevik.passenger.net.service;

import android.content.Context;

import com.rallevik.passenger.util.MyLog;

public class NetWorkRequestService {
    private static final int TIME_OUT = 5;
    private static CXianxianCommunicationAndroidClientEngine clientEngine = null;
    private static final String TAG = "NetWorkRequestService";

    private static NetWorkRequestService service = null;

    /**
     * Each construction starts a new engine and stores it in the static field, replacing the one
     * already there.
     */
    public NetWorkRequestService(Context context) {

        init(context);

    }

    public static NetWorkRequestService getRequestService(Context context) {
        if (service == null)
        service = new NetWorkRequestService(context);

        return service;
    }

    private void init(Context context) {

            MyLog.d(TAG, "clientEngine create");

            clientEngine = new CXianxianCommunicationAndroidClientEngine();
            clientEngine._Start(context);

    }

    public static void destroy() {
        if (clientEngine != null) {
        	MyLog.d(TAG, "clientEngine destroy");
            clientEngine._End();
            clientEngine = null;
            service = null;
        }

    }

    /**
     * Returns the engine task id that removeRequest takes; results reach the callback on the
     * engine's threads.
     */
    public int postRequest(MXianxianCommunicationAndroidClientEngineObserver callback, String host, int port, String path, byte[] data) {
        return clientEngine
                ._RequestAdd(
                        callback,
                        CXianxianCommunicationAndroidClientEngine.TXianxianCommunicationAndroidClientEngineResquestMode.eXianxianCommunicationAndroidClientEngineResquestMode_Post,
                        host, port, path, data, TIME_OUT);
    }

    /**
     * For GET the data is passed along, but pack adds no body.
     */
    public int getRequest(MXianxianCommunicationAndroidClientEngineObserver callback, String host, int port, String path, byte[] data) {
        return clientEngine
                ._RequestAdd(
                        callback,
                        CXianxianCommunicationAndroidClientEngine.TXianxianCommunicationAndroidClientEngineResquestMode.eXianxianCommunicationAndroidClientEngineResquestMode_Get,
                        host, port, path, data, TIME_OUT);
    }

    public void removeRequest(int taskId) {
        clientEngine._RequestRemove(taskId);
    }

    /**
     * This method is static and checks for null, so after destroy it does nothing.
     */
    public static void removeAllRequest() {
        if (clientEngine != null) {
        	MyLog.d(TAG, "clientEngine removeAllRequest");
            clientEngine._RequestRemoveAll();
        }
    }
}
