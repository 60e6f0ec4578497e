/*
 * Performs one raw HTTP exchange over a plain socket and stores the outcome for the engine. The
 * fields record the task as it was queued, while Request takes its connection details as
 * parameters and fills m_result after the socket is closed. Reading the reply takes two steps:
 * readHead collects bytes up to the first blank line, then Request finds Content-Length in that
 * head and reads the body. Every failure maps to exactly one engine state, so a caller checks the
 * state in m_result before using its body.
 */
package com.rallevik.passenger.net.service;

import android.content.Context;

import com.rallevik.passenger.net.service.MXianxianCommunicationAndroidClientEngineObserver.TCXianxianCommunicationAndroidClientEngineState;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * One queued request of the engine. Request sends the packed bytes (already a whole HTTP/1.1
 * request, see CXianxianCommunicationAndroidClientEngine.pack) over a socket and leaves the
 * outcome in m_result: the response body with NormalState, or the state that fits the failure.
 */
class CXianxianCommunicationOp {

	public MXianxianCommunicationAndroidClientEngineObserver m_lpObserver;
	public int m_iTaskId;
	public String m_ip;
	public int m_port;
	public CXianxianCommunicationAndroidClientEngine.TXianxianCommunicationAndroidClientEngineResquestMode m_eResquestMode;
	public String m_path;
	/** 打包好的请求(请求头和请求体) */
	public byte[] m_data;
	public int m_iTimeoutInSecond;
	/** Request 结束后才有值 */
	public TCXianxianCommunicationAndroidClientEngineResult m_result;

	public CXianxianCommunicationOp(MXianxianCommunicationAndroidClientEngineObserver _lpObserver, int _iTaskId,
									String _ip, int _port,
									CXianxianCommunicationAndroidClientEngine.TXianxianCommunicationAndroidClientEngineResquestMode _eResquestMode,
									String _path, byte[] _data, int _iTimeoutInSecond)
	{
		super();
		m_lpObserver = _lpObserver;
		m_iTaskId = _iTaskId;
		m_ip = _ip;
		m_port = _port;
		m_eResquestMode = _eResquestMode;
		m_path = _path;
		m_data = _data;
		m_iTimeoutInSecond = _iTimeoutInSecond;
	}

