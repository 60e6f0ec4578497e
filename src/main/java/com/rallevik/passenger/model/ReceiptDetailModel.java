/*
 * Holds the detail of one finished bill. It covers the time, pick-up and drop-off places and meter
 * readings: price, mileage in metres, and waiting and used time in seconds. It also holds the
 * discount rate, saving, amount, payment, memo and message.
 */
package com.rallevik.passenger.model;

import java.util.Date;

/**
 * 一张账单的明细
 */
public class ReceiptDetailModel {

	/** 账单时间 */
	private Date billTime;

	/** 上车地点 */
	private String geton;

	/** 下车地点 */
	private String getoff;

	/** 单价 */
	private double price;

	/** 里程(米) */
	private double mileage;

	/** 等候时间(秒) */
	private double waitTime;

	/** 用时(秒) */
	private double timeCon;

	/** 速度 */
	private double speed;

	/** 折扣率 */
	private double rate;

	/** 节省金额 */
	private double saving;

	/** 总额 */
	private double amount;

	/** 付款方式 */
	private String payment;

	/** 备注 */
	private String memo;

	/** 消息 */
	private String msg;

	public Date getBillTime() {
		return billTime;
	}

	/**
	 * billTime is a Date held by reference, so a later change to the caller's Date also changes
	 * this bill.
	 */
	public void setBillTime(Date billTime) {
		this.billTime = billTime;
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

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getMileage() {
		return mileage;
	}

	public void setMileage(double mileage) {
		this.mileage = mileage;
	}

	public double getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(double waitTime) {
		this.waitTime = waitTime;
	}

	public double getTimeCon() {
		return timeCon;
	}

	public void setTimeCon(double timeCon) {
		this.timeCon = timeCon;
	}

	/**
	 * speed, payment and msg have only setters, so they can be filled in but not read back through
	 * this class.
	 */
	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public double getSaving() {
		return saving;
	}

	public void setSaving(double saving) {
		this.saving = saving;
	}

	public double getAmount() {
		return amount;
	}

	/**
	 * amount is stored as given and is not recomputed from price, mileage, rate or saving, so it
	 * agrees with them only if its source did.
	 */
	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setPayment(String payment) {
		this.payment = payment;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
