/*
 * Wraps a Thread. _Start stores two user values and starts it, and the thread then calls the
 * observer's handleXianxianThreadRun with those values. A Thread starts only once, so _Start works
 * once per instance.
 */
package com.rallevik.passenger.net.service;

public class CXianxianThread implements Runnable {
	
	private Thread m_thread;
	private Object m_lpUserData1;
	private Object m_lpUserData2;
	
	private MXianxianThreadObserver m_observer;
	
	public CXianxianThread(MXianxianThreadObserver _observer) {
		super();
		
		m_thread = new Thread(this);
		m_observer = _observer;
		
	}
	
	public void _Start(Object _lpUserData1, Object _lpUserData2) {
		m_lpUserData1 = _lpUserData1;
		m_lpUserData2 = _lpUserData2;
		m_thread.start();
	}

	@Override
	public void run() {

		m_observer.handleXianxianThreadRun(m_lpUserData1, m_lpUserData2);
	}

}
