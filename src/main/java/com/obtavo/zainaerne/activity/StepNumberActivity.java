/*
 * Shows one user's step-count history as a line chart, and a couple of seconds after the screen
 * starts it may pop up an interstitial or full-screen video ad. onCreate reads the user and the
 * latest reading from the Intent and builds the views. It then starts a background download that
 * appends every step record to stepList, and when the download finishes it draws the 7-day view on
 * the UI thread. Each filter button runs the same three steps: getAxisXYs rebuilds mAxisXValues
 * and mPointValues from stepList for a time window, initLineChart turns those lists into chart
 * data, and setFilterBG highlights the pressed button. onStart picks the ad path from flags on
 * LocApplication, and onDestroy releases the ad objects held in fields.
 */
package com.obtavo.zainaerne.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.model.StepEntity;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the qq.e UnifiedInterstitialAD, so every callback from the
 * interstitial created in getIAD arrives in the onAD* and onVideo* methods below. All of them only
 * log, except onADReceive.
 */
public class StepNumberActivity extends Activity implements UnifiedInterstitialADListener, UnifiedInterstitialMediaListener{

    private static final String TAG = "StepNumberActivity";

    private TextView close;
    private LineChartView lineChart;
    /**
     * Application-wide state: the ad switches and placement IDs, the server address, the logged-in
     * username and the session cookies are all read from here.
     */
    LocApplication myApp;
    /**
     * Both come from the Intent and are sent to the server as form fields; groupID falls back to 0
     * when the extra is absent.
     */
    int groupID = 0;
    String curUsername = "";

    /**
     * Chart inputs that getAxisXYs rebuilds on every filter change. The two lists stay parallel,
     * with one axis label and one point per kept record, and initLineChart hands mPointValues
     * straight to the Line.
     */
    private List<PointValue> mPointValues = new ArrayList<PointValue>();
    private List<AxisValue> mAxisXValues = new ArrayList<AxisValue>();
    /**
     * Records stay in the order the server returned them, and that order becomes the left-to-right
     * order on the chart.
     */
    private List<StepEntity> stepList = Collections.synchronizedList(new ArrayList<StepEntity>()); // filled by the download thread, read by the filters

    private RelativeLayout linechartLayout;

    /**
     * The latest reading, as passed in by the caller. initView treats a step and a timestamp that
     * are both 0 as no data, and a non-empty cur_step_username replaces curUsername in the title.
     */
    String cur_step_username = null;
    String cur_step_thedate = null;
    int cur_step_step = 0;
    int cur_step_timestamp = 0;

    /**
     * Milliseconds handed to HttpConnectionParams in getHttpclient: 3 seconds to connect, 5
     * seconds waiting for data.
     */
    private static int timeoutConnection = 3000;
    private static int timeoutSocket = 5000;

    /**
     * onDestroy calls removeCallbacksAndMessages(null) on this handler, which drops a pending draw
     * so it cannot run after the activity is gone.
     */
    private final Handler adHandler = new Handler(); // the ad draw of onStart
    private UnifiedInterstitialAD tencentIad2;
    private TTNativeExpressAd mTTAd;
    private TTFullScreenVideoAd mttFullVideoAd;

    /**
     * Set on the first onDownloadActive so the in-progress message is logged once. Both ad
     * download listeners share it, and only the full-video listener's onIdle resets it to false.
     */
    private boolean mHasShowDownloadActive = false;
    private TTAdNative mTTAdNative_fullvideo;
    private TTAdNative mTTAdNative_chapin;// 穿山甲广告实例
    /**
     * Nothing in this class changes it, so showChuanshanjiaFullVideo always builds its slot
     * without a view size.
     */
    private boolean mIsExpress = false; //是否请求模板广告

    TextView filter_7;
    TextView filter_30;
    TextView filter_90;
    TextView filter_183;
    TextView filter_all;

    /**
     * The backgrounds that setFilterBG swaps. They are loaded in initView, so setFilterBG must not
     * run before initView.
     */
    Drawable drawable_selected;
    Drawable drawable_unselected;

