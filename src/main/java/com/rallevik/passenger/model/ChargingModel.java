/*
 * Holds one snapshot of the taxi meter: the unit price, waiting time and time used in seconds,
 * mileage in metres, the total with its discount rate and saving, and the pick-up and drop-off
 * places.
 */
package com.rallevik.passenger.model;

import java.util.Date;

/**
 * 计价器信息
 */
public class ChargingModel {

	/** 单价 */
	private double price;

	/** 等候时间(秒) */
	private double waitTime;

	/** 里程(米) */
	private double mileage;

	/** 速度 */
	private double speed;

	/** 用时(秒) */
	private double timeCon;

	/** 上车时间 */
	private Date getonTime;

	/** 总价 */
	private double total;

	/** 状态 */
	private String state;

	/** 折扣率 */
	private double rate;

	/** 付款方式 */
	private String payment;

	/** 节省金额 */
	private double saving;

	/** 上车地点 */
	private String geton;

	/** 下车地点 */
	private String getoff;

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(double waitTime) {
		this.waitTime = waitTime;
	}

	/**
	 * Mileage is in metres, so a value of 3500 means 3.5 km.
	 */
	public double getMileage() {
		return mileage;
	}

	public void setMileage(double mileage) {
		this.mileage = mileage;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public double getTimeCon() {
		return timeCon;
	}

	public void setTimeCon(double timeCon) {
		this.timeCon = timeCon;
	}

	public Date getGetonTime() {
		return getonTime;
	}

	/**
	 * getonTime is a mutable Date held by reference, so changing that Date after setting it also
	 * changes this model.
	 */
	public void setGetonTime(Date getonTime) {
		this.getonTime = getonTime;
	}

	public double getTotal() {
		return total;
	}

	/**
	 * total, rate and saving are each stored as given. Nothing here checks that they agree with
	 * each other or with price and mileage.
	 */
	public void setTotal(double total) {
		this.total = total;
	}

	public void setState(String state) {
		this.state = state;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public void setPayment(String payment) {
		this.payment = payment;
	}

	public double getSaving() {
		return saving;
	}

	public void setSaving(double saving) {
		this.saving = saving;
	}

	public String getGeton() {
		return geton;
	}

	public void setGeton(String geton) {
		this.geton = geton;
	}

	public String getGetoff() {
		return getoff;
	}

	public void setGetoff(String getoff) {
		this.getoff = getoff;
	}
}
