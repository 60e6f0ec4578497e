/*
 * Reads and writes a few user settings in the private SharedPreferences file named passenger. Each
 * setter commits at once, so the value has been written when the call returns.
 */
package com.rallevik.passenger.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存在 SharedPreferences 中的用户数据: 用户编号、分辨率、客服电话和三个引导图的剩余显示次数.
 * 字符串在未保存时为 null.
 */
public class Preferences {

	private static final String NAME = "passenger";

	private static final String USER_ID_KEY = "userid";
	private static final String DPI_KEY = "dpi";
	private static final String SERVICE_PHONE_KEY = "servicephone";
	private static final String GUIDE1_KEY = "guide1";
	private static final String GUIDE2_KEY = "guide2";
	private static final String GUIDE3_KEY = "guide3";

	/** 每个引导图在前几次乘车时显示的次数 */
	private static final int GUIDE_TIMES = 3;

	private SharedPreferences sp;

	public Preferences(Context context) {
		// Every Preferences object opened on the same name shares one store, so separate instances
		// see each other's writes.
		sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public String getUserId() {
		return sp.getString(USER_ID_KEY, null);
	}

	public void setUserId(String userId) {
		// Passing null removes the key, so getUserId returns null again afterwards.
		sp.edit().putString(USER_ID_KEY, userId).commit();
	}

	public String getDpi() {
		return sp.getString(DPI_KEY, null);
	}

	public void setDpi(String dpi) {
		sp.edit().putString(DPI_KEY, dpi).commit();
	}

	public String getServicePhone() {
		return sp.getString(SERVICE_PHONE_KEY, null);
	}

	public void setServicePhone(String servicePhone) {
		sp.edit().putString(SERVICE_PHONE_KEY, servicePhone).commit();
	}

	public int getGuide1() {
		// Until a count has been stored this returns GUIDE_TIMES, so a fresh install starts at 3.
		return sp.getInt(GUIDE1_KEY, GUIDE_TIMES);
	}

	public void setGuide1(int guide1) {
		sp.edit().putInt(GUIDE1_KEY, guide1).commit();
	}

	public int getGuide2() {
		return sp.getInt(GUIDE2_KEY, GUIDE_TIMES);
	}

	public void setGuide2(int guide2) {
		sp.edit().putInt(GUIDE2_KEY, guide2).commit();
	}

	public int getGuide3() {
		return sp.getInt(GUIDE3_KEY, GUIDE_TIMES);
	}

	public void setGuide3(int guide3) {
		sp.edit().putInt(GUIDE3_KEY, guide3).commit();
	}
}