    /**
     * Keys passed to getAxisXYs. getAxisXYs maps the four numeric ones to a window through its own
     * branches rather than by parsing the string.
     */
    String STEP_FILTER_TYPE_7 = "7";
    String STEP_FILTER_TYPE_30 = "30";
    String STEP_FILTER_TYPE_90 = "90";
    String STEP_FILTER_TYPE_183 = "183";
    String STEP_FILTER_TYPE_all = "all";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android does not allow window features to
        // be requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

         myApp = (LocApplication) (StepNumberActivity.this.getApplication());

        setContentView(R.layout.activity_stepnumber);

        Intent curintent = getIntent();
        // Missing int extras become 0 and missing string extras become null.
        if(curintent != null) {
            groupID = curintent.getIntExtra("groupID", 0);
            curUsername = curintent.getStringExtra("curUsername");
            Log.i(TAG, "groupID, curUsername is " + groupID + ", " + curUsername);

            cur_step_username = curintent.getStringExtra("cur_step_username");
            cur_step_thedate = curintent.getStringExtra("cur_step_thedate");
            cur_step_step = curintent.getIntExtra("cur_step_step", 0);
            cur_step_timestamp = curintent.getIntExtra("cur_step_timestamp", 0);
            Log.i(TAG, "cur_step_username " + cur_step_username + ", " + cur_step_thedate + ", " + cur_step_step + ", " + cur_step_timestamp);
        }

