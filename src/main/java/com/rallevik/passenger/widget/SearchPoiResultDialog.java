/*
 * Searches points of interest for a keyword and lets the user pick one of them. The constructor
 * builds a full-screen list whose adapter is created while poiList is still null, then starts a
 * GetPoiRequest. Its result callback posts the list to mHandler, which stores it in poiList and
 * gives it to the adapter on the handler's looper thread. Tapping a row passes the matching
 * TargetLocationModel to the SearchPoiResultInterface with isSuccess true and closes the dialog;
 * cancel only closes it. Analytics page "5" starts in the constructor and ends in dismiss.
 */
package com.rallevik.passenger.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.rallevik.passenger.PassengerApplication;
import com.rallevik.passenger.R;
import com.rallevik.passenger.adpter.SelectPoiAdapter;
import com.rallevik.passenger.model.TargetLocationModel;
import com.rallevik.passenger.net.GetPoiRequest;

import java.util.List;

/**
 * 查询Poi结果的Dialog
 */
public class SearchPoiResultDialog extends Dialog implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "SearchPoiResultDialog";
    /**
     * 消息what
     */
    private static final int POI_RESULT_WHAT = 0;
    /**
     * 上下文对象
     */
    private Context mContext;
    /**
     * 取消view
     */
    private TextView cancelTv;
    /**
     * poi列表
     */
    private List<TargetLocationModel> poiList;
    /**
     * poi列表view
     */
    private ListView poiLv;
    /**
     * poi列表adapter
     */
    private SelectPoiAdapter adapter;
    /**
     * 返回结果的回调
     */
    private SearchPoiResultInterface resultCallback;
    /**
     * Supplies the user id sent with the POI request.
     */
    private PassengerApplication application;

    /**
     * Sets no layout, no callback and starts no request; only the five-argument constructor sets
     * the dialog up.
     */
    public SearchPoiResultDialog(Context context) {
        super(context);
    }

    public SearchPoiResultDialog(PassengerApplication application, Context context, int theme, String key,
                                 SearchPoiResultInterface resultInterface) {
        super(context, theme);
        this.application = application;
        this.mContext = context;
        this.resultCallback = resultInterface;

        MobclickAgent.onPageStart("5"); // 手动统计页面
        MobclickAgent.onResume(this.mContext);

        setContentView(R.layout.poi_search_result_dialog);

        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        cancelTv = (TextView) findViewById(R.id.tv_poi_search_cancel);
        cancelTv.setOnClickListener(this);

        poiLv = (ListView) findViewById(R.id.lv_poi_search_result);
        // poiList is null at this point; the adapter only gets data when mHandler receives the
        // request result and calls setPoiList.
        adapter = new SelectPoiAdapter(mContext, poiList,
                mContext.getResources().getColor(R.color.black));
        poiLv.setAdapter(adapter);
        poiLv.setOnItemClickListener(this);
        // mHandler is a field initializer, so it already exists when the request starts here,
        // after the adapter and listeners are set.
        sendGetPoiRequest(key);

    }

    @Override
    public void dismiss() {
        super.dismiss();
        MobclickAgent.onPageEnd("5");
        MobclickAgent.onPause(mContext);
    }

    /**
     * 发送获取poi的请求
     *
     * @param key 请求的关键词
     */
    private void sendGetPoiRequest(String key) {
        // The callback hands the list to mHandler instead of touching the adapter, so the adapter
        // update runs on the handler's looper thread.
        new GetPoiRequest(new GetPoiRequest.GetPoiInterface() {

            @Override
            public void onGetPoiResult(boolean isSuccess, List<TargetLocationModel> resultList) {
                // On failure nothing is posted: the list keeps its current contents, the dialog
                // stays open and the callback is not called.
                if (!isSuccess) {
                    return;
                }
                Message msg = mHandler.obtainMessage(POI_RESULT_WHAT);
                msg.obj = resultList;
                msg.sendToTarget();
            }
        }, application.getUserId_2(), key).start();
    }

    @Override
    public void onClick(View v) {
        // Only the cancel view is registered with this listener.
        switch (v.getId()) {
            case R.id.tv_poi_search_cancel:
                this.dismiss();
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Position indexes poiList, the list most recently given to the adapter by mHandler.
        TargetLocationModel model = poiList.get(position);

        // Always reports success; no path in this dialog calls the callback with false.
        resultCallback.onResult(true, model);
        this.dismiss();
    }

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that constructs
     * this dialog.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case POI_RESULT_WHAT:
                    // msg.obj is set only in sendGetPoiRequest, to the request's result list,
                    // which is why this cast holds.
                    poiList = (List<TargetLocationModel>) msg.obj;
                    adapter.setPoiList(poiList);
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * RecognizerResultDialog passes its own callback through to this dialog, so a pick from either
     * entry path reaches the same receiver.
     */
    public interface SearchPoiResultInterface {
        public void onResult(boolean isSuccess, TargetLocationModel result);
    }
}
