/*
 * Plain data holder for a location lookup result. It keeps the two road names tied to the pick-up
 * and drop-off points, a road-condition image string, four description strings, area and POI text,
 * an integer road type and a destination string. Each field has a bare getter and setter, so
 * whatever is set, including null, is returned unchanged.
 */
package com.rallevik.passenger.model;

/**
 * 定位成功之后的返回结果
 */
public class LocationImageModel {

	/** 乘车人下车点关联的两条路的名称 */
	private String getoff1;
	/**
	 * This is the second road of the drop-off pair, and getoff1 holds the first.
	 */
	private String getoff2;

	/** 乘车人上车点关联的两条路的名称 */
	private String geton1;
	/**
	 * This is the second road of the pick-up pair, and geton1 holds the first.
	 */
	private String geton2;

	/** 路况图 */
	private String roadImage;

	/** 上下车点大概位置描述 */
	private String roadName1;

	/** 上下车点大概位置染色区域描述 */
	private String roadName2;

	/** 上下车点大概位置染色区域描述 */
	private String roadName3;

	/** 上下车点大概位置描述 */
	private String roadName4;

	/** 乘车人上车点所属商圈等 */
	private String getonOver;

	/** 乘车人下车点所属商圈等 */
	private String getoffOver;

	/** poi数据(上车点周边poi含义) */
	private String getonPoi;

	/**
	 * Being a primitive, it reads 0 until set, and this class defines no set of valid values.
	 */
	private int roadType;

	/**
	 * The destination text is kept only as given.
	 */
	private String dest;

	public String getGeton1() {
		return geton1;
	}

	public void setGeton1(String geton1) {
		this.geton1 = geton1;
	}

	public String getGeton2() {
		return geton2;
	}

	public void setGeton2(String geton2) {
		this.geton2 = geton2;
	}

	public String getGetoff1() {
		return getoff1;
	}

	public void setGetoff1(String getoff1) {
		this.getoff1 = getoff1;
	}

	public String getGetoff2() {
		return getoff2;
	}

	public void setGetoff2(String getoff2) {
		this.getoff2 = getoff2;
	}

	public String getRoadImage() {
		return roadImage;
	}

	public void setRoadImage(String roadImage) {
		this.roadImage = roadImage;
	}

	public String getRoadName1() {
		return roadName1;
	}

	public void setRoadName1(String roadName1) {
		this.roadName1 = roadName1;
	}

	public String getRoadName2() {
		return roadName2;
	}

	public void setRoadName2(String roadName2) {
		this.roadName2 = roadName2;
	}

	public String getRoadName3() {
		return roadName3;
	}

	public void setRoadName3(String roadName3) {
		this.roadName3 = roadName3;
	}

	public String getRoadName4() {
		return roadName4;
	}

	public void setRoadName4(String roadName4) {
		this.roadName4 = roadName4;
	}

	public String getGetonOver() {
		return getonOver;
	}

	public void setGetonOver(String getonOver) {
		this.getonOver = getonOver;
	}

	public String getGetoffOver() {
		return getoffOver;
	}

	public void setGetoffOver(String getoffOver) {
		this.getoffOver = getoffOver;
	}

	public String getGetonPoi() {
		return getonPoi;
	}

	public void setGetonPoi(String getonPoi) {
		this.getonPoi = getonPoi;
	}

	public int getRoadType() {
		return roadType;
	}

	public void setRoadType(int roadType) {
		this.roadType = roadType;
	}

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}
}
