/*
 * Holds one city's name, server address, number-plate prefix and code. Of these, only the code can
 * be read back through this class.
 */
package com.rallevik.passenger.model;

/**
 * 所在城市的数据
 */
public class CityModel {

	/** 城市名称 */
	private String cityName;

	/** 城市服务器地址 */
	private String cityUrl;

	/** 车牌前缀 */
	private String carplateHead;

	/** 城市编码 */
	private String cityCode;

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	/**
	 * The address is stored as given and is not checked.
	 */
	public void setCityUrl(String cityUrl) {
		this.cityUrl = cityUrl;
	}

	public void setCarplateHead(String carplateHead) {
		this.carplateHead = carplateHead;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
}