        // The views must exist before the download starts, because the thread's UI callback writes
        // to lineChart and to the filter buttons.
        initView();
        getUserAllSteps(groupID, curUsername);
    }


    private void initView() {
        drawable_selected = getResources().getDrawable(R.drawable.toast_orange);
        drawable_unselected = getResources().getDrawable(R.drawable.toast_white);

        filter_7 = (TextView)findViewById(R.id.filter_7);
        filter_30 = (TextView)findViewById(R.id.filter_30);
        filter_90 = (TextView)findViewById(R.id.filter_90);
        filter_183 = (TextView)findViewById(R.id.filter_183);
        filter_all = (TextView)findViewById(R.id.filter_all);

        TextView currentStep = (TextView)findViewById(R.id.currentstep);
        // Both values being 0 means no reading at all. Otherwise Util.timestamp2Text turns the
        // timestamp, which is in seconds, into display text.
        if (cur_step_step == 0 && cur_step_timestamp == 0) {
            currentStep.setText("当前无步数数据，请确保该用户手机打开了运动健康权限");
        } else {
            currentStep.setText("最新步数：" + cur_step_step + "步，更新时间：" + Util.timestamp2Text(cur_step_timestamp));
        }

        TextView title = (TextView) findViewById(R.id.steptitle);
        // The title names the user from the latest reading when one was given, and falls back to
        // curUsername.
        if(TextUtils.isEmpty(cur_step_username))
            title.setText(curUsername + "运动步数图表");
        else
            title.setText(cur_step_username + "运动步数图表");

        linechartLayout = (RelativeLayout) findViewById(R.id.linechartLayout);

        close = (TextView)findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StepNumberActivity.this.finish();
            }
        });

        lineChart = (LineChartView)findViewById(R.id.line_chart);

        // Every filter button runs the same sequence: rebuild the point lists for its window,
        // rebuild the chart from them, then mark itself as selected. The order matters because
        // initLineChart reads the lists that getAxisXYs has just filled.
        filter_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAxisXYs(STEP_FILTER_TYPE_7);
                initLineChart();
                setFilterBG(filter_7);
            }
        });
        filter_30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAxisXYs(STEP_FILTER_TYPE_30);
                initLineChart();
                setFilterBG(filter_30);
            }
        });
        filter_90.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAxisXYs(STEP_FILTER_TYPE_90);
                initLineChart();
                setFilterBG(filter_90);
            }
        });
        filter_183.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAxisXYs(STEP_FILTER_TYPE_183);
                initLineChart();
                setFilterBG(filter_183);
            }
        });
        filter_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAxisXYs(STEP_FILTER_TYPE_all);
                initLineChart();
                setFilterBG(filter_all);
            }
        });
    }
    /**
     * Gives the selected background to the one button identical to filter and the unselected
     * background to the other four. A null or unknown view leaves all five unselected.
     */
    void setFilterBG(TextView filter) {
        if(filter == filter_7) {
            filter_7.setBackground(drawable_selected);
        } else {
            filter_7.setBackground(drawable_unselected);
        }
        if(filter == filter_30) {
            filter_30.setBackground(drawable_selected);
        } else {
            filter_30.setBackground(drawable_unselected);
        }
        if(filter == filter_90) {
            filter_90.setBackground(drawable_selected);
        } else {
            filter_90.setBackground(drawable_unselected);
        }
        if(filter == filter_183) {
            filter_183.setBackground(drawable_selected);
        } else {
            filter_183.setBackground(drawable_unselected);
        }
        if(filter == filter_all) {
            filter_all.setBackground(drawable_selected);
        } else {
            filter_all.setBackground(drawable_unselected);
        }
    }

    /**
     * Attached in initLineChart. Tapping a point shows a short toast with the PointValue's string
     * form, and deselecting does nothing.
     */
    private class ValueTouchListener implements LineChartOnValueSelectListener {
        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
            Toast.makeText(StepNumberActivity.this, "Selected: "+ value, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onValueDeselected() {

        }
    }

    /**
     * Builds new LineChartData from mPointValues and mAxisXValues and replaces whatever the chart
     * showed before, so it must run after getAxisXYs. The X-axis labels are each kept record's
     * thedate.
     */
    private void initLineChart() {
        //在xy轴上绘制点

        Line line = new Line(mPointValues).setColor(Color.parseColor("#FFCD41"));  //折线的颜色（橙色）
        List<Line> lines = new ArrayList<Line>();
        line.setShape(ValueShape.CIRCLE); //折线图上每个数据点的形状，这里是圆形（可以自己设置）
        line.setCubic(false);  //曲线是否平滑
        line.setFilled(false);  //是否填充曲线的面积
        line.setHasLabels(true);  //曲线的数据坐标是否加上备注(是数据点上方显示的描述信息)
        line.setHasLines(true);  //是否用线显示。如果为false 则没有曲线只有点显示
        line.setHasPoints(true);  //是否显示圆点 如果为false 则没有原点只有点显示（每个数据点都是个大的圆点）
        lines.add(line);

        LineChartData lineChartData = new LineChartData(); //图表数据
        lineChartData.setLines(lines); //该对象的线的集合设置为 lines

        Axis axisX = new Axis();  //x轴
        axisX.setHasTiltedLabels(true);//坐标刻度是否允许倾斜
        axisX.setTextColor(Color.parseColor("#D6D6D9")); //x轴刻度的颜色
        axisX.setTextSize(8);  //设置x轴文字的大小
        axisX.setMaxLabelChars(8);//x轴最大显示字符数
        axisX.setValues(mAxisXValues);  //x轴刻度的坐标标签（Value集合）

        lineChartData.setAxisXBottom(axisX); //x轴在底部
        axisX.setHasLines(true); //显示x轴坐标分割线
        Axis axisY = new Axis();  //y轴
        axisY.setName("步数");//y轴标注

        axisY.setTextSize(8);//设置字体大小

        lineChartData.setAxisYLeft(axisY);  //y轴设置在左边

        //设置行为属性，支持缩放、滑动以及平移
        lineChart.setInteractive(true);
        // Zoom is horizontal only and capped at 3x, so the Y step scale stays fixed while the user
        // zooms into dates.
        lineChart.setZoomType(ZoomType.HORIZONTAL);
        lineChart.setMaxZoom(3f);//最大放大比例
        lineChart.setLineChartData(lineChartData);
        lineChart.setVisibility(View.VISIBLE);
        // Keeps the vertical range of the maximum viewport the chart computed for the new data and
        // sets only the horizontal range, from 0 to the number of kept labels. With 7 kept labels,
        // for example, it spans x from 0 to 7.
        Viewport v = new Viewport(lineChart.getMaximumViewport());
        v.left = 0;
        v.right = mAxisXValues.size();
        lineChart.setCurrentViewport(v);

        lineChart.setOnValueTouchListener(new ValueTouchListener());

        // An empty window still draws an empty chart and then opens a dismissible notice. This
        // happens on every filter change that keeps nothing, not only on the first load.
        if(mAxisXValues.size() == 0) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("提示");
            dialogBuilder.setMessage("无步数数据，请确保该用户打开了运动健康权限！");
            dialogBuilder.setCancelable(true);
            dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.create().show();
        }
    }


    /**
     * Keeps each record whose timestamp, in seconds, is strictly after now minus the window
     * length. Its X value is its index in stepList, so kept points keep their original positions
     * instead of being renumbered from 0.
     */
    private void getAxisXYs(String type) {
        mAxisXValues.clear();
        mPointValues.clear();

        // Stays 0 for "all" and for any unknown type, so every record with a positive timestamp
        // passes.
        int sinceTimestamp = 0;
        if (type.equals(STEP_FILTER_TYPE_7)) {
            // Worked example: if now is 1,000,000,000 s, the 7-day window gives 1,000,000,000 −
            // 604,800 = 999,395,200. A record stamped exactly at that value is dropped, because
            // the test below is strictly greater.
            sinceTimestamp = (int) (System.currentTimeMillis() / 1000) - 86400 * 7;
        } else if (type.equals(STEP_FILTER_TYPE_30)) {
            sinceTimestamp = (int) (System.currentTimeMillis() / 1000) - 86400 * 30;
        } else if (type.equals(STEP_FILTER_TYPE_90)) {
            sinceTimestamp = (int) (System.currentTimeMillis() / 1000) - 86400 * 90;
        } else if (type.equals(STEP_FILTER_TYPE_183)) {
            sinceTimestamp = (int) (System.currentTimeMillis() / 1000) - 86400 * 183;
        } else if (type.equals(STEP_FILTER_TYPE_all)) {
        }
        // When this runs from the download callback, the thread has already appended every record
        // before posting the update.
        for (int i = 0; i < stepList.size(); ++i) {
            int timestamp = stepList.get(i).getTimestamp();
            if (timestamp > sinceTimestamp) {
                // The label and the point use the same index i, so both lists grow together and
                // stay the same length.
                mAxisXValues.add(new AxisValue(i).setLabel(stepList.get(i).getThedate()));
                mPointValues.add(new PointValue(i, stepList.get(i).getStep()));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");

        // Cancels the pending delayed ad draw first, then destroys whichever interstitial or
        // express ad was created.
        adHandler.removeCallbacksAndMessages(null);
        if (tencentIad2 != null) tencentIad2.destroy();
        if (mTTAd != null) mTTAd.destroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "BaiduQuanjingActivity onStart");
        super.onStart();
        // Waits 2000 ms after each start, so coming back to this screen can trigger another draw.
        // The draw goes ahead only when myApp.adAllSwitchOn and myApp.isUserExpired() are both
        // true.
        adHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "MapShowActivity onStart, now: " + System.currentTimeMillis()/1000);
                if(myApp.adAllSwitchOn && myApp.isUserExpired()) {
                    double rnd = Math.random();
                    // chaping_showchance is a percentage. A value of 30 gives 0.3, and since
                    // Math.random() is in [0,1), rnd < 0.3 holds on about 30% of starts. A value
                    // of 0 never shows an ad, and 100 always passes the check.
                    double showchance = myApp.chaping_showchance / 100.0f;
                    Log.i(TAG, "rnd is " + rnd + ", myApp.chaping_showchance is " + myApp.chaping_showchance + ", showchance is " + showchance);

                    // adChapingPlat picks the network. "tencent" draws the qq.e interstitial,
                    // "chuanshanjia" picks chaping or fullvideo by chuanshanjiaADChapingADType,
                    // and "baidu" or any other value shows nothing.
                    if(myApp.adChapingPlat.equals("tencent")) {
                        if(rnd < showchance) {
                            showTencentGDTChaPing2AsPopup();
                        }
                    } else if(myApp.adChapingPlat.equals("baidu")) {
                    } else if(myApp.adChapingPlat.equals("chuanshanjia")){
                        if(rnd < showchance) {
                            if (myApp.chuanshanjiaADChapingADType.equals("chaping")) {
                                showChuanshanjiaChaPing();
                            } else if(myApp.chuanshanjiaADChapingADType.equals("fullvideo")) {
                                showChuanshanjiaFullVideo();
                            }
                        }
                    }
                }
            }
        }, 2000);
    }

    /**
     * Requests one express interstitial for myApp.chuanshanjiaADChapingPosID. Display is
     * asynchronous: the ad loads, bindAdListener attaches listeners, render() is called, and
     * onRenderSuccess shows the ad.
     */
    private void showChuanshanjiaChaPing() {
        mTTAdNative_chapin = TTAdManagerHolder.get().createAdNative(this);
        //申请部分权限
        TTAdManagerHolder.get().requestPermissionIfNecessary(this);
        float expressViewWidth = 300;
        float expressViewHeight = 0;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(myApp.chuanshanjiaADChapingPosID)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressViewWidth,expressViewHeight)
                .build();
        //请求广告，调用插屏广告异步请求接口
        mTTAdNative_chapin.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.i(TAG, "load error : " + code + ", " + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty result is ignored. Otherwise only the first ad is kept, stored
                // in mTTAd so that onDestroy can destroy it and onRenderSuccess can show it.
                // Listeners are bound before render() so the render outcome is not missed.
                if (ads == null || ads.size() == 0) {
                    return;
                }
                mTTAd = ads.get(0);
                bindAdListener(mTTAd);
                mTTAd.render();
            }
        });
    }

    /**
     * Loads a full-screen video for myApp.chuanshanjiaADFullVideoPosID and shows it only after
     * onFullScreenVideoCached reports that the video is cached. A load error is only logged.
     */
    private void showChuanshanjiaFullVideo() {
        TTAdManager ttAdManager = TTAdManagerHolder.get();

        //申请部分权限
        TTAdManagerHolder.get().requestPermissionIfNecessary(this);

        //创建TTAdNative对象,用于调用广告请求接口
        mTTAdNative_fullvideo = ttAdManager.createAdNative(getApplicationContext());

        //创建全屏广告请求参数AdSlot
        AdSlot adSlot = null;
        if (mIsExpress) {
            //个性化模板全屏视频，要求传入宽高
            adSlot = new AdSlot.Builder()
                    .setCodeId(myApp.chuanshanjiaADFullVideoPosID)
                    .setExpressViewAcceptedSize(500,500)
                    .setSupportDeepLink(true)
                    .setOrientation(TTAdConstant.VERTICAL)
                    .build();
        } else {
            adSlot = new AdSlot.Builder()
                    .setCodeId(myApp.chuanshanjiaADFullVideoPosID)
                    .setSupportDeepLink(true)
                    .setOrientation(TTAdConstant.VERTICAL)
                    .build();
        }
        //请求广告，对请求回调的广告作一些处理
        mTTAdNative_fullvideo.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.i(TAG, "onError: " + code + ", " + message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                Log.i(TAG, "onFullScreenVideoAdLoadFullVideoAd loaded  广告类型：");
                // Stored in a field so that onFullScreenVideoCached, which arrives later, can
                // reach this ad.
                mttFullVideoAd = ad;
                mttFullVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        Log.i(TAG, "FullVideoAd show");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Log.i(TAG, "FullVideoAd bar click");
                    }

                    @Override
                    public void onAdClose() {
                        Log.i(TAG, "FullVideoAd close");
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.i(TAG, "FullVideoAd complete");
                    }

                    @Override
                    public void onSkippedVideo() {
                        Log.i(TAG, "FullVideoAd skipped");
                    }

                });
                // Download progress is only logged. mHasShowDownloadActive limits the active
                // message to one until onIdle clears it.
                ad.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        mHasShowDownloadActive = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d("DML", "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);

                        if (!mHasShowDownloadActive) {
                            mHasShowDownloadActive = true;
                            Log.i(TAG, "下载中，点击下载区域暂停");
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d("DML", "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                        Log.i(TAG, "下载暂停，点击下载区域继续");
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d("DML", "onDownloadFailed==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                        Log.i(TAG, "下载失败，点击下载区域重新下载");
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        Log.d("DML", "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);
                        Log.i(TAG, "下载完成，点击下载区域重新下载");
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                        Log.d("DML", "onInstalled==" + ",fileName=" + fileName + ",appName=" + appName);
                        Log.i(TAG, "安装完成，点击下载区域打开");
                    }
                });
            }

            @Override
            public void onFullScreenVideoCached() {
                Log.e(TAG, "onFullScreenVideoCached");
                Log.i(TAG, "FullVideoAd video cached");
                //视频缓存成功后再展示
                mttFullVideoAd.showFullScreenVideoAd(StepNumberActivity.this, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
                // Cleared once the ad has been handed to showFullScreenVideoAd, so the field holds
                // an ad only between load and cache.
                mttFullVideoAd = null;
            }
        });
    }

    /**
     * Replaces any earlier interstitial, applies the video options, then starts loading. The ad is
     * shown later, in onADReceive, which this activity receives as the listener.
     */
    private void showTencentGDTChaPing2AsPopup() {
        tencentIad2 = getIAD();
        setVideoOption();
        tencentIad2.loadAD();
    }

    private UnifiedInterstitialAD getIAD() {
        // Closes and destroys the previous instance before creating a new one, so at most one
        // interstitial is held at a time. The activity itself is passed as the listener.
        if(tencentIad2 != null){
            tencentIad2.close();
            tencentIad2.destroy();
            tencentIad2 = null;
        }
        tencentIad2 = new UnifiedInterstitialAD(this, myApp.tencentADChapingPosID, this);
        return tencentIad2;
    }
    /**
     * 为穿山甲插屏模板广告绑定互动和下载监听，渲染成功后展示广告
     */
    private void bindAdListener(final TTNativeExpressAd ad) {
        // 设置广告互动监听回调
        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdDismiss() {
                Log.i(TAG, "广告关闭");
            }

            @Override
            public void onAdClicked(View view, int type) {
                Log.i(TAG, "广告被点击");
            }

            @Override
            public void onAdShow(View view, int type) {
                Log.i(TAG, "广告展示");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Log.e("ExpressView", "render fail:" + (System.currentTimeMillis()));
                Log.i(TAG, msg + " code:" + code);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Log.e("ExpressView", "render suc:" + (System.currentTimeMillis()));
                Log.i(TAG, "渲染成功");
                // Shows the field mTTAd, which onNativeExpressAdLoad set to this same ad just
                // before calling render().
                mTTAd.showInteractionExpressAd(StepNumberActivity.this);
            }
        });
        // Only ads whose interaction type is download get progress callbacks; any other ad returns
        // here with just the interaction listener set.
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                Log.i(TAG, "点击开始下载");
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                // Uses the same flag as the full-video listener, so whichever download reports
                // activity first logs the message.
                if (!mHasShowDownloadActive) {
                    mHasShowDownloadActive = true;
                    Log.i(TAG, "下载中，点击暂停");
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                Log.i(TAG, "下载暂停，点击继续");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                Log.i(TAG, "下载失败，点击重新下载");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                Log.i(TAG, "安装完成，点击图片打开");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                Log.i(TAG, "点击安装");
            }
        });
    }

    /**
     * Configures the interstitial's video to autoplay muted on Wi-Fi only and to stay muted on its
     * detail page. It then passes getVideoPlayPolicy's result for the current connection. It must
     * run after getIAD and before loadAD, because it writes into tencentIad2.
     */
    private void setVideoOption() {
        VideoOption.Builder builder = new VideoOption.Builder();
        VideoOption videoOption = builder.build();
        videoOption = builder.setAutoPlayMuted(true)
                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI)
                .setDetailPageMuted(true)
                .build();
        tencentIad2.setVideoOption(videoOption);
        tencentIad2.setVideoPlayPolicy(getVideoPlayPolicy(videoOption.getAutoPlayPolicy(), this));
    }

    // 返回值：0 未知，1 自动播放，2 手动播放
    public static int getVideoPlayPolicy(int autoPlayPolicy, Context context) {
        // Any autoPlayPolicy other than ALWAYS, WIFI or NEVER leaves the result at 0.
        int video_play_policy = 0;
        if (autoPlayPolicy == VideoOption.AutoPlayPolicy.ALWAYS) {
            video_play_policy = 1;
        } else if (autoPlayPolicy == VideoOption.AutoPlayPolicy.WIFI) {
            // For WIFI the result depends on the network at call time. A connected Wi-Fi network
            // gives 1; otherwise the result is 2, including when no Wi-Fi info is returned.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null && networkInfo.isConnected()) {
                video_play_policy = 1;
            } else {
                video_play_policy = 2;
            }
        } else if (autoPlayPolicy == VideoOption.AutoPlayPolicy.NEVER) {
            video_play_policy = 2;
        }
        return video_play_policy;
    }

    @Override
    public void onADReceive() {

        // Media callbacks are hooked up only for ads with the video pattern. The ad is then shown
        // right away as a popup window, since it was loaded only to be shown.
        if (tencentIad2.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
            tencentIad2.setMediaListener(this);
        }
        Log.d(TAG, "eCPM = " + tencentIad2.getECPM() + " , eCPMLevel = " + tencentIad2.getECPMLevel());

            if(tencentIad2 != null) {
                tencentIad2.showAsPopupWindow();
            } else {
                Log.i(TAG, "tencent chapin2 请加载广告后再进行展示 ！");
            }
    }

    @Override
    public void onVideoCached() {
        Log.i(TAG, "onVideoCached");
    }

    @Override
    public void onNoAD(AdError adError) {
        // When no ad is available, the error code and message are logged and nothing is shown.
        Log.i(
                TAG,
                String.format(Locale.getDefault(), "tencent chapin2 onNoAD, error code: %d, error msg: %s",
                        adError.getErrorCode(), adError.getErrorMsg()));
    }

    @Override
    public void onADOpened() {
        Log.i(TAG, "tencent chapin2 onADOpened");
    }

    @Override
    public void onADExposure() {
        Log.i(TAG, "tencent chapin2 onADExposure");
    }

    @Override
    public void onADClicked() {
        Log.i(TAG, "tencent chapin2 onADClicked : ");
    }

    @Override
    public void onADLeftApplication() {
        Log.i(TAG, "tencent chapin2 onADLeftApplication");
    }

    @Override
    public void onADClosed() {
        Log.i(TAG, "tencent chapin2 onADClosed");
    }

    @Override
    public void onVideoInit() {
        Log.i(TAG, "tencent chapin2 onVideoInit");
    }

    @Override
    public void onVideoLoading() {
        Log.i(TAG, "tencent chapin2 onVideoLoading");
    }

    @Override
    public void onVideoReady(long duration) {
        Log.i(TAG, "tencent chapin2 onVideoReady, duration = " + duration);
    }

    @Override
    public void onVideoStart() {
        Log.i(TAG, "tencent chapin2 onVideoStart");
    }

    @Override
    public void onVideoPause() {
        Log.i(TAG, "tencent chapin2 onVideoPause");
    }

    @Override
    public void onVideoComplete() {
        Log.i(TAG, "tencent chapin2 onVideoComplete");
    }

    @Override
    public void onVideoError(AdError adError) {
        Log.i(
                TAG,
                "tencent chapin2 onVideoError, code = " + adError.getErrorCode() + ", msg = " + adError.getErrorMsg());
    }

    @Override
    public void onVideoPageOpen() {
        Log.i(TAG, "tencent chapin2 onVideoPageOpen");
    }

    @Override
    public void onVideoPageClose() {
        Log.i(TAG, "tencent chapin2 onVideoPageClose");
    }

    /**
     * Downloads every step record for curUsername on a new thread, appends the records to
     * stepList, then redraws on the UI thread. The form fields are: username, the logged-in
     * account from myApp; groupID, the group number as text; and curUsername, the user whose steps
     * are wanted.
     */
    void getUserAllSteps(final int groupId, final String curUsername)
    {
        final String groupIdText = Integer.toString(groupId);
        new Thread(new Runnable() {
            public void run() {
                HttpResponse ret = null;
                // The host comes from myApp.getDCWebaddr(). The request is a plain HTTP POST with
                // a UTF-8 form body.
                String sURL = "http://" + myApp.getDCWebaddr() + "/ajax/getuserallsteps/";
                Log.e(TAG, "getUserAllSteps: " + sURL + ", curUsername: " + curUsername);
                HttpPost request = new HttpPost(sURL);

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username", myApp.getUsername()));
                params.add(new BasicNameValuePair("groupID", groupIdText));
                params.add(new BasicNameValuePair("curUsername", curUsername));

                try {
                    request.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
                    request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    // Network or protocol failures are printed and leave ret null, so nothing
                    // below runs and the chart stays undrawn.
                    ret = getHttpclient().execute(request);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String retString = null;
                // Only an HTTP 200 response is read; any other status ends the thread without a UI
                // update.
                if(ret != null && ret.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = ret.getEntity();
                    try {
                        retString = EntityUtils.toString(entity);
                        if (!TextUtils.isEmpty(retString)) {

                            // 返回格式：{"retcode":"OK", "steps": [{"fields": {"username", "step", "thedate", "timestamp", "phonemaker"}}]}
                            Log.i(TAG, "getUserAllSteps of " + curUsername + ", ret: " + retString);
                            try {
                                JSONObject jsonObject = new JSONObject(retString);
                                String retcode = jsonObject.getString("retcode");
                                // A retcode other than OK returns from the thread before the UI
                                // callback is posted.
                                if(retcode.equals("OK")) {
                                    // The steps field is read as a string and parsed again, so it
                                    // may hold either a JSON array or that array's JSON text.
                                    JSONArray json = new JSONArray(jsonObject.getString("steps"));
                                    Log.i(TAG, curUsername + " json length: " + json.length());
                                    for(int i=0;i<json.length();++i) {
                                        JSONObject tmpobj = (JSONObject)json.opt(i);
                                        // Each element must contain a fields object. A missing key
                                        // throws JSONException, which stops the loop but keeps the
                                        // records already added, and the UI update below still
                                        // runs.
                                        JSONObject fields = tmpobj.getJSONObject("fields");

                                        {
                                            Log.i(TAG, "get from web: " + fields.getString("username") + ", " + fields.getInt("step") + ", " + fields.getString("thedate") + ", " + fields.getInt("timestamp") + ", " + fields.getString("phonemaker"));
                                            // StepEntity receives step, thedate, timestamp and
                                            // phonemaker; username is logged but not stored.
                                            stepList.add(new StepEntity(fields.getInt("step"), fields.getString("thedate"), fields.getInt("timestamp"), fields.getString("phonemaker")));
                                        }
                                    }
                                } else {
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Chart work has to run on the UI thread. It also runs for an empty body,
                        // which draws an empty 7-day chart followed by its notice.
                        StepNumberActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                //界面UI控件更新操作
                                getAxisXYs(STEP_FILTER_TYPE_7);
                                initLineChart();
                                setFilterBG(filter_7);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "getUserAllSteps: retString " + retString);
                }
            }
        }).start();
    }

    /**
     * Builds a new DefaultHttpClient on every call, with the class timeouts, and copies each
     * cookie from myApp.getCookies() into its store so the request carries the app's session. A
     * null cookie list means no cookies are sent.
     */
    public DefaultHttpClient getHttpclient()
    {
        // 使用BasicHttpParams对http实体参数进行设置
        HttpParams httpParameters = new BasicHttpParams();
        // 设置连接超时
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // 设置读取超时
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // 使用上面的http实体参数设置来实例化默认的Http client 实例
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

        // 添加当前会话的cookie
        List<Cookie> cookies = myApp.getCookies();
        int size;
        if (cookies != null) {
            size = cookies.size();
            for (int i=0; i<size; i++) {
                httpclient.getCookieStore().addCookie(cookies.get(i));
            }
        }
        return httpclient;
    }
}
