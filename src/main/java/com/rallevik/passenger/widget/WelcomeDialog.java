/*
 * Shows a full-screen welcome animation that the back key cannot close, so only a call to dismiss
 * ends it. The themed constructor sets the layout and starts analytics page "1", which dismiss
 * ends. The frame animation itself is started from onWindowFocusChanged rather than from the
 * constructor.
 */
package com.rallevik.passenger.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.R;

/**
 * 欢迎动画的Dialog
 */
public class WelcomeDialog extends Dialog {
    private static final String TAG = "WelcomeDialog";
    /**
     * 上下文对象
     */
    private Context context = null;

    @Override
    public void dismiss() {
        super.dismiss();
        MobclickAgent.onPageEnd("1");
        MobclickAgent.onPause(context);
    }

    /**
     * Sets no layout and starts no analytics page, although dismiss still ends page "1".
     */
    public WelcomeDialog(Context context) {
        super(context);
        this.context = context;
    }

    public WelcomeDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        MobclickAgent.onPageStart("1"); //统计页面
        MobclickAgent.onResume(context);
        setContentView(R.layout.welcome_dialog);

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    /**
     * Runs on both gaining and losing focus, so start is called each time; the layout's image must
     * hold an AnimationDrawable or the cast throws.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        ImageView welcomeIv = (ImageView) findViewById(R.id.iv_welcome_anim);

        // 通过ImageView对象拿到其显示的AnimationDrawable
        AnimationDrawable animationDrawable = (AnimationDrawable) welcomeIv.getDrawable();

        // 启动
        animationDrawable.start();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the welcome screen stays until code dismisses it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
