/*
 * Shows a full-screen list of speech-recognition candidate strings and routes the user onward from
 * it. Tapping a string opens a SearchPoiResultDialog for that keyword, the keyboard icon opens a
 * KeyboardInputDialog instead, and cancel just closes this dialog. Both follow-up dialogs get the
 * same resultCallback, so whichever POI the user finally picks reaches the caller that built this
 * dialog. Analytics page "4" starts in the constructor and ends in dismiss, pairing the two calls
 * for each instance.
 */
package com.rallevik.passenger.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.MainActivity;
import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.R;
import com.rallevik.passenger.adpter.RecongnizerResultAdapter;

import java.util.List;

/**
 * 语音识别（听写）界面的识别结果
 */
public class RecognizerResultDialog extends Dialog implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "RecognizerResultDialog";
    private PassengerApplication application;
    /**
     * 上下文
     */
    private Context mContext;
    /**
     * 取消view
     */
    private TextView cancelTv;
    /**
     * 主页面对象
     */
    private MainActivity activity;
    /**
     * 识别结果列表view
     */
    private ListView resultLv;
    /**
     * 键盘输入view
     */
    private View usedKeyboardView;
    /**
     * 搜索的关键词列表
     */
    private List<String> resultList;
    /**
     * 识别的结果列表adapter
     */
    private RecongnizerResultAdapter adapter;
    /**
     * SearchPoiResultDialog返回的结果的回调
     */
    private SearchPoiResultDialog.SearchPoiResultInterface resultCallback;

    /**
     * Sets no content view and no fields; only the six-argument constructor below prepares the
     * layout, the list and the listeners.
     */
    public RecognizerResultDialog(Context context) {
        super(context);
    }

    /**
     * 构造函数
     *
     * @param activity       主页面对象
     * @param context        上下文
     * @param theme          style
     * @param tempResultList 识别的结果列表
     */
    public RecognizerResultDialog(final PassengerApplication application, MainActivity activity, Context context,
                                  int theme, List<String> tempResultList,
                                  SearchPoiResultDialog.SearchPoiResultInterface resultCallback) {
        super(context, theme);
        this.application= application;
        this.mContext = context;
        this.resultList = tempResultList;
        this.activity = activity;
        this.resultCallback = resultCallback;
        // This page start is paired with onPageEnd("4") in dismiss.
        MobclickAgent.onPageStart("4"); // 手动统计页面
        MobclickAgent.onResume(this.mContext);
        // The content view has to be set before the findViewById calls below, which look up views
        // inside this layout.
        setContentView(R.layout.recognizer_result_dialog);

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Stretching both dimensions to MATCH_PARENT makes the dialog fill the screen whatever
        // size the theme gives it.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        cancelTv = (TextView) findViewById(R.id.tv_recognizer_cancel);
        cancelTv.setOnClickListener(this);

        resultLv = (ListView) findViewById(R.id.lv_recognizer_result);
        // The adapter is built from resultList, and onItemClick reads resultList by the clicked
        // position, so row order and list order must match.
        adapter = new RecongnizerResultAdapter(mContext, resultList);
        resultLv.setAdapter(adapter);
        resultLv.setOnItemClickListener(this);

        usedKeyboardView = findViewById(R.id.iv_recognizer_keyboard);
        usedKeyboardView.setOnClickListener(this);

    }

    @Override
    public void dismiss() {
        // Closes the analytics page opened in the constructor, after the window itself is gone.
        super.dismiss();
        MobclickAgent.onPageEnd("4");
        MobclickAgent.onPause(mContext);
    }

    @Override
    public void onClick(View v) {
        Dialog dialog = null;
        switch (v.getId()) {
            case R.id.tv_recognizer_cancel:
                this.dismiss();
                break;
            // The next dialog is shown before this one is dismissed, and resultCallback is passed
            // along so typed input reports to the same caller as a spoken pick.
            case R.id.iv_recognizer_keyboard:
                dialog = new KeyboardInputDialog(application,activity, mContext,
                        R.style.MyDialogStyle, resultCallback);
                dialog.show();
                this.dismiss();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Position maps straight into resultList: tapping the second row (position 1) searches for
        // resultList.get(1).
        String key = resultList.get(position);

        // The search dialog starts its own POI request in its constructor, so this dialog only
        // hands over the keyword and closes.
        Dialog dialog = new SearchPoiResultDialog(application,mContext, R.style.MyDialogStyle, key,
                resultCallback);
        dialog.show();
        this.dismiss();

    }

}
