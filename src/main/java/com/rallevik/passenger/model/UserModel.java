/*
 * Holds a user's profile: id, nickname, sex, avatar address and the downloaded avatar bitmap.
 */
package com.rallevik.passenger.model;

import android.graphics.Bitmap;

/**
 * 用户资料
 */
public class UserModel {

	/** 用户编号 */
	private String id;

	/** 昵称 */
	private String name;

	/** 性别 */
	private String sex;

	/** 头像地址 */
	private String imgUrl;

	/** 头像,未下载时为 null */
	private Bitmap photo;

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	/**
	 * Setting null marks the avatar as not downloaded again, in line with the field's rule.
	 */
	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}
}
