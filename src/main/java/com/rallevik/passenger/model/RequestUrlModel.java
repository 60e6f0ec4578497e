/*
 * Holds an address split into host, port and path, kept as three separate values; port is 0 until
 * it is set.
 */
package com.rallevik.passenger.model;

/**
 * 一个地址拆成的主机、端口和路径
 */
public class RequestUrlModel {

	/** 主机 */
	private String host;

	/** 端口 */
	private int port;

	/** 路径 */
	private String path;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
