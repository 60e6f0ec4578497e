/*
 * Shows a server error message taken from a BaseRequest in a dialog that the back key cannot
 * close. The only exit is the confirm button, which dismisses the dialog and then, depending on
 * the request's flags, finishes the activity and opens the main screen, exits the process, or
 * both. The static isCreated flag is set when the dialog is built and cleared on dismiss, so other
 * code can tell whether one is already up.
 */
package com.rallevik.passenger.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.rallevik.passenger.R;
import com.rallevik.passenger.net.service.BaseRequest;
import com.rallevik.passenger.util.MyLog;
import com.rallevik.passenger.util.Util;

/**
 * 服务器异常错误的Dialog
 */
public class ServerExceptionDialog extends Dialog implements
        View.OnClickListener {

    private final static String TAG = "ServerExceptionDialog";
    /**
     * 主页面对象
     */
    private Activity activity;
    /**
     * 提示消息view
     */
    private TextView msgTv;
    /**
     * 确认按钮
     */
    private TextView enterTv;
    /**
     * 是否已创建了ServerExceptionDialog
     */
    public static boolean isCreated = false;
    /**
     * 服务器请求对象
     */
    private BaseRequest request;

    public ServerExceptionDialog(Context context) {
        super(context);
    }

    /**
     * request is read right away for its message text, and again on confirm for its two error
     * flags.
     */
    public ServerExceptionDialog(Activity activity, BaseRequest request) {
        super(activity, R.style.MyDialogStyle);
        this.activity = activity;
        this.request = request;
        setContentView(R.layout.server_exception_dialog);

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        msgTv = (TextView) findViewById(R.id.tv_exception_msg);
        // 提示消息
        msgTv.setText(request.getServerExceptionMsg());
        enterTv = (TextView) findViewById(R.id.tv_exception_enter_btn);
        enterTv.setOnClickListener(this);

        // Only this constructor sets the flag; the single-argument constructor leaves it as it
        // was.
        isCreated = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_exception_enter_btn:
                MyLog.d(TAG,"tv_exception_enter_btn");
                // Dismissing first clears isCreated before the activity is finished or the process
                // ends.
                this.dismiss();
                // The two flags are checked independently: if both are true, the main activity is
                // started and then System.exit(0) ends the process.
                if (request.isErrorGoMain()) {
                    activity.finish();
                    Util.goMainActivity(activity);
                }

                if (request.isErrorExit()) {
                    System.exit(0);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key leaves the confirm button as the only way out.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The shared static flag is cleared on every dismissal, whichever path leads here.
        isCreated = false;
    }
}
