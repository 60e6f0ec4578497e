/*
 * Collects static helpers for the passenger app: unit and number formatting, date and card-expiry
 * conversion, input checks by regular expression, text filtering and truncation, and a few Android
 * actions (dialing, opening the main screen, checking connectivity, loading a picture into an
 * ImageView). The methods are independent and share no state besides one constant. Several
 * formatters build on round, and the card and expiry checks build on isNumber. Most string helpers
 * turn null input into an empty string or false instead of throwing.
 */
package com.rallevik.passenger.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.ImageView;

import com.rallevik.passenger.MainActivity;
import com.rallevik.passenger.model.RequestUrlModel;
import com.rallevik.passenger.net.GetFileFromServiceRequest;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	public static final String CLOSE_SLILDMENU_KEY = "closeSlildmenu";

	/**
	 * 将dip或dp值转换为px值，保证尺寸大小不变
	 * 
	 * @param context
	 *            上下文
	 * @param dipValue
	 *            dip尺寸大小
	 * @return
	 */
	public static int getPixels(Context context, int dipValue) {
		Resources r = context.getResources();
		// applyDimension scales by the display density and the int cast drops the fraction, so 3dp
		// at density 1.5 gives 4.5 and then 4px.
		int pxValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
		return pxValue;
	}

	/**
	 * 秒转分秒
	 * 
	 * @param second
	 *            秒
	 * @return
	 */
	public static String secondsToMinutes(double second) {
		String format;
		// Anything below one second, negatives included, shows as zero. Otherwise the fraction is
		// dropped, so 125.7 gives 125, then m 2 and s 5, and the text 2'05".
		if (second < 1) {
			format = "0'00\"";
		} else {
			int seconds = (int) second;
			int s = seconds % 60;
			int m = seconds / 60;
			format = "" + m + "'" + (s < 10 ? "0" + s : s) + "\"";
		}
		return format;
	}

	/**
	 * 费率格式化
	 * 
	 * @param prerate
	 * @return
	 */
	public static String prerateFormat(double prerate) {
		// Turns a fraction into a whole percent with half-up rounding: 0.125 becomes 12.5 and then
		// "13%".
		return round(prerate * 100, 0) + "%";
	}

	public static String buildPrerateStr(double prerate) {
		return "费率：" + Util.prerateFormat(prerate);
	}

	/**
	 * m or km format
	 * 
	 * @param distance
	 *            m unit
	 * @return
	 */
	public static String distanceFormat(double distance) {
		// The distance is cut to whole meters before the 1000 threshold is tested, so 999.9 gives
		// "999m" while 1234.9 gives 1234 / 1000.0 and "1.234km".
		int meter = (int) distance;
		String disStr;
		if (meter >= 1000) {
			disStr = String.valueOf(meter / 1000.0) + "km";
		} else {
			disStr = String.valueOf(meter) + "m";
		}
		return disStr;
	}

	public static String distanceFormatKM(double distance) {
		String disStr;
		// Always shows kilometers with two decimals and does not cut to whole meters first: 1234.9
		// becomes 1.2349 and then "1.23km".
		disStr = round(distance / 1000.0, 2) + "km";
		return disStr;
	}

	public static String distanceFormatNum(double distance) {
		// Uses the same cut and 1000-meter threshold as distanceFormat, so this number and
		// distanceFormatUnit's unit, for the same input, together give distanceFormat's text.
		int meter = (int) distance;
		String disStr;
		if (meter >= 1000) {
			disStr = String.valueOf(meter / 1000.0);
		} else {
			disStr = String.valueOf(meter);
		}
		return disStr;
	}

	public static String distanceFormatUnit(double distance) {
		int meter = (int) distance;
		String disStr;
		if (meter >= 1000) {
			disStr = "km";
		} else {
			disStr = "m";
		}
		return disStr;
	}

	/**
	 * g or kg format
	 * 
	 * @param weight
	 *            g unit
	 * @return
	 */
	public static String kgFormat(double weight) {
		// Follows the distanceFormat rule for grams: 1500.7 gives 1500 and "1.5kg", and 999 gives
		// "999g".
		int gram = (int) weight;
		String kgStr;
		if (gram >= 1000) {
			kgStr = String.valueOf(gram / 1000.0) + "kg";
		} else {
			kgStr = String.valueOf(gram) + "g";
		}
		return kgStr;
	}

	/**
	 * SimpleDateFormat Date to String
	 * 
	 * @param date
	 * @param formats
	 *            date string format
	 * @return
	 */
	public static String timeFormat(Date date, String formats) {
		String timeStr = "";
		if (date != null && formats != null) {
			// The pattern is parsed on every call with the default locale. A null date or pattern
			// yields "".
			SimpleDateFormat dateformat = new SimpleDateFormat(formats);
			timeStr = dateformat.format(date);
		}
		return timeStr;
	}

	/**
	 * String to Date
	 * 
	 * @param time
	 * @return
	 */
	public static Date stringToDate(String time) {
		if (time == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		// The string must hold epoch milliseconds, because Long.valueOf throws
		// NumberFormatException on anything else.
		c.setTimeInMillis(Long.valueOf(time));
		return c.getTime();
	}

	/**
	 * MMyy convert to millis
	 * 
	 * @param valid
	 * @return
	 */
	public static String creditValid2Millis(String valid) {
		if (valid == null) {
			return "";
		}
		Calendar c = Calendar.getInstance();
		// Reads MMyy: "0925" gives year 2025, month index 8 (Calendar months start at 0) and day
		// 1. Hour, minute, second and millisecond keep the current time's values because the
		// Calendar is not cleared.
		c.set(Integer.valueOf("20" + valid.substring(2, 4)), Integer.valueOf(valid.substring(0, 2)) - 1, 1);
		return "" + c.getTimeInMillis();
	}

	/**
	 * 文字横竖排列
	 * 
	 * @param text
	 * @return
	 */
	public static String textHorizontalToVertical(String text) {
		if (text != null && text.length() > 0) {
			int length = text.length();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < length; i++) {
				sb.append(text.charAt(i));
				sb.append("\n");
			}
			// Drops the newline added after the last character, so "abc" becomes "a\nb\nc".
			return sb.substring(0, sb.length() - 1);
		}
		return "";
	}

	public static String unitFormat(int a) {
		String retStr = null;
		// Pads 0 through 9 to two digits, so 7 gives "07". Negatives and values of 10 or more come
		// back unchanged.
		if (a >= 0 && a < 10) {
			retStr = "0" + Integer.toString(a);
		} else {
			retStr = "" + a;
		}
		return retStr;
	}

	/**
	 * 指定位数的小数显示，不足位数显示0
	 * 
	 * @param value
	 *            原始数据
	 * @param scale
	 *            小数位数
	 * @return
	 */
	public static String round(double value, int scale) {
		// BigDecimal.valueOf goes through Double.toString, so 2.345 stays 2.345, and half-up at
		// scale 2 gives "2.35". A larger scale pads zeros: 1.5 at scale 2 gives "1.50".
		return BigDecimal.valueOf(value).setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
	}
	
	 /**
     * 指定位数的小数显示，不足位数显示0
     * 
     * @param value
     *            原始数据
     * @param scale
     *            小数位数
     * @return
     */
    public static String roundAddZero(double value, int scale) {    
        // The int cast drops the fraction before scaling, so 3.7 at scale 2 gives "3.00".
        return new BigDecimal((int)value).setScale(scale,BigDecimal.ROUND_HALF_UP).toString();
    }

	public static void callPhone(Context context, String number) {
		// ACTION_CALL places the call directly rather than opening the dialer. Any exception from
		// startActivity is printed and swallowed, so the caller gets no sign of failure.
		Intent myIntentDial = new Intent(Intent.ACTION_CALL);
		myIntentDial.setData(Uri.parse("tel:" + number));
		try {
			context.startActivity(myIntentDial);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String buildSavingStr(double saving) {
		return "为您节省了" + round(saving, 2) + "元";
	}

	public static void goMainActivity(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// SINGLE_TOP reuses MainActivity if it is already on top of the task instead of stacking a
		// second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	/**
	 * 隐藏卡号
	 * 
	 * @param cardNo
	 * @return
	 */
	public static String hideCardNo(String cardNo) {
		if (cardNo != null) {
			// Every character but the last four becomes a star. The regex then adds a space after
			// each run of four that is not at the end, so a 16-digit number shows as three groups
			// of "****" followed by its last four digits.
			int length = cardNo.length() - 4;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < length; i++) {
				sb.append("*");
			}
			sb.append(cardNo.substring(length));
			return sb.toString().replaceAll("[\\w*]{4}(?!$)", "$0 ");
		}
		return "";
	}

	/**
	 * 是否为合法邮箱
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmail(String str) {
		boolean result = false;
		if (str != null) {
			Pattern pattern = null;
			Matcher matcher = null;

			String strPatt = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
			pattern = Pattern.compile(strPatt);
			matcher = pattern.matcher(str);
			if (matcher.matches()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 是否为合法手机号
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isCellphone(String str) {
		boolean result = false;
		if (str != null) {
			Pattern pattern = null;
			Matcher matcher = null;

			// Matches the whole string only: exactly eleven digits, the first of them 1.
			String strPatt = "1[0-9]{10}";
			pattern = Pattern.compile(strPatt);
			matcher = pattern.matcher(str);
			if (matcher.matches()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 是否为有效期
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isValidRight(String str) {
		if (str == null) {
			return false;
		}
		if (!Util.isNumber(str)) {
			return false;
		}
		// Checks only for four digits. Month and year values are not range-checked, so "1399"
		// passes.
		if (str.length() != 4) {
			return false;
		}
		return true;
	}

	/**
	 * 是否为信用卡识别码
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isSecurityCode(String str) {
		if (str == null) {
			return false;
		}
		if (!Util.isNumber(str)) {
			return false;
		}
		if (str.length() != 3) {
			return false;
		}
		return true;
	}

	/**
	 * 是否为信用卡号
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isCreditNum(String str) {
		if (str == null) {
			return false;
		}
		if (!Util.isNumber(str)) {
			return false;
		}
		// Needs at least 16 digits. There is no upper limit and no checksum.
		if (str.length() <= 15) {
			return false;
		}
		return true;
	}

	/**
	 * 是否为合法数字
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNumber(String str) {
		boolean result = false;
		if (str != null) {
			Pattern pattern = null;
			Matcher matcher = null;

			// The * quantifier lets the empty string match, so isNumber("") is true. The card
			// checks add their own length tests for this reason.
			String strPatt = "[0-9]*";
			pattern = Pattern.compile(strPatt);
			matcher = pattern.matcher(str);
			if (matcher.matches()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 判断手机是否已联网
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isConnect(Context context) {
		try {
			// Returns true only when an active network reports both isConnected and the CONNECTED
			// state. A missing service, no active network or any exception gives false, and the
			// exception is logged.
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return false;
			}
			NetworkInfo networkinfo = cm.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.isConnected()) {
				if (networkinfo.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		} catch (Exception e) {
			MyLog.v("error", e.toString());
		}
		return false;
	}

	/**
	 * 判断是否含有特殊字符
	 * 
	 * @param str
	 * @return true为包含，false为不包含
	 */
	public static boolean isHaveSpecialChar(String str) {
		if (str == null) {
			return false;
		} else {
			String regEx = "[^\u4e00-\u9fa5a-zA-Z0-9]";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(str);
			if (m.find()) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 过滤特殊字符
	 * 
	 * @param str
	 * @return java.lang.String
	 */
	public static String stringFilter(String str) {
		if (str == null) {
			return "";
		} else {
			String regEx = "[^\u4e00-\u9fa5a-zA-Z0-9]";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(str);
			// Removes every character isHaveSpecialChar would report, so "a b-c中" becomes "abc中".
			return m.replaceAll("").trim();
		}
	}

	/**
	 * 截取指定长度的字符串, 一个中文 = 2个英文 ie:bSubstring("aaaa啊13", 5)=>"aaaa啊" ;
	 * bSubstring("aaaa啊13", 6)=>"aaaa啊"; bSubstring("aaaa啊13", 7)=>"aaaa啊1";
	 * bSubstring("aaaa啊13", 8)=>"aaaa啊13";
	 * 
	 * @param s
	 * @param length
	 * @return java.lang.String
	 */
	public static String bSubstring(String s, int length) {
		if (s == null) {
			return "";
		}
		// getBytes uses the platform default charset. The early return therefore compares the real
		// encoded length, while the loop below counts any multi-byte character as 2.
		byte[] bytes = s.getBytes();
		if (bytes.length < length) {
			return s;
		}
		int n = 0; // 表示当前的字节数
		int i;
		StringBuffer sb = new StringBuffer();
		// 开始截取
		String[] lstSubString = s.split("");// 按单个字符拆分
		for (i = 0; i < lstSubString.length; i++) {
			if (lstSubString[i].getBytes().length > 1) {// 汉字双字节
				n += 2;
			} else {
				// A leading empty element, which some runtimes give, counts nothing.
				n += lstSubString[i].length();
			}
			sb.append(lstSubString[i]);
			// The count is tested after appending, so a 2-unit character that crosses the limit is
			// still kept, and the result can run one unit past length.
			if (n >= length) {
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * 加载图片并设置到指定组件
	 * 
	 * @param path
	 * @param imageview
	 */
	public static void loadingImage(String path, final ImageView imageview, Context context) {
		// Only a successful callback touches the view. On failure the ImageView keeps whatever it
		// showed before.
		new GetFileFromServiceRequest(context).getPicture(new GetFileFromServiceRequest.GetPictureCallback() {
			@Override
			public void onCallback(boolean success, Bitmap bm) {
				if (success) {
					imageview.setImageBitmap(bm);
				}
			}
		}, path);
	}

	/**
	 * Url 转换成 Model
	 * 
	 * @param url
	 * @return
	 */
	public static RequestUrlModel urlToModel(String url) {
		RequestUrlModel model = new RequestUrlModel();

		String str1 = url.substring(url.indexOf("//") + 2);
		String host = str1.substring(0, str1.indexOf(":"));
		int port = Integer.valueOf(str1.substring(str1.indexOf(":") + 1, str1.indexOf("/")));
		String path = str1.substring(str1.indexOf("/"));

		model.setHost(host);
		model.setPort(port);
		model.setPath(path);
		return model;
	}

	public static String getMac() {
		String macSerial = "";
		String str = "";
		Process pp = null;
		InputStreamReader ir = null;
		LineNumberReader input = null;
		try {
			// Reads the wlan0 address file through a shell process and keeps only its first line,
			// trimmed. If the read fails or the file is empty, the method returns "".
			pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
			ir = new InputStreamReader(pp.getInputStream());
			input = new LineNumberReader(ir);
			str = input.readLine();
			if (str != null) {
				macSerial = str.trim();// 去空格
			}
		} catch (IOException ex) {// 保留默认值
			ex.printStackTrace();
		} finally {
			// The reader is closed and the process destroyed even after an IOException, so the
			// child process is not left running.
			try {
				if (input != null)
					input.close();
				if (pp != null)
					pp.destroy();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return macSerial;
	}
}
