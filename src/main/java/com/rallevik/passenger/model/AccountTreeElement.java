/*
 * Holds one row of a three-level bill tree. Month rows, day rows and single-bill rows all use this
 * class and are told apart by level. The expanded flag records whether a month or day row shows
 * its children.
 */
package com.rallevik.passenger.model;

import java.util.Date;

/**
 * 账单树的一行: level 0 为月, 1 为日, 2 为一张账单
 */
public class AccountTreeElement {

	/** 在本级列表中的序号 */
	private String id;

	/** 层级 */
	private int level;

	/** 是否已展开 */
	private boolean expanded;

	/** 年 */
	private String year;

	/** 月 */
	private String month;

	/** 日 */
	private String day;

	/** 金额 */
	private double money;

	/** 账单编号 */
	private String receiptId;

	/** 账单时间 */
	private Date receiptData;

	/**
	 * All nine fields come from this constructor. id and level have no setters, so a row keeps its
	 * position and depth for its whole life, while expanded changes through setExpanded.
	 */
	public AccountTreeElement(String id, int level, boolean expanded, String year, String month, String day,
			double money, String receiptId, Date receiptData) {
		this.id = id;
		this.level = level;
		this.expanded = expanded;
		this.year = year;
		this.month = month;
		this.day = day;
		this.money = money;
		this.receiptId = receiptId;
		this.receiptData = receiptData;
	}

	public int getLevel() {
		return level;
	}

	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Only the flag changes here; adding child rows to the shown list or removing them is left to
	 * the caller.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public double getMoney() {
		return money;
	}

	public void setMoney(double money) {
		this.money = money;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public void setReceiptId(String receiptId) {
		this.receiptId = receiptId;
	}

	public Date getReceiptData() {
		return receiptData;
	}

	public void setReceiptData(Date receiptData) {
		this.receiptData = receiptData;
	}
}
