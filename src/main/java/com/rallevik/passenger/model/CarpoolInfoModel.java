/*
 * Carries the driver and car details of an accepted ride, the pick-up estimate and the carpool
 * price figures, all filled in through setters.
 */
package com.rallevik.passenger.model;

import android.graphics.Bitmap;

/**
 * 接单司机和车辆的信息
 */
public class CarpoolInfoModel {

	/** 车牌号 */
	private String carplate;

	/** 司机照片地址 */
	private String image;

	/** 车顶灯照片 */
	private Bitmap carImage;

	/** 接送时间 */
	private double pretime;

	/** 乘客数 */
	private int number;

	/** 乘客距离 */
	private double distance;

	/** 司机电话 */
	private String carTel;

	/** 拼车参考折扣率 */
	private double prerate;

	/** 拼车起步价 */
	private double startPrice;

	/** 拼车价格 */
	private double price;

	public String getCarplate() {
		return carplate;
	}

	public void setCarplate(String carplate) {
		this.carplate = carplate;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Bitmap getCarImage() {
		return carImage;
	}

	/**
	 * The bitmap is held by reference, so whoever set it still shares the same object.
	 */
	public void setCarImage(Bitmap carImage) {
		this.carImage = carImage;
	}

	public void setPretime(double pretime) {
		this.pretime = pretime;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String getCarTel() {
		return carTel;
	}

	public void setCarTel(String carTel) {
		this.carTel = carTel;
	}

	public double getPrerate() {
		return prerate;
	}

	/**
	 * The rate is stored as given. This class does no arithmetic, so price is never derived here
	 * from startPrice and prerate.
	 */
	public void setPrerate(double prerate) {
		this.prerate = prerate;
	}

	public double getStartPrice() {
		return startPrice;
	}

	public void setStartPrice(double startPrice) {
		this.startPrice = startPrice;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