	/**
	 * The timeout covers the connect and each read. The body is read as bytes, so binary replies
	 * (pictures) come through unchanged; with a Content-Length exactly that many bytes are read,
	 * without one the body runs to the end of the stream.
	 */
	public void Request(Context _lpContext, String _ip, int _port,
						CXianxianCommunicationAndroidClientEngine.TXianxianCommunicationAndroidClientEngineResquestMode _eResquestMode,
						String _path, byte[] _data, int _iTimeoutInSecond)
	{
		TCXianxianCommunicationAndroidClientEngineState eState;
		byte[] body = null;
		int iContentLength = 0;
		Socket socket = null;
		try {
			socket = new Socket();
			// The timeout is given in seconds but the socket takes milliseconds, so 10 becomes
			// 10000. A value of 0 means wait without limit, both for the connect and for each
			// read.
			socket.connect(new InetSocketAddress(_ip, _port), _iTimeoutInSecond * 1000);
			socket.setSoTimeout(_iTimeoutInSecond * 1000);

			OutputStream out = socket.getOutputStream();
			out.write(_data);
			out.flush();

			InputStream in = socket.getInputStream();
			// A null head means the stream ended before a blank line arrived. That case, and any
			// reply not starting with HTTP/, counts as a protocol error with no body.
			String head = readHead(in);
			if (null == head || !head.startsWith("HTTP/")) {
				eState = TCXianxianCommunicationAndroidClientEngineState.ECXianxianCommunicationAndroidClientEngineState_HostProtocl;
			} else {
				// -1 marks that no Content-Length line was seen. If several such lines appear, the
				// last one wins. A negative value sent by the host also goes to the read-to-end
				// branch.
				iContentLength = -1;
				for (String line : head.split("\r\n")) {
					int colon = line.indexOf(':');
					if (colon > 0 && "content-length".equalsIgnoreCase(line.substring(0, colon).trim())) {
						iContentLength = Integer.parseInt(line.substring(colon + 1).trim());
					}
				}
				if (iContentLength >= 0) {
					body = new byte[iContentLength];
					int read = 0;
					// A single read may return fewer bytes than asked, so this loops until the
					// body is full. If the stream ends early, the EOFException is caught by the
					// generic catch and the state becomes Unknown.
					while (read < iContentLength) {
						int n = in.read(body, read, iContentLength - read);
						if (n < 0) {
							throw new EOFException();
						}
						read += n;
					}
				} else {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					// Without a length, the end of the stream marks the end of the body, and the
					// recorded length becomes the number of bytes received.
					while ((n = in.read(buf)) > 0) {
						baos.write(buf, 0, n);
					}
					body = baos.toByteArray();
					iContentLength = body.length;
				}
				eState = TCXianxianCommunicationAndroidClientEngineState.ECXianxianCommunicationAndroidClientEngineState_NormalState;
			}
		} catch (UnknownHostException e) {
			eState = TCXianxianCommunicationAndroidClientEngineState.ECXianxianCommunicationAndroidClientEngineState_UnknownHost;
		} catch (SocketTimeoutException e) {
			eState = TCXianxianCommunicationAndroidClientEngineState.ECXianxianCommunicationAndroidClientEngineState_Timeout;
		} catch (ConnectException e) {
			// ConnectException and NoRouteToHostException are subclasses of SocketException, so
			// they must be caught before it or they would be reported as Socket errors.
			eState = TCXianxianCommunicationAndroidClientEngineState.ECXianxianCommunicationAndroidClientEngineState_NetworkIsUnreachable;
		} catch (NoRouteToHostException e) {
			eState = TCXianxianCommunicationAndroidClientEngineState.ECXianxianCommunicationAndroidClientEngineState_NetworkIsUnreachable;
		} catch (SocketException e) {
			eState = TCXianxianCommunicationAndroidClientEngineState.ECXianxianCommunicationAndroidClientEngineState_Socket;
		} catch (SecurityException e) {
			eState = TCXianxianCommunicationAndroidClientEngineState.ECXianxianCommunicationAndroidClientEngineState_PermissionDenied;
		} catch (NumberFormatException e) {
			// Content-Length 不是数字
			eState = TCXianxianCommunicationAndroidClientEngineState.ECXianxianCommunicationAndroidClientEngineState_HostProtocl;
		} catch (IllegalArgumentException e) {
			// 地址或端口不可用
			eState = TCXianxianCommunicationAndroidClientEngineState.ECXianxianCommunicationAndroidClientEngineState_DomainError;
		} catch (Exception e) {
			// NumberFormatException extends IllegalArgumentException, which is why it is caught
			// first above. Any other exception ends up here as Unknown.
			eState = TCXianxianCommunicationAndroidClientEngineState.ECXianxianCommunicationAndroidClientEngineState_Unknown;
		} finally {
			if (null != socket) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// m_result is set even after a failure. In that case the length is 0 if no head was
		// parsed; otherwise it is the header value, or -1 when there was none.
		m_result = new TCXianxianCommunicationAndroidClientEngineResult(eState, body);
		m_result.m_iContentLengthForAnalysts = iContentLength;
	}

	/**
	 * Reads the status line and headers up to the blank line, e.g. "HTTP/1.1 200 OK\r\nContent-Length: 5".
	 * Returns null when the stream ends first.
	 */
	private String readHead(InputStream in) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int matched = 0;
		int b;
		while ((b = in.read()) >= 0) {
			baos.write(b);
			// matched counts how much of "\r\n\r\n" has just been read.
			if (('\r' == b && (0 == matched || 2 == matched)) || ('\n' == b && (1 == matched || 3 == matched))) {
				matched++;
			} else {
				// A '\r' that breaks the sequence restarts the count at 1, since it may begin a
				// new terminator. For example, '\r', '\n', then 'C' drops the count back to 0.
				matched = ('\r' == b) ? 1 : 0;
			}
			if (4 == matched) {
				byte[] head = baos.toByteArray();
				// ISO-8859-1 maps each byte to exactly one char, so dropping the last 4 bytes
				// removes exactly the terminator.
				return new String(head, 0, head.length - 4, "ISO-8859-1");
			}
		}
		return null;
	}
}
