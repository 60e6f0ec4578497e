/*
 * Callback contract for request outcomes: the engine passes the task id from _RequestAdd, a state
 * and the response bytes. NormalState results arrive on the response thread and any other state on
 * the request thread; UnknownHost, PermissionDenied and DomainError also clear every pending
 * request.
 */
package com.rallevik.passenger.net.service;

public interface MXianxianCommunicationAndroidClientEngineObserver {

    public enum TCXianxianCommunicationAndroidClientEngineState {
        ECXianxianCommunicationAndroidClientEngineState_NormalState,
        ECXianxianCommunicationAndroidClientEngineState_UnknownHost,
        ECXianxianCommunicationAndroidClientEngineState_NetworkIsUnreachable,
        ECXianxianCommunicationAndroidClientEngineState_PermissionDenied,
        ECXianxianCommunicationAndroidClientEngineState_Timeout,
        ECXianxianCommunicationAndroidClientEngineState_Socket,
        ECXianxianCommunicationAndroidClientEngineState_Unknown,
        ECXianxianCommunicationAndroidClientEngineState_DomainError,
        ECXianxianCommunicationAndroidClientEngineState_HostProtocl
    }

    public void handleXianxianCommunicationAndroidClientEngineResult(int _iTaskId,
            TCXianxianCommunicationAndroidClientEngineState _eState, byte[] _lpByteResult);
}
