/*
 * Wraps wait and notify on a private monitor: Wait blocks the caller until Signal wakes one
 * waiting thread, and a Signal sent when no thread waits wakes nobody and is not remembered.
 */
package com.rallevik.passenger.net.service;

public class CXianxianThreadEvent {
	
	boolean m_bIsWaitting;
	
	Object m_hEvent = new Object();
	Object m_hLock = new Object();
	
	CXianxianThreadEvent() {
		
		super();
		
		m_bIsWaitting = false;
	}
	
	public void Wait() {
		
		synchronized(m_hEvent) {
			
			try {
				m_hEvent.wait();
			} catch(Exception ex) {
				
				ex.printStackTrace();
			}
		}				
	}
	
	public void Signal() {
		
		synchronized(m_hEvent) {
			m_hEvent.notify();
		}	
	}
	
}
