/*
 * Plain data holder for aggregate figures, keeping mileage, car count, PM2.5, CO and ride count as
 * text and rate and exhaust as doubles, with a getter and setter for each field and no validation
 * or conversion.
 */
package com.rallevik.passenger.model;

public class ContriButionModel {

	/** 总里程 */
	private String totalMileage;
	/** 总车辆 */
	private String totalCar;
	/** 总PM2.5 */
	private String totalPm25;
	/** 总CO */
	private String totalCo;

	/**
	 * Rate and totalExhaust are stored as given, with no range or unit enforced, and each reads
	 * 0.0 until it is set.
	 */
	private double rate;
	// 总单数
	private String totalRides;

	private double totalExhaust;

	public String getTotalMileage() {
		return totalMileage;
	}

	public void setTotalMileage(String totalMileage) {
		this.totalMileage = totalMileage;
	}

	public String getTotalCar() {
		return totalCar;
	}

	public void setTotalCar(String totalCar) {
		this.totalCar = totalCar;
	}

	public String getTotalPm25() {
		return totalPm25;
	}

	public void setTotalPm25(String totalPm25) {
		this.totalPm25 = totalPm25;
	}

	public String getTotalCo() {
		return totalCo;
	}

	public void setTotalCo(String totalCo) {
		this.totalCo = totalCo;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public String getTotalRides() {
		return totalRides;
	}

	public void setTotalRides(String totalRides) {
		this.totalRides = totalRides;
	}

	public double getTotalExhaust() {
		return totalExhaust;
	}

	public void setTotalExhaust(double totalExhaust) {
		this.totalExhaust = totalExhaust;
	}
}
