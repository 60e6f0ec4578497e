/*
 * Holds what a request produced, namely the state and the response bytes that RunRequest and
 * RunResponses pass to the observer. The constructor sets m_iContentLengthForAnalysts to 0.
 */
package com.rallevik.passenger.net.service;

class TCXianxianCommunicationAndroidClientEngineResult {
	public TCXianxianCommunicationAndroidClientEngineResult(MXianxianCommunicationAndroidClientEngineObserver.TCXianxianCommunicationAndroidClientEngineState _eState, byte[] _lpByteResult) {
			super();
			m_eState = _eState;
			m_lpByteResult = _lpByteResult;
			m_iContentLengthForAnalysts = 0;
	}
		
	public MXianxianCommunicationAndroidClientEngineObserver.TCXianxianCommunicationAndroidClientEngineState m_eState;
	public byte[] m_lpByteResult;
	public int m_iContentLengthForAnalysts;
}
