/*
 * Runs HTTP requests on two background threads. Callers queue work through _RequestAdd, which
 * first turns it into raw HTTP/1.1 request bytes with pack. The request thread takes the head of
 * the request queue and runs it, then reports a failure to the observer directly or moves a
 * successful task to the response queue. The response thread hands those results to observers in
 * queue order. Each queue has its own lock object, and two events wake the threads. _Start must
 * run before any other call; _End stops both loops, clears the queues and returns the traffic
 * counted in megabytes.
 */
package com.rallevik.passenger.net.service;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CXianxianCommunicationAndroidClientEngine implements MXianxianThreadObserver
{
	/**
	 * Chooses the verb that pack writes into the request line, and is stored on each queued task.
	 */
	enum TXianxianCommunicationAndroidClientEngineResquestMode
	{
		eXianxianCommunicationAndroidClientEngineResquestMode_Get, 
		eXianxianCommunicationAndroidClientEngineResquestMode_Post 
	};
	Context m_lpContext;
	
	private List<CXianxianCommunicationOp> m_listRequestQueue = null;
	private List<CXianxianCommunicationOp> m_listResponsesQueue = null;
	
	private Object m_listRequestQueueLock = null;
	private Object m_listResponsesQueueLock = null;
	
	private CXianxianThread m_threadRequest = null;
	private CXianxianThread m_threadResponses = null;
	
	/**
	 * Last issued task id, so the first call to _RequestAdd returns 1.
	 */
	private int m_iTaskIdCounts = 0;
	
	/**
	 * Byte totals from successful tasks only, summed in RunRequest and reported by _End.
	 */
	private double m_dUploadSizeInBytes	= 0;
	private double m_dDownloadSizeInBytes = 0;
	
	/**
	 * Signalled when the request queue gains work and at shutdown; RunRequest waits on it only
	 * when the queue is empty.
	 */
	CXianxianThreadEvent m_hThreadRequestEvent = new CXianxianThreadEvent();
	/**
	 * Signalled when a result is queued and at shutdown; RunResponses waits on it only when the
	 * response queue is empty.
	 */
	CXianxianThreadEvent m_hThreadResponsesEvent = new CXianxianThreadEvent();
	
	public CXianxianCommunicationAndroidClientEngine()
	{
		super();
	}
	
	public boolean _Start(Context _lpContext)
	{	
		m_lpContext = _lpContext;
		
		m_listRequestQueue = new ArrayList<CXianxianCommunicationOp>();
		m_listResponsesQueue = new ArrayList<CXianxianCommunicationOp>();
		if(null == m_listRequestQueue || null == m_listResponsesQueue)
		{
			return false;
		}
	
		m_listRequestQueueLock = new Object();
		m_listResponsesQueueLock = new Object();
		if(null == m_listRequestQueueLock || null == m_listResponsesQueueLock)
		{	
			return false;
		}
	
		// The threads are created after the queues and locks exist because their loops read both
		// as soon as they start.
		m_threadRequest = new CXianxianThread(this);
		m_threadResponses = new CXianxianThread(this);
		if(null == m_threadRequest || null == m_threadResponses)
			{
			return false;
		}
	
		m_dUploadSizeInBytes = 0;
		m_dDownloadSizeInBytes = 0;
	
		// Each thread gets itself as the first user value, so handleXianxianThreadRun can tell the
		// two loops apart by identity; the second value is 0 or 1.
		m_threadRequest._Start(m_threadRequest, 0);
		m_threadResponses._Start(m_threadResponses, 1);
	
		return true;
	}
	
	public double _End()
	{
		
		// Nulling these fields ends the while loops in RunRequest and RunResponses; the signals
		// that follow wake a thread blocked in Wait so it sees the null and returns.
		m_threadRequest	= null;
		m_threadResponses = null;
		
		m_hThreadRequestEvent.Signal();
		m_hThreadResponsesEvent.Signal();
			
		// A fixed 100 ms pause, not a join, gives the loops time to exit before the queues are
		// cleared and set to null; the loops test the lists for null under the locks.
		sleep(100);
		
		synchronized(m_listRequestQueueLock)
		{
			m_listRequestQueue.clear();
			m_listRequestQueue = null;
		}
		m_listRequestQueueLock = null;
		
		synchronized(m_listResponsesQueueLock) {
			m_listResponsesQueue.clear();
			m_listResponsesQueue = null;
		}
		m_listResponsesQueueLock = null;
		
		// Megabytes here mean 1024*1024 bytes, so 1,572,864 bytes in total gives 1.5.
		double dSizeCountInBytes = m_dDownloadSizeInBytes + m_dUploadSizeInBytes;				
		
		return (dSizeCountInBytes / 1024 / 1024);											
	}
	
	public int _RequestAdd(MXianxianCommunicationAndroidClientEngineObserver _lpObserver, TXianxianCommunicationAndroidClientEngineResquestMode _eResquestMode,
							String _ip, int _port, String _path, byte[] _data, int _iTimeoutInSecond)
	{
		// The id comes from a counter raised on each call, so the returned id matches the queued
		// task and is the key for _RequestRemove.
		m_iTaskIdCounts++;
		byte[] packedRequest = pack(_eResquestMode, _ip, _port, _path, _data);
		CXianxianCommunicationOp n = new CXianxianCommunicationOp(	_lpObserver, 
																	m_iTaskIdCounts, 
																	_ip,
																	_port,
																	_eResquestMode,
																	_path, 
																	packedRequest,
																	_iTimeoutInSecond);
		synchronized(m_listRequestQueueLock) {
			m_listRequestQueue.add(n);
		}
		m_hThreadRequestEvent.Signal();
		return m_iTaskIdCounts;
	}
	
	public void _RequestRemoveAll()
	{
		synchronized(m_listRequestQueueLock) {
			m_listRequestQueue.clear();
		}
		
		synchronized(m_listResponsesQueueLock) {
			m_listResponsesQueue.clear();	
		}			
	}
	
	/**
	 * Removes every task with this id from both queues; after a removal i steps back so the
	 * element shifted into slot i is checked too. The null checks cover calls made after _End.
	 */
	public void _RequestRemove(int _iTaskId)
	{
		int i = 0;
		synchronized(m_listRequestQueueLock) {
			for(i = 0; null != m_listRequestQueue && i < m_listRequestQueue.size(); i++) {
				CXianxianCommunicationOp n = m_listRequestQueue.get(i);
				if(_iTaskId == n.m_iTaskId) {
					m_listRequestQueue.remove(i);
					i--;
				}
			}
		}
		
		synchronized(m_listResponsesQueueLock) {
			for(i = 0; null != m_listResponsesQueue && i < m_listResponsesQueue.size(); i++) {
				CXianxianCommunicationOp n = m_listResponsesQueue.get(i);
				if(_iTaskId == n.m_iTaskId) {
					m_listResponsesQueue.remove(i);
					i--;
				}
			}
		}
	}
	
	/**
	 * Dispatches on the first user value given in _Start; any other value returns at once.
	 */
	@Override
	public void handleXianxianThreadRun(Object _lpUserData1, Object _lpUserData2) {
		
		if(_lpUserData1 == m_threadRequest) {
			RunRequest();
		} else 
		if(_lpUserData1 == m_threadResponses) {
			RunResponses();
		}
	}

	/**
	 * Delivers queued successful results. The head is read under the lock, but the observer is
	 * called with the lock released, so the request thread can add results meanwhile. The task is
	 * then removed by id rather than by index because the list may have changed during the
	 * callback.
	 */
	private void RunResponses()
	{
		while(null != m_threadResponses) {
		
			CXianxianCommunicationOp task = null;
			
			synchronized(m_listResponsesQueueLock) {
				if(null != m_listResponsesQueue && m_listResponsesQueue.size() > 0) {
					task = m_listResponsesQueue.get(0);
				}
			}
		
			if(null == task) {
				m_hThreadResponsesEvent.Wait();
			} else {
			
				if(null != task.m_lpObserver) {
					task.m_lpObserver.handleXianxianCommunicationAndroidClientEngineResult(task.m_iTaskId, task.m_result.m_eState, task.m_result.m_lpByteResult);
				}
				
				synchronized(m_listResponsesQueueLock) {
					for(int i = 0; null != m_listResponsesQueue && i < m_listResponsesQueue.size(); i++) {
						CXianxianCommunicationOp n = m_listResponsesQueue.get(i);
						if(task.m_iTaskId == n.m_iTaskId) {
							m_listResponsesQueue.remove(i);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles one request at a time from the queue head and blocks in task.Request with no lock
	 * held.
	 */
	private void RunRequest() {
		while(null != m_threadRequest) {
			
			CXianxianCommunicationOp task = null;
			
			synchronized(m_listRequestQueueLock) {
				if(null != m_listRequestQueue && m_listRequestQueue.size() > 0) {
					task = m_listRequestQueue.get(0);
				}
			}
			
			if(null == task) {
				m_hThreadRequestEvent.Wait();
			} else {
				
				int i;
				
				task.Request(m_lpContext,
							 task.m_ip,
							 task.m_port,
							 task.m_eResquestMode,
							 task.m_path,
							 task.m_data,
							 task.m_iTimeoutInSecond);

				// Checks that the task is still queued after the request; if _RequestRemove or
				// _RequestRemoveAll took it out meanwhile, i reaches the size and the result is
				// dropped with no callback.
				synchronized(m_listRequestQueueLock) {
					for(i = 0; null != m_listRequestQueue && i < m_listRequestQueue.size(); i++) {
						CXianxianCommunicationOp n = m_listRequestQueue.get(i);
						if(task.m_iTaskId == n.m_iTaskId) {
							break;
						}
					}
					if(null == m_listRequestQueue || null != m_listRequestQueue && i >= m_listRequestQueue.size()) {
						task = null;
					}
				}
				
				if(null != task) {
					
					// Failures are reported here on the request thread; a NormalState result goes
					// instead through the response queue to RunResponses.
					if(	MXianxianCommunicationAndroidClientEngineObserver.TCXianxianCommunicationAndroidClientEngineState.ECXianxianCommunicationAndroidClientEngineState_NormalState != task.m_result.m_eState &&
						null != task.m_lpObserver) {
							
						 task.m_lpObserver.handleXianxianCommunicationAndroidClientEngineResult(task.m_iTaskId, task.m_result.m_eState, task.m_result.m_lpByteResult);
					}
					
					// A failure state not listed below takes just this task out of the queue, so
					// the requests behind it run.
					switch(task.m_result.m_eState) {
						// On success the sizes are added to the totals, the task is handed to the
						// response queue, the response thread is woken, and only then is the task
						// removed from the request queue.
						case ECXianxianCommunicationAndroidClientEngineState_NormalState: 
							{
								if(null != task.m_data) {
								
									m_dUploadSizeInBytes += task.m_data.length;
								}
						
								if(null != task.m_result) {
								
									if(null != task.m_result.m_lpByteResult) {
									
										m_dDownloadSizeInBytes += task.m_result.m_lpByteResult.length;	
									}
								}								
																
								synchronized(m_listResponsesQueueLock) {
									if(null != m_listResponsesQueue) {
										m_listResponsesQueue.add(task);
									}
								}
								m_hThreadResponsesEvent.Signal();
								
								synchronized(m_listRequestQueueLock) {
									for(i = 0; null != m_listRequestQueue && i < m_listRequestQueue.size(); i++) {
										CXianxianCommunicationOp n = m_listRequestQueue.get(i);
										if(task.m_iTaskId == n.m_iTaskId) {
											m_listRequestQueue.remove(i);
										}
									}
								}
							}
							break;
						// After the whole request queue is cleared, these cases fall through into
						// default, which also removes this task id from the response queue.
						case ECXianxianCommunicationAndroidClientEngineState_UnknownHost:
						case ECXianxianCommunicationAndroidClientEngineState_PermissionDenied:
						case ECXianxianCommunicationAndroidClientEngineState_DomainError:
							// host unusable: drop every pending request
							{
								synchronized(m_listRequestQueueLock) {
									for(i = 0; null != m_listRequestQueue && i < m_listRequestQueue.size(); i++) {
										m_listRequestQueue.remove(i);
										i--;
									}
								}
							}
						default:
							_RequestRemove(task.m_iTaskId);
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Builds the result one character at a time: characters in the list are copied as they are,
	 * and any other is passed alone to URLEncoder as UTF-8, so "a b" becomes "a+b" and "é" becomes
	 * "%C3%A9".
	 */
	private String UrlEncode(String _stringUrl) {
		
		String rel = "";
		
		for(int i = 0; i < _stringUrl.length(); i++) {
			char ch = _stringUrl.charAt(i);
			String unescapedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz012356789~!@#$%^&*()_+|:\"?><`1234567890-=\\[];',./";
			int k = 0;
			for(k = 0; k < unescapedChars.length(); k++) {
				if(ch == unescapedChars.charAt(k)) {
					rel += ch;
					break;
				}
			}
			// k reaches the list length only when no character in the list matched.
			if(unescapedChars.length() <= k) {
				String temp = "";
				temp += ch;
				try {
					rel += URLEncoder.encode(temp, "utf8");
				} catch (UnsupportedEncodingException e) {
					
					e.printStackTrace();
				}
			}
		}
		
		return rel;
	}
	
	/**
	 * Builds the request as text: a request line with a leading slash added when missing, a
	 * User-Agent header, a Host header from ip and port, and for POST a Content-Length header. A
	 * blank line ends the headers and only POST appends the body; for example GET with path "api"
	 * starts with "GET /api HTTP/1.1".
	 */
	private byte[] pack(TXianxianCommunicationAndroidClientEngineResquestMode _eResquestMode,
									      	String _ip, int _port, String _path, byte[] _body) {
			
		String path;
		if(null != _path  && _path.length() > 0) {
		
			path = UrlEncode(_path);
		} else {
		
			// A null or empty path becomes "/", so charAt(0) below has a character to read.
			path = "/";
		}
		
		String stringPack = null;
		
		switch(_eResquestMode) {
		case eXianxianCommunicationAndroidClientEngineResquestMode_Get:
			if('/' == path.charAt(0)) {
				stringPack = "GET " + path;	
			} else {
				stringPack = "GET /" + path;
			}
			break;
		case eXianxianCommunicationAndroidClientEngineResquestMode_Post:
			if('/' == path.charAt(0)) {
				stringPack = "POST " + path;			
			} else {
				stringPack = "POST /" + path;				
			}
			break;
		default:break;
		}
		
		stringPack += " HTTP/1.1\r\n";
		stringPack += "User-Agent: Fiddler\r\n";
		stringPack += "Host: " + _ip + ":" + _port + "\r\n";
		
		switch(_eResquestMode) {
		case eXianxianCommunicationAndroidClientEngineResquestMode_Post:
			stringPack += "Content-Length: " + _body.length + "\r\n";
			break;
		default:
			break;
		}
				
		// The header text is encoded with the platform default charset.
		byte[] bytesPack = (stringPack += "\r\n").getBytes();
		
		switch(_eResquestMode) {
		case eXianxianCommunicationAndroidClientEngineResquestMode_Post:
			bytesPack = BytesAddBytes(bytesPack, _body);
			break;
		default:
			break;
		}
		
		return bytesPack;
	}
	
	private void sleep(long _lTimeInMS) {
		try {		
			Thread.sleep(_lTimeInMS);
		} catch(Exception ex) {
			
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Concatenates two arrays, treating null as empty; i carries on from the end of bytes1 so
	 * bytes2 lands right after it, so lengths 3 and 2 give 5 bytes.
	 */
	public static byte[] BytesAddBytes(byte[] bytes1, byte[] bytes2) {
		
		int len = (null == bytes1 ? 0 : bytes1.length) + (null == bytes2 ? 0 : bytes2.length);
		
		byte[] rel = new byte[len];
		
		int i = 0, k = 0;
		
		for(i = 0; null != bytes1 && i < bytes1.length; i++) {
		
			rel[i] = bytes1[i];
		}
		
		for(k = 0; null != bytes2 && k < bytes2.length; k++) {
		
			rel[i++] = bytes2[k];
		}
		return rel;
	}

}
