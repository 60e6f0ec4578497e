package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library's SlidingMenu: a small working left menu without
 * gestures. attachToActivity adds this view on top of the activity's content frame
 * (android.R.id.content), hidden; setMenu inflates the menu layout into it, so the activity's
 * findViewById finds the menu's views. toggle shows the menu at the left, leaving the behind
 * offset free on the right, and slides the content right by the menu's width; a second toggle
 * hides it and puts the content back. Touch modes, shadow, fade and scroll scale are only kept.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_CONTENT = 1;

	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_FULLSCREEN;
	private int shadowWidth;
	private int behindOffset;
	private float fadeDegree;
	private float behindScrollScale;

	public SlidingMenu(Context context) {
		super(context);
		setVisibility(View.GONE);
	}

	/**
	 * Mode is stored but never read, so the menu always stays on the left, whereas the library
	 * honours RIGHT and throws on an unknown mode.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchModeAbove = touchMode;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp instanceof MarginLayoutParams) {
			((MarginLayoutParams) lp).rightMargin = behindOffset;
			setLayoutParams(lp);
		}
	}

	public void setFadeDegree(float degree) {
		this.fadeDegree = degree;
	}

	public void setBehindScrollScale(float scale) {
		this.behindScrollScale = scale;
	}

	/**
	 * slideStyle is ignored, and the menu is laid over the content frame, whereas the library
	 * moves the content or the window into itself.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.rightMargin = behindOffset;
		content.addView(this, lp);
	}

	public void setMenu(int layoutId) {
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutId, this, true);
	}

	public void toggle() {
		boolean show = getVisibility() != View.VISIBLE;
		setVisibility(show ? View.VISIBLE : View.GONE);
		ViewGroup parent = (ViewGroup) getParent();
		if (parent == null) {
			return;
		}
		float shift = show ? Math.max(0, parent.getWidth() - behindOffset) : 0;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child != this) {
				child.setTranslationX(shift);
			}
		}
	}
}
