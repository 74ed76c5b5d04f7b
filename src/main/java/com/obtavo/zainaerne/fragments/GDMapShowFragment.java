/*
 * Shows one user's or one group's positions on an AMap map inside a retained fragment, and drives
 * the buttons around it. The refresh and history buttons in serviceLsn clear the markers and post
 * numbered request messages to the app's NetDBHandlerThread, which answers through mHandler.
 * mHandler converts coordinates, stores them in childList_groupLocationData and the static marker
 * lists, and adds markers; for track replies it also draws a polyline and animates a car along it.
 * Day-track requests first pass a per-day view quota kept as JSON through SysConfigDAO, which may
 * instead open an ad or payment prompt. Step counts come from background HTTP POSTs that update
 * tv_step on the UI thread, a timer-driven handler shows setup warnings, and banner ads load after
 * a one-second delay.
 */
package com.obtavo.zainaerne.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.StepUtil.StepUtil;
import com.obtavo.zainaerne.activity.BGService;
import com.obtavo.zainaerne.activity.BamToast;
import com.obtavo.zainaerne.activity.CustomDialog;
import com.obtavo.zainaerne.activity.DislikeDialog;
import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.activity.MapShowActivity;
import com.obtavo.zainaerne.activity.MarkerInfo;
import com.obtavo.zainaerne.activity.MyPaymentActivity;
import com.obtavo.zainaerne.activity.NetDBHandlerThread;
import com.obtavo.zainaerne.activity.StartLoginActivity;
import com.obtavo.zainaerne.activity.StepNumberActivity;
import com.obtavo.zainaerne.activity.TTAdManagerHolder;
import com.obtavo.zainaerne.activity.TintedBitmapDrawable;
import com.obtavo.zainaerne.activity.Util;
import com.obtavo.zainaerne.dao.SysConfigDAO;
import com.obtavo.zainaerne.model.GroupMemberInfo;
import com.obtavo.zainaerne.model.MyLocationData;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDMapShowFragment extends SupportMapFragment
	implements UnifiedBannerADListener, AMap.OnMarkerClickListener, AMap.OnMapClickListener {

	private static final String TAG = "GDMapShowFragment";
	/**
	 * Timeouts in milliseconds that getHttpclient applies to every step request: up to 3000 ms to
	 * open the connection, and 5000 ms of silence while waiting for data before an IOException
	 * ends the attempt.
	 */
	private static int timeoutConnection = 3000;
	private static int timeoutSocket = 5000;

	/**
	 * User whose positions and steps are shown outside group mode. It is filled by the constructor
	 * or setWhoseMap and sent as curUsername in the step requests; the no-argument constructor
	 * leaves it as the empty string.
	 */
	String curUsername = null;
	/**
	 * Text put in the activity's title bar by setMapTitle; in group mode the constructor appends
	 * the group number in full-width brackets.
	 */
	String displayName = null;
	
	private AMap gdMap;
	/**
	 * Last successful latest-location reply outside group mode. Previous and Next send its
	 * startTime as the anchor of their query, or 0 while it is still null.
	 */
	MyLocationData myLocData = null;
	/**
	 * Icon for the next marker added. mHandler reassigns it before each marker from a hue chosen
	 * by member position or by the number of users already drawn, so its value carries no meaning
	 * between replies.
	 */
	BitmapDescriptor markerIcon;
	/**
	 * In group mode this holds one entry per member, in the same order as
	 * myApp.childList_groupMember_rm, starting as zero placeholders; latest-location replies
	 * overwrite entries by that shared index. Track replies instead append their points, so after
	 * a day query it holds every received track point.
	 */
	List<MyLocationData> childList_groupLocationData;
	/**
	 * Points of the track reply being processed, converted and sorted by start time before they
	 * become markers and are appended to childList_groupLocationData.
	 */
	List<MyLocationData> childList_groupLocationDataTemp;
	/**
	 * Static, so shared by every instance of this fragment; the constructor and each refresh
	 * button empty it. moveNow scans it to find the markers standing on the car's current point.
	 */
	public static List<Marker> mMapMarkerAll = new ArrayList<Marker>();
	/**
	 * Static list of the MarkerInfo records built alongside the markers, cleared in step with
	 * mMapMarkerAll.
	 */
	public static List<MarkerInfo> mMarkerInfos = new ArrayList<MarkerInfo>();
		
	/**
	 * Worker taken from the application. Requests are posted to it as Message objects, and its
	 * answers come back to whichever handler was last given through setGDMapQueryHandler.
	 */
	private NetDBHandlerThread netdbThread = null;
	MapView mMapView = null;
	private ImageButton getToday;
	private Button getToday2;
	private ImageButton getYesterday;
	private Button getYesterday2;
	private ImageButton getBYesterday;
	private Button getBYesterday2;
	private Button getDBNxt;
	private Button getDBPre;
	private Button getDBLatest;
	private Button quickguide;
	/**
	 * 0 when a registered user is signed in and the sign-up button is hidden, 1 while the button
	 * offers quick sign-up; it is kept in step with quickguide's visibility.
	 */
	private int quickguideType = 0;
	private TextView note;
	LocApplication myApp;
	/**
	 * Drives updateNoteTask. updateNoteHandler cancels this timer after its first run, and a
	 * cancelled Timer rejects further schedule calls, which is why onCreateView may need a fresh
	 * one.
	 */
	private Timer updateNoteTimer = new Timer();
	private TimerTask updateNoteTask;
	
	private TextView popupText = null;
	private View viewCache = null;
	
	MapShowActivity curActivity = null;
	SysConfigDAO syscfgDAO;
	
	/**
	 * Static set of every track point drawn since the last day-button press, across all users.
	 * addPolylineInPlayGround fits the camera to all of it, so a group's tracks stay in view
	 * together.
	 */
	public static List<LatLng> allPoints = new ArrayList<LatLng>();
	
	ViewGroup bannerContainer;
	/**
	 * Current banner view. getGDTBanner2 destroys and removes it before creating a replacement, so
	 * only one lives in bannerContainer.
	 */
	UnifiedBannerView tencentadbv = null;

	/**
	 * First express ad of the last load, kept so onDestroy can release it.
	 */
	private TTNativeExpressAd mTTNativeExpressAd = null;
	private Button wxShare;
	private Button service;
	private ImageView mapviewmode;
	private TextView tv_step;
	TintedBitmapDrawable tintedDrawable1;
	private IWXAPI wxapi;
	
	/**
	 * Step data from the most recent OK step reply. These fields are written on a worker thread
	 * and read by the UI-thread runnable it posts, and by the step click, which passes them to
	 * StepNumberActivity.
	 */
	String step_username = null;
	String step_thedate = null;
	int step_step = 0;
	int step_timestamp = 0;
	
	private SmoothMoveMarker moveMarker;
	/**
	 * Marker of the single user's latest position; group replies leave it null. onMapClick hides
	 * its info window.
	 */
	private Marker mMapMarker;
	/**
	 * Builds the map view and wires every control to serviceLsn. It then starts the first
	 * latest-location queries, the background service, the one-shot status check, the delayed
	 * banner load and the step query. Order matters at the start: the map view's onCreate must run
	 * before getMap, and the query handler is registered before any message is sent so the replies
	 * reach mHandler.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gdmap_show, container, false);

		// Both casts assume the host is a MapShowActivity in an app whose Application is
		// LocApplication; any other host throws ClassCastException here.
		curActivity = (MapShowActivity)this.getActivity();
		myApp = (LocApplication)curActivity.getApplication();
		netdbThread = myApp.getNetdbThread();
		syscfgDAO = new SysConfigDAO(getContext());
		// open() returns the DAO to use from here on; the track-view quota methods read and write
		// through this instance.
		syscfgDAO = syscfgDAO.open();
		
	    mMapView = (MapView) view.findViewById(R.id.gdmap);
	    mMapView.onCreate(savedInstanceState);

		gdMap = mMapView.getMap();
		gdMap.setMyLocationEnabled(false);
	    // Hue 210 on the default pin; mHandler replaces this icon before adding any marker.
	    markerIcon = BitmapDescriptorFactory.defaultMarker(210);
		LatLng deflocation = new LatLng(39.908693,116.397479);
		// Zoom level 0 shows the whole world until the first reply moves the camera to real data.
		gdMap.moveCamera(CameraUpdateFactory.newLatLngZoom(deflocation,0));

		getDBLatest = ((Button)view.findViewById(R.id.getDBLatest));
		// Drawable alpha runs from 0 to 255, so 100 leaves the background about 39 percent opaque
		// and 180 about 71 percent; the buttons stay see-through over the map.
		getDBLatest.getBackground().setAlpha(100);
		getDBPre = ((Button)view.findViewById(R.id.getPrevious));
		getDBPre.getBackground().setAlpha(120);
		getDBNxt = ((Button)view.findViewById(R.id.getNext));
		getDBNxt.getBackground().setAlpha(120);
		getToday = ((ImageButton)view.findViewById(R.id.getToday));
		getToday2 = ((Button)view.findViewById(R.id.getToday2));
		getYesterday = ((ImageButton)view.findViewById(R.id.getYesterday));
		getYesterday2 = ((Button)view.findViewById(R.id.getYesterday2));
		getBYesterday = ((ImageButton)view.findViewById(R.id.getBYesterday));
		getBYesterday2 = ((Button)view.findViewById(R.id.getBYesterday2));
		quickguide = ((Button)view.findViewById(R.id.quickguide));
		quickguide.getBackground().setAlpha(100);
		tv_step = (TextView)view.findViewById(R.id.step);
		// The step label acts as a button: its click goes to serviceLsn, which opens
		// StepNumberActivity with the last step reply.
		tv_step.setClickable(true);
		tv_step.setOnClickListener(serviceLsn);
		tv_step.getBackground().setAlpha(180);
		wxShare = (Button)view.findViewById(R.id.wxShare);
		wxShare.getBackground().setAlpha(120);
		service = (Button)view.findViewById(R.id.service);
		service.getBackground().setAlpha(120);
		mapviewmode = (ImageView)view.findViewById(R.id.mapviewmode);
		mapviewmode.setClickable(true);
		
		initWx();
		
		// zoom controls at the right center
		gdMap.getUiSettings().setZoomPosition(1);
		
		// Same rule as updateNoteHandler: a null, empty or anonymous username counts as
		// unregistered and shows the quick sign-up button.
		if(myApp.getUsername()!= null && !myApp.getUsername().equals("")
        		&& !myApp.getUsername().equals("anonymous"))
        {
			quickguide.setVisibility(View.GONE);
			quickguideType = 0;
        }
		else
		{
			quickguide.setText(R.string.quicksignup);
			quickguide.setVisibility(View.VISIBLE);
			quickguideType = 1;
		}

		note = (TextView)view.findViewById(R.id.note);
		getDBLatest.setOnClickListener(serviceLsn);
		getDBPre.setOnClickListener(serviceLsn);
		getDBNxt.setOnClickListener(serviceLsn);
		getToday.setOnClickListener(serviceLsn);
		getYesterday.setOnClickListener(serviceLsn);
		getBYesterday.setOnClickListener(serviceLsn);
		getToday2.setOnClickListener(serviceLsn);
		getYesterday2.setOnClickListener(serviceLsn);
		getBYesterday2.setOnClickListener(serviceLsn);
		quickguide.setOnClickListener(serviceLsn);
		wxShare.setOnClickListener(serviceLsn);
		service.setOnClickListener(serviceLsn);
		mapviewmode.setOnClickListener(serviceLsn);
		
		viewCache = curActivity.getLayoutInflater().inflate(R.layout.custom_text_view, null);
        popupText =(TextView) viewCache.findViewById(R.id.textcache);// 到时动态修改区内容

		popupText.setTextColor(getResources().getColor(R.color.map_loc_color));
        popupText.setText("当前位置");
        popupText.setBackgroundResource(R.drawable.popup);

		// Registered before the queries below so that their replies are delivered to mHandler
		// rather than to a handler set elsewhere.
		netdbThread.setGDMapQueryHandler(mHandler);
		// A non-zero groupID selects group mode, with one latest-location query per member; zero
		// queries only curUsername.
		if(groupID != 0)
        {
        	// mHandler dismisses this loading dialog on every reply, so the first member's answer
        	// already closes it.
        	Util.showLoadingDialog(getContext());
    		// Placeholders are added in member order before any query is sent, because mHandler
    		// later finds a member's slot by counting through the same member list.
    		childList_groupLocationData = new ArrayList<MyLocationData>();
    		myApp.childList_groupMember_rm 
    				= myApp.groupMemberCollection_rm.get(groupID);
    		for(GroupMemberInfo info: myApp.childList_groupMember_rm)
    		{
    			MyLocationData data = new MyLocationData(info.getUsername(),
    					0, 0,
    					"", 0, 0, 0, "", "");

    			childList_groupLocationData.add(data);
    			
        		// latest location query
        		Message message=new Message();
        		// what 4 with arg1 2 is the latest-location request; the Previous and Next buttons
        		// send the same what with arg1 0 and 1, each anchored by a starttime extra.
        		message.what = 4;
        		message.arg1 = 2;
        		message.obj = info.getUsername();
        		netdbThread.sendMessage(message);
    			Log.i(TAG, "get latest location from database of "+info.getUsername());
    		}
        }
        else
        {
        	Util.showLoadingDialog(getContext());
        	Message message1 = new Message();
    		message1.what = 4;
    		message1.arg1 = 2;
    		message1.obj = curUsername;
    		netdbThread.sendMessage(message1);
        	Log.i(TAG, "get latest location from database of " + curUsername);
        }

		gdMap.setOnMarkerClickListener(this);
		
		// BGService is started only when isServiceRun does not find it among the running services.
		if (!isServiceRun(curActivity)) {
			Log.i(TAG, "isServiceRun false, start BGService...");
	        Intent startService = new Intent(curActivity, BGService.class);
	        // From API level O an app in the background may not start an ordinary service, so
	        // startForegroundService is used there; the service then has to call startForeground
	        // within the system's time limit.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				curActivity.startForegroundService(startService);
	        }
			else {
				curActivity.startService(startService);
	        }
		}
		
		setMapTitle();
		
		// The task runs on the Timer's own thread, which must not touch views, so it only posts
		// what 1 to updateNoteHandler, which updates the views.
		updateNoteTask = new TimerTask() {
            public void run(){
            	Message message = new Message();
                message.what = 1;
                updateNoteHandler.sendMessage(message);
            }
        };

        // setRetainInstance keeps this fragment, and its Timer, across view recreation. After
        // updateNoteHandler has cancelled that Timer, schedule throws IllegalStateException, so a
        // new Timer takes the fresh task. The first run comes after 2 s.
        try {
        	updateNoteTimer.schedule(updateNoteTask, 2000, 2000); //2s执行一次
        }
        catch (IllegalStateException e) {
			updateNoteTimer = new Timer();
			updateNoteTimer.schedule(updateNoteTask,  2000, 2000);
        }
		
		// Each group marker shows that member's own latest fix, so positions may come from
		// different times; each marker's snippet carries its time.
		if(groupID != 0) {
			Toast.makeText(curActivity, "请注意：地图所示不是群成员同一时刻的位置，请点击定位图标查看时间。", Toast.LENGTH_LONG).show();
		}

		// The adapter supplies the info-window views, and it also becomes the marker-click
		// listener, taking the place of this fragment registered earlier. Each of these calls gets
		// its own new adapter object.
		gdMap.setInfoWindowAdapter(
				new GaodeInfoWindowAdapter(getContext(), curActivity.getApplication(), myApp));
		gdMap.setOnInfoWindowClickListener(
				new GaodeInfoWindowAdapter(getContext(), curActivity.getApplication(), myApp));
		gdMap.setOnMarkerClickListener(
				new GaodeInfoWindowAdapter(getContext(), curActivity.getApplication(), myApp));
		
		// The ad check runs 1 s later, after the view has been returned; the runnable keeps the
		// inflated view so it can find the banner container.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

	        @Override
	        public void run() {
	        	Log.i(TAG, "adAllSwitchOn is "+myApp.adAllSwitchOn
						+", adGDMapBannerPlat is "+myApp.adGDMapBannerPlat
						+", isUserExpired"+myApp.isUserExpired());
	        	// A banner loads only when ads are on globally and isUserExpired is true; the
	        	// configured platform string then picks which SDK is used.
	        	if(myApp.adAllSwitchOn) {
	        		if(myApp.isUserExpired()) {
			        	if(myApp.adGDMapBannerPlat.equals("tencent")) {
				            bannerContainer = (ViewGroup) view.findViewById(R.id.adsBanner);
				            getGDTBanner2().loadAD();
			        	}
			        	else if(myApp.adGDMapBannerPlat.equals("baidu")) {
			        	}
			        	else if(myApp.adGDMapBannerPlat.equals("chuanshanjia")) {
				            bannerContainer = (ViewGroup) view.findViewById(R.id.adsBanner);
				            
				            // The express banner is requested through the ad manager held in
				            // TTAdManagerHolder, and its result arrives in the listener below.
				            TTAdNative mTTAdNative = TTAdManagerHolder.get().createAdNative(getContext());
							// 获取屏幕宽高
					        DisplayMetrics dm = new DisplayMetrics();
					        WindowManager windowManager =(WindowManager) curActivity.getSystemService(Context.WINDOW_SERVICE);
					        Display defaultDisplay = windowManager.getDefaultDisplay();
					        defaultDisplay.getMetrics(dm);
					        // Width of the default display in pixels, passed as the accepted
					        // express view width with a height of 0.
					        int width = dm.widthPixels;
					        mTTAdNative.loadBannerExpressAd(new AdSlot.Builder()
					                .setCodeId(myApp.chuanshanjiaADGDMapBannerPosID)
					                .setSupportDeepLink(true)
					                .setAdCount(3) //请求广告数量为1到3条
					                .setExpressViewAcceptedSize(width, 0) //期望模板广告view的size,单位dp
					                .setImageAcceptedSize(640, 320)//这个参数设置即可，不影响模板广告的size
					                .build(), new TTAdNative.NativeExpressAdListener() {

					                    @Override
					                    public void onError(int i, String s) {
							                bannerContainer.removeAllViews();
					                    }

					                    @Override
					                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
				                            // A null or empty list leaves any existing banner in
				                            // place.
				                            if (ads == null || ads.size() == 0) {
				                                return;
				                            }
				                            // Only the first of up to three returned ads is used.
				                            // 30 * 1000 is the carousel interval in milliseconds,
				                            // and render() delivers its view later through
				                            // onRenderSuccess.
				                            mTTNativeExpressAd = ads.get(0);
					                        mTTNativeExpressAd.setSlideIntervalTime(30 * 1000);
					                        bindAdListener(mTTNativeExpressAd);
					                        mTTNativeExpressAd.render();
					                    }
					                });
			        	}
	        		}
	        	}
	        }
	    }, 1000);
		
		// Runs on its own thread, and shows tv_step only if the server answers OK.
		getServerLatestStep(groupID, curUsername);

		return view;
	  }

	  /**
	   * Attaches the interaction and dislike listeners, and a download listener only for download
	   * ads. Only onRenderSuccess changes the layout, by swapping the rendered view into
	   * bannerContainer; the other callbacks only log.
	   */
	  private void bindAdListener(TTNativeExpressAd ad) {
	        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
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
	                Log.i(TAG, "渲染成功");
	                // Removing first keeps a single ad view in the container even when a later
	                // render succeeds again.
	                bannerContainer.removeAllViews();
	                bannerContainer.addView(view);
	            }
	        });
	        //dislike设置
	        bindDislike(ad, false);
	        // download-type ads only
	        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
	            // Ads of other interaction types never download, so they get no download listener.
	            return;
	        }
	        ad.setDownloadListener(new TTAppDownloadListener() {
	            @Override
	            public void onIdle() {
	                Log.i(TAG, "点击开始下载");
	            }

	            @Override
	            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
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
	            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
					Log.i(TAG, "点击安装");
	            }

	            @Override
	            public void onInstalled(String fileName, String appName) {
					Log.i(TAG, "安装完成，点击图片打开");
	            }
	        });
	    }
	  
	    /**
	     * With customStyle, the ad's filter words feed a DislikeDialog, and an ad without filter
	     * words gets no dialog; otherwise the SDK's template dislike callback is bound. Choosing a
	     * reason in either path empties bannerContainer. This fragment passes false in its only
	     * call.
	     */
	    private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
	        if (customStyle) {
	            //使用自定义样式
	            List<FilterWord> words = ad.getFilterWords();
	            if (words == null || words.isEmpty()) {
	                return;
	            }

	            final DislikeDialog dislikeDialog = new DislikeDialog(curActivity, words);
	            dislikeDialog.setOnDislikeItemClick(new DislikeDialog.OnDislikeItemClick() {
	                @Override
	                public void onItemClick(FilterWord filterWord) {
	                    //屏蔽广告
	                    Log.i(TAG, "点击 " + filterWord.getName());
	                    //用户选择不喜欢原因后，移除广告展示
		                bannerContainer.removeAllViews();
	                }
	            });
	            ad.setDislikeDialog(dislikeDialog);

	            return;
	        }
	        //使用默认模板中默认dislike弹出样式
	        ad.setDislikeCallback(curActivity, new TTAdDislike.DislikeInteractionCallback() {
	            @Override
	            public void onSelected(int position, String value) {
	                //用户选择不喜欢原因后，移除广告展示
	                Log.i(TAG, "点击 " + value);
	                bannerContainer.removeAllViews();
	            }

	            @Override
	            public void onCancel() {
	                Log.i(TAG, "点击取消 ");
	            }

	            @Override
	            public void onRefuse() {

	            }
	        });
	    }
	  
	  /**
	   * Destroys and detaches any earlier banner view, then creates one bound to the app's ad ids
	   * with this fragment as listener and adds it to bannerContainer. bannerContainer must
	   * already be set, which the delayed runnable in onCreateView does first.
	   */
	  private UnifiedBannerView getGDTBanner2() {
		  if (tencentadbv != null) {
			  bannerContainer.removeView(tencentadbv);
			  tencentadbv.destroy();
		  }
		  tencentadbv = new UnifiedBannerView(curActivity, myApp.tencentADAPPID, myApp.tencentADGDMapBannerPosID, this);
		  // 自动刷新间隔
		  tencentadbv.setRefresh(8);
		  bannerContainer.addView(tencentadbv, getUnifiedBannerLayoutParams());
		  return tencentadbv;
	  }

	  /**
	   * The banner spans the full display width at a 6.4:1 ratio. A 1080-pixel-wide display gives
	   * 1080 / 6.4 = 168.75, rounded to a height of 169 pixels.
	   */
	  private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
		  Point screenSize = new Point();
		  curActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);
		  return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
	  }
	  
	  @Override
	  public void onNoAD(AdError adError) {
		  Log.i(TAG, String.format(Locale.getDefault(), "gdt banner2 onNoAD, error code: %d, error msg: %s",
				  adError.getErrorCode(), adError.getErrorMsg()));
	  }
	  
	  @Override
	  public void onADReceive() {
		  Log.i(TAG, "gdt banner2 onADReceive");
	  }
	  
	  @Override
	  public void onADExposure() {
		  Log.i(TAG, "gdt banner2 onADExposure");
	  }
	  
	  @Override
	  public void onADClosed() {
		  Log.i(TAG, "gdt banner2 onADClosed");
	  }
	  
	  @Override
	  public void onADClicked() {
		  Log.i(TAG, "gdt banner2 onADClicked : " + "");
	  }
	  
	  /**
	   * 广告离开应用时回调的方法
	   */
	  @Override
	  public void onADLeftApplication() {
		  Log.i(TAG, "onADLeftApplication");
	  }

	  @Override
	  public void onADOpenOverlay() {
		  Log.i(TAG, "onADOpenOverlay");
	  }

	  @Override
	  public void onADCloseOverlay() {
		  Log.i(TAG, "onADCloseOverlay");
	  }

	@Override
	public boolean onMarkerClick(Marker marker) {
	  marker.hideInfoWindow();
  	  return false;
	}

	@Override
	public void onMapClick(LatLng latLng) {
	  if (mMapMarker != null) {
		  mMapMarker.hideInfoWindow();
	  }
	}
	
	/**
	 * Scans at most the first 30 running services returned by ActivityManager and reports whether
	 * one has BGService's fully qualified class name. It returns false when none matches.
	 */
	public static boolean isServiceRun(Context mContext) {
		boolean isRun = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(30);
		
		int count = serviceList.size();
		for (int i = 0; i < count; i++) {
			String serviceClassName = serviceList.get(i).service.getClassName();
			if (serviceClassName
					.equals("com.obtavo.zainaerne.activity.BGService")) {
				isRun = true;
				break;
			}
		}
		
		return isRun;
	}

/**
 * Takes the user to show, a display alias and a group id, where 0 means single-user mode. Either
 * string may be null, which is only logged. The static marker lists are emptied, so a new map
 * starts without markers left by an earlier instance.
 */
@SuppressLint({"NewApi", "ValidFragment"})
public GDMapShowFragment(String whoseMap,
      String aliasname, int groupID) {
    this.groupID = groupID;
    if(whoseMap == null)
    {
      Log.i(TAG, "GDMapShowFragment whoseMap is null");
    }
    if(aliasname == null)
    {
      Log.i(TAG, "GDMapShowFragment aliasname is null");
    }
    Log.i(TAG, "GDMapShowFragment for user: " + whoseMap
    	+", displayName: "+aliasname);
    curUsername = whoseMap;
    displayName = aliasname;
    mMapMarkerAll.clear();
    mMarkerInfos.clear();
    setRetainInstance(true); //设置屏幕旋转不会重建实例
    // For example, alias "Home" with groupID 12 gives "Home（12）"; this overrides the plain
    // assignment made just above.
    if(groupID != 0)
        this.displayName = aliasname+"（"+groupID+"）";
    else
        this.displayName = aliasname;
  }
  
	/**
	 * The framework recreates fragments through a public no-argument constructor; this one gives
	 * single-user mode with an empty user and name.
	 */
	public GDMapShowFragment() {
    this("", "", 0);
  }

  private int groupID;

  /**
   * Null is ignored. The display name is replaced only when the user is the signed-in one. Nothing
   * is queried here, so the map keeps its markers until a button requests fresh data.
   */
  public void setWhoseMap(String uname)
  {
	Log.i(TAG, "setWhoseMap to user: " + uname);
	if(uname == null)
		return;
	curUsername = uname;
	if(curUsername.equals(myApp.getUsername()))
		displayName = myApp.getUserDisplay();
  }
 
  /**
   * 沿轨迹点平滑移动小车
   * @param trackPoints 轨迹点
   */
  void moveNow(List<LatLng> trackPoints){
      // Final copy captured by the move listener, used to look up the point at the moving marker's
      // current index.
      final List<LatLng> list = trackPoints;
      // A new SmoothMoveMarker is created for every track drawn, so in group mode there is one per
      // member reply.
      final SmoothMoveMarker localMoveMarker = new SmoothMoveMarker(gdMap);
      localMoveMarker.setDescriptor(BitmapDescriptorFactory.fromResource(R.drawable.car));

      localMoveMarker.resetIndex();
      localMoveMarker.setPoints(trackPoints);
      // Total duration grows by 2 per ten points, in the seconds that setTotalDuration takes,
      // capped at 13: 25 points fall under 30 and get 7 s, while 60 points get 13 s.
      if(trackPoints.size() < 10)
          localMoveMarker.setTotalDuration(3);
      else if(trackPoints.size() < 20)
          localMoveMarker.setTotalDuration(5);
      else if(trackPoints.size() < 30)
          localMoveMarker.setTotalDuration(7);
      else if(trackPoints.size() < 40)
          localMoveMarker.setTotalDuration(9);
      else if(trackPoints.size() < 50)
          localMoveMarker.setTotalDuration(11);
      else
          localMoveMarker.setTotalDuration(13);

      // On each step, shows the info window of every marker that sits exactly on the car's current
      // track point, so timestamps pop up as the car passes them.
      localMoveMarker.setMoveListener(
          new SmoothMoveMarker.MoveListener() {
              @Override
              public void move(final double distance) {
                  Log.i("MY", "distance:  " + distance);
                  curActivity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          //获取小车下一个经纬度
                          for(Marker curMarker: mMapMarkerAll)
                          {
                              // Exact double comparison works because markers and track points are
                              // both built by dividing the same stored integer microdegrees by
                              // 1E6.
                              if(list.get(localMoveMarker.getIndex()).latitude == curMarker.getPosition().latitude
                                      && list.get(localMoveMarker.getIndex()).longitude == curMarker.getPosition().longitude)
                              {
                                  curMarker.showInfoWindow();
                              }
                          }
                      }
                  });
              }
          });
      localMoveMarker.startSmoothMove();
  }

  /**
   * 开始移动
   * @param view
   */
  public void move(View view){
      moveMarker.startSmoothMove();
  }


	/**
	 * Draws a green line through the given user's points, then fits the camera to allPoints, which
	 * also holds other users' points from the same day query, with 160 pixels of padding. It
	 * returns this user's points for moveNow.
	 */
	private List<LatLng> addPolylineInPlayGround(String username) {
        Log.i(TAG, "addPolylineInPlayGround "+username);
        List<LatLng> points = readLatLngs(username);
                
		//设置轨迹线路属性
        gdMap.addPolyline(new PolylineOptions()
                .addAll(points)
                .color(Color.GREEN));

        LatLngBounds.Builder builder = LatLngBounds.builder();
        for(int i=0;i<allPoints.size();i++){
            builder.include(allPoints.get(i));
        }
        LatLngBounds bounds = builder.build();
        gdMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,160));

        return points;
	}

	/**
	 * Collects this user's entries from childList_groupLocationData in list order, which is
	 * ascending start time for a sorted reply, and also appends them to allPoints. A null list
	 * ends the loop through the caught NullPointerException and yields an empty result.
	 */
	private List<LatLng> readLatLngs(String username) {
		List<LatLng> points = new ArrayList<LatLng>();
		try {
			for(MyLocationData data: this.childList_groupLocationData)
			{
				Log.i(TAG,"childList_groupLocationData: "+data.getUsername());
                if(data!=null && data.getUsername().equals(username))
                {
                	// Coordinates are stored as integer microdegrees; for example 31230416 / 1e6 =
                	// 31.230416 degrees.
                	allPoints.add(new LatLng(data.getLatitude()/1e6,data.getLongitude()/1e6));
                	points.add(new LatLng(data.getLatitude()/1e6,data.getLongitude()/1e6));
                }
			}
		}
		catch (NullPointerException e) {
			e.printStackTrace();
		}

	    Log.i(TAG,username+" readLatLngs size is "+allPoints.size());
	    return points;
	}
	
	/**
	 * Receives every reply that netdbThread sends to this fragment: what 47 carries a latest
	 * position and what 66 a track for one user. Any other code only closes the loading dialog.
	 */
	final Handler mHandler = new Handler(){
	  public void handleMessage(Message msg){
		super.handleMessage(msg);
		Util.dismissLoadingDialog(getContext());
		// latest location response
		if(msg.what == 47) {
			String ret = (String)msg.obj;
			// A null result string is dropped after the dialog has closed, so no marker appears
			// for that query.
			if(ret == null)
			{
					return;
			}
			Bundle bundle=msg.getData();
			String user = bundle.getString("username");
			int latitude = bundle.getInt("latitude");
			int longitude = bundle.getInt("longitude");
			long startTime = bundle.getLong("startTime");
			long endTime = bundle.getLong("endTime");
			String detector = bundle.getString("detector");
			Log.i(TAG, "response of location query "+ret+
					", curUsername is "+curUsername+
					", user is "+user+
					", latitude is "+latitude+
					", longitude is "+longitude+
					", startTime is "+startTime+
					", endTime is "+endTime+
					", detector is "+detector+
					", groupID is "+groupID);	
			// Group members are labeled through RightMenuAdapter.getMemDisplayName. Outside group
			// mode the label stays null here and the marker title is empty.
			String myComment = null;
			// groupMemberIndex counts the members before the replying one, so each member keeps a
			// fixed pin color. A user not in the list ends at the list size.
			if(groupID != 0) {
			  Iterator<GroupMemberInfo> iter = myApp.childList_groupMember_rm.iterator();
			  GroupMemberInfo info = null;
			  int groupMemberIndex = 0;
			  while(iter.hasNext()) {
				  info = iter.next();
				  if(info.getUsername().equals(user)) {
					  myComment = RightMenuAdapter.getMemDisplayName(info.getUsername(), info.getAlias(), info.getMyComment(), info.getNameCard());
					  break;
				  }
				  else
					  groupMemberIndex ++;
			  }
				// Ten hues repeat by index: the 13th member, at index 12, gets 12 % 10 = 2 and hue
				// 60, the same as the 3rd.
				switch (groupMemberIndex%10)
				{
				case 0:
					markerIcon = BitmapDescriptorFactory.defaultMarker(0);
					break;
				case 1:
					markerIcon = BitmapDescriptorFactory.defaultMarker(30);
					break;
				case 2:
					markerIcon = BitmapDescriptorFactory.defaultMarker(60);
					break;
				case 3:
					markerIcon = BitmapDescriptorFactory.defaultMarker(120);
					break;
				case 4:
					markerIcon = BitmapDescriptorFactory.defaultMarker(180);
					break;
				case 5:
					markerIcon = BitmapDescriptorFactory.defaultMarker(210);
					break;
				case 6:
					markerIcon = BitmapDescriptorFactory.defaultMarker(240);
					break;
				case 7:
					markerIcon = BitmapDescriptorFactory.defaultMarker(270);
					break;
				case 8:
					markerIcon = BitmapDescriptorFactory.defaultMarker(300);
					break;
				case 9:
					markerIcon = BitmapDescriptorFactory.defaultMarker(330);
					break;
				}
			}
			else {
				// A single user's pin uses hue 0.
				markerIcon = BitmapDescriptorFactory.defaultMarker(0);
			}
			// Only an OK result builds data; any other result has already closed the dialog and
			// leaves the map unchanged.
			if (ret.contains("OK")) {
				myLocData = new MyLocationData(bundle.getString("username"),
						bundle.getInt("latitude"), bundle.getInt("longitude"), 
						bundle.getString("source"),
						bundle.getLong("startTime"), bundle.getLong("endTime"),
						bundle.getInt("sync"),
						bundle.getString("timezone"), bundle.getString("detector"));
				
				LatLng ll = new LatLng(myLocData.getLatitude() / 1E6,
						myLocData.getLongitude() / 1E6);
				// Positions from the google or apple detector are treated as raw GPS and converted
				// into the map's coordinate system; others are used as received.
				if (bundle.getString("detector").equals("google") || 
						bundle.getString("detector").equals("apple")	) {
					CoordinateConverter converter = new CoordinateConverter(curActivity);
					converter.from(CoordinateConverter.CoordType.GPS);
					// sourceLatLng待转换坐标
					converter.coord(ll);
					ll = converter.convert();
				}
				LatLng ll2 = new LatLng(ll.latitude, ll.longitude);
				MarkerInfo markerInfo = new
						MarkerInfo(myLocData.getUsername(), myComment, myLocData.getLatitude(), 
										myLocData.getLongitude(), myLocData.getSource(),
										myLocData.getStartTime(), myLocData.getEndTime(), 
										myLocData.getSync(), myLocData.getTimeZone());
				// MarkerInfo keeps the unconverted microdegrees from myLocData, while the marker
				// uses the converted position.
				mMarkerInfos.add(markerInfo);
				
				if(bundle.getString("timezone").equalsIgnoreCase("Asia/Shanghai") ||
						bundle.getString("timezone").equalsIgnoreCase("Asia/Chongqing")	) {
				}
				// Writes the converted position into the member's slot found by counting through
				// the member list, which relies on the placeholders having been created in that
				// same order. The loop does not stop at a match, so a repeated username updates
				// every matching slot.
				if(groupID != 0)
				{
					int i = 0;
					Iterator<GroupMemberInfo> iter = myApp.childList_groupMember_rm.iterator();
					GroupMemberInfo info = null;
					while(iter.hasNext()) {
						info = iter.next();
						if(info.getUsername().equals(user)) {
							// Converted degrees go back to integer microdegrees; the int cast
							// truncates, so 31.2304169 becomes 31230416.
							childList_groupLocationData.get(i).setLatitude((int)(ll2.latitude*1E6));
				            childList_groupLocationData.get(i).setLongitude((int)(ll2.longitude*1E6));
				            childList_groupLocationData.get(i).setStartTime(bundle.getLong("startTime"));
						}
						i++;
					}
					// Every slot goes into the bounds, so the camera frames all members held in
					// the list.
					List<LatLng> grouppoints = new ArrayList<LatLng>();
					try {
						for(MyLocationData data: childList_groupLocationData)
						{
							if(data!=null) grouppoints.add(
					        		new LatLng(data.getLatitude()/1e6,data.getLongitude()/1e6));
						}
					}
					catch (NullPointerException e) {
						e.printStackTrace();
					}
					Log.i(TAG, "grouppoints size is "+grouppoints.size());

		            LatLngBounds.Builder builder = LatLngBounds.builder();
		            for(i=0; i < grouppoints.size(); i++){
		                builder.include(grouppoints.get(i));
		            }
		            LatLngBounds bounds = builder.build();
		            gdMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds,160));
				}
				else
				{
					// Single-user mode centers the position at zoom 16 instead of fitting bounds.
					gdMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll2, 16));
				}

				// Markers are only added while the app reports gaode_map as the visible content;
				// the data above is stored either way.
				if(gdMap != null && myApp.getCurrentContentType().equals("gaode_map"))
				{
			    	Log.i(TAG, "jump to new location.");
					String snippet = MarkerInfo.getInfoString(myLocData.getStartTime(),
							myLocData.getEndTime(),
							myLocData.getTimeZone());

					// Cleared first so that a group reply leaves no stale single-user marker
					// reference.
					mMapMarker = null;
					
					// Group markers carry the member label as title and go into the static list
					// used by moveNow and the refresh buttons; each is draggable and opens its
					// info window at once.
					if(groupID != 0) {
						final MarkerOptions overlay = new MarkerOptions().
							anchor(0.5f, 0.5f).position(ll2).
							icon(markerIcon).title(myComment).
							snippet(snippet).zIndex(9).draggable(true);
						Marker marker = gdMap.addMarker(overlay);
						marker.showInfoWindow();
						mMapMarkerAll.add(marker);
					}
					else
					{
						final MarkerOptions overlay = new MarkerOptions().anchor(0.5f, 0.5f).position(ll2)
								.icon(markerIcon).title("")
								.snippet(snippet).zIndex(9)
								.draggable(true);
						Marker marker = gdMap.addMarker(overlay);
						marker.showInfoWindow();
						mMapMarkerAll.add(marker);
						mMapMarker = marker;
					}
				}
			}
		} 
		// path query response
		else if(msg.what == 66){
			// Track reply for the user in msg.obj. A non-OK retCode shows errorMessage as a toast;
			// an OK one holds a JSON text whose own retcode must also be OK.
			Bundle bundle=msg.getData();
			final String retCode = bundle.getString("retCode");
			Log.i(TAG, "NETDB_REQ_QUERY_PATH_RSP: "+bundle.toString());
			if(retCode.equals("OK"))
			{
				final String username = (String)msg.obj;
				String locationData = bundle.getString("locationData");
				Log.i(TAG, "NETDB_REQ_QUERY_PATH_RSP, ret: "+locationData);

		        try {
					JSONObject jsonobj = new JSONObject(locationData);

		            // JSONObject.getString throws instead of returning null for a missing key, so
		            // a missing retcode ends in the JSONException catch.
		            String retcode = jsonobj.getString("retcode");
		            if(retcode == null || !retcode.equals("OK"))
		            {
			  	        return;
		            }

		            String locdatas = jsonobj.getString("locdatas");

                    JSONArray jsonarray = new JSONArray(locdatas);
					Log.i(TAG, "locdatas json length: "+jsonarray.length());

					// An empty track ends the reply; the toast appears only outside group mode.
					if(jsonarray.length() == 0) {
						if(groupID == 0) {
							BamToast.show(curActivity.getApplicationContext(), "无位置数据！", 11);
						}
						return;
					}
					
					childList_groupLocationDataTemp = new ArrayList<MyLocationData>();
                    for(int i=0; i<jsonarray.length(); i++){
                        JSONObject loginfo =  (JSONObject)jsonarray.opt(i);
                        JSONObject fields = loginfo.getJSONObject("fields");
                        Log.i(TAG, "NETDB_REQ_QUERY_PATH_RSP: "+
                                fields.getString("username") + ", " +
                                fields.getString("latitude")+", "+
                                fields.getString("longitude")+", "+
                                fields.getString("source")+", "+
                                fields.getString("startTime")+", "+
                                fields.getString("endTime")+", "+
                                fields.getString("timezone"));
						// Each point is built for the queried user with sync fixed at 1. The
						// fields object must hold every key read here, or the whole reply stops in
						// the JSONException catch.
						MyLocationData temp_data = new MyLocationData(username,
								fields.getInt("latitude"), fields.getInt("longitude"), 
								fields.getString("source"),
								fields.getLong("startTime"), fields.getLong("endTime"),
								1,
								fields.getString("timezone"), fields.getString("detector"));
						Log.i(TAG, "response of location path query "+username+
								", curUsername is "+curUsername+
								", username is "+temp_data.getUsername()+
								", latitude is "+temp_data.getLatitude()+
								", longitude is "+temp_data.getLongitude()+
								", startTime is "+temp_data.getStartTime()+
								", endTime is "+temp_data.getEndTime()+
								", detector is "+temp_data.getDetector()+
								", groupID is "+groupID);	

						LatLng ll = new LatLng(temp_data.getLatitude() / 1E6,
								temp_data.getLongitude() / 1E6);
						if (temp_data.getDetector().equals("google") || 
								temp_data.getDetector().equals("apple")	) {
							CoordinateConverter converter = new CoordinateConverter(curActivity);
							converter.from(CoordinateConverter.CoordType.GPS);
							// sourceLatLng待转换坐标
							converter.coord(ll);
							ll = converter.convert();
						}
						
						// Stores the converted position back in microdegrees, so later markers,
						// the polyline and moveNow all use map coordinates.
						temp_data.setLatitude((int)(ll.latitude * 1E6));
						temp_data.setLongitude((int)(ll.longitude * 1E6));
						
						childList_groupLocationDataTemp.add(temp_data);
                    }
					
					// Ascending start time, so the polyline and the car run in time order.
					Collections.sort(childList_groupLocationDataTemp, new Comparator<MyLocationData>() {
						public int compare(MyLocationData dataTemp1, MyLocationData dataTemp2){
							return (int)(dataTemp1.getStartTime() - dataTemp2.getStartTime());
							}
						});
					
		            // count is the number of distinct users already in
		            // childList_groupLocationData, taken before this reply's points are appended.
		            // After a day button empties the list, the first reply sees 0 and gets hue 0;
		            // if it brought points, the second sees 1 and gets hue 30, so each user's
		            // track gets its own color.
		            List<String> mArrayList = new ArrayList<String>();
		            for(MyLocationData data: childList_groupLocationData)
		            {
		                mArrayList.add(data.getUsername());
		            }
		            // 转为HashSet集合，可清除重复元素
		            HashSet<String> hasSet =new HashSet<>(mArrayList);
		            int count = hasSet.size();
		            Log.i(TAG, "HASHSET SIZE IS "+hasSet.size());
					
		            String myComment = null;
					MarkerInfo markerInfo = null;
					if(groupID != 0) {
					  for(GroupMemberInfo info: myApp.childList_groupMember_rm) {
						  if(info.getUsername().equals(username)) {
							  myComment = RightMenuAdapter.getMemDisplayName(info.getUsername(), info.getAlias(), info.getMyComment(), info.getNameCard());
							  break;
						  }
					  }
					}
					
					// One marker per track point, each with its time snippet, so a track of 40
					// points adds 40 markers.
					for(MyLocationData data: childList_groupLocationDataTemp)
					{
						if(data!=null) {
							switch (count%10)
							{
							case 0:
								markerIcon = BitmapDescriptorFactory.defaultMarker(0);
								break;
							case 1:
								markerIcon = BitmapDescriptorFactory.defaultMarker(30);
								break;
							case 2:
								markerIcon = BitmapDescriptorFactory.defaultMarker(60);
								break;
							case 3:
								markerIcon = BitmapDescriptorFactory.defaultMarker(120);
								break;
							case 4:
								markerIcon = BitmapDescriptorFactory.defaultMarker(180);
								break;
							case 5:
								markerIcon = BitmapDescriptorFactory.defaultMarker(210);
								break;
							case 6:
								markerIcon = BitmapDescriptorFactory.defaultMarker(240);
								break;
							case 7:
								markerIcon = BitmapDescriptorFactory.defaultMarker(270);
								break;
							case 8:
								markerIcon = BitmapDescriptorFactory.defaultMarker(300);
								break;
							case 9:
								markerIcon = BitmapDescriptorFactory.defaultMarker(330);
								break;
							}
							markerInfo = new MarkerInfo(data.getUsername(), myComment, data.getLatitude(), 
									data.getLongitude(), data.getSource(), data.getStartTime(), 
									data.getEndTime(), data.getSync(), data.getTimeZone());
							mMarkerInfos.add(markerInfo);
							if(gdMap != null && myApp.getCurrentContentType().equals("gaode_map"))
							{
						    	Log.i(TAG, "jump to new location.");
								String snippet = MarkerInfo.getInfoString(data.getStartTime(),
										data.getEndTime(),
										data.getTimeZone());

								mMapMarker = null;
								
								if(groupID != 0) {
									final MarkerOptions overlay = new MarkerOptions().
										anchor(0.5f, 0.5f).
										position(new LatLng(data.getLatitude() / 1E6,
												data.getLongitude() / 1E6)).
										icon(markerIcon).title(myComment).
										snippet(snippet).zIndex(9).draggable(true);
									Marker marker = gdMap.addMarker(overlay);
									marker.showInfoWindow();
									mMapMarkerAll.add(marker);
								}
								else
								{
									final MarkerOptions overlay = new MarkerOptions().anchor(0.5f, 0.5f).position(
											new LatLng(data.getLatitude() / 1E6,data.getLongitude() / 1E6))
											.icon(markerIcon).title("")
											.snippet(snippet).zIndex(9)
											.draggable(true);
									Marker marker = gdMap.addMarker(overlay);
									marker.showInfoWindow();
									mMapMarkerAll.add(marker);
									mMapMarker = marker;
								}
							}
						}
					}
					// Appending only after the color choice keeps this user out of count; the
					// points are then read back by addPolylineInPlayGround.
					for(MyLocationData data: childList_groupLocationDataTemp)
					{
						if(data!=null) {
							childList_groupLocationData.add(data);
						}
					}

                    // Draws this user's line, refits the camera to all of the day's points, then
                    // animates a car along the same list.
                    moveNow(addPolylineInPlayGround(username));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
				
			}
			else
			{
				String retmsg = bundle.getString("errorMessage");
				Log.i(TAG, "DDDDDDDDDDDDDDDDDD");
				BamToast.show(curActivity.getApplicationContext(), retmsg, 11);
			}
		}
	  
	}
  };
  
  /**
   * Sets the bar title to displayName with a red title color; it does nothing before onCreateView
   * has stored the activity.
   */
  void setMapTitle()
  {
	if(curActivity == null)
		return;
	curActivity.setTitleColor(Color.RED);
	curActivity.setBarTitle(displayName);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
	  
  }
	/**
	 * Handles every button on the map. The refresh and history buttons clear markers and the
	 * static lists, send numbered requests to netdbThread and let mHandler draw the replies; the
	 * rest open screens, switch the map type or share.
	 */
	private View.OnClickListener serviceLsn = new View.OnClickListener(){

      public void onClick(View v) {
          // This Intent is only used by the start and stop service cases.
          Intent startService = new Intent(curActivity, BGService.class);
		  // Re-registered on each click so the replies to the requests below come back to this
		  // fragment's handler.
		  netdbThread.setGDMapQueryHandler(mHandler);

          switch (v.getId())
          {
		  	  case R.id.service:
		  	  {
				  Log.i(TAG, "service... ");
		      	  ServiceFragment rightFragment = ServiceFragment.newInstance();
		      	  curActivity.setBarTitle("服务中心");
		      	  curActivity.switchContent(rightFragment, "service");
		  	  }  
          	  break;
		  	  case R.id.mapviewmode:
		  	  {
				  // The view's tag records the current type: with ic_satmap it switches to the
				  // normal map and the standard icon, and with ic_standardmap the reverse; any
				  // other tag changes nothing.
				  if(mapviewmode.getTag().equals("ic_satmap"))
				   {
					   gdMap.setMapType(AMap.MAP_TYPE_NORMAL); 
					   mapviewmode.setTag("ic_standardmap");
					   mapviewmode.setImageDrawable(getResources().
							   getDrawable(R.drawable.ic_standardmap));
				   }
				   else if(mapviewmode.getTag().equals("ic_standardmap"))
				   {
					   gdMap.setMapType(AMap.MAP_TYPE_SATELLITE);	
					   mapviewmode.setTag("ic_satmap");
					   mapviewmode.setImageDrawable(getResources().
							   getDrawable(R.drawable.ic_satmap));
				   }
		  	  }
		  	  break;
          	  // Refresh: counts the view, asks the activity for a refresh ad, clears all markers
          	  // and data, and re-sends the latest-location queries as onCreateView does. It then
          	  // hides the step label and requests the latest step again.
          	  case R.id.getDBLatest:
          	  {
				  Util.showLoadingDialog(getContext());
				  curActivity.showRefreshAD();
				  
          		  // Running count of refreshes, kept on the application.
          		  myApp.gLatestviewcount = myApp.gLatestviewcount + 1;

				  try {
						for(Marker curMarker: mMapMarkerAll) {
							if(curMarker != null)
								curMarker.remove();
						}
						childList_groupLocationData = new ArrayList<MyLocationData>();
				  }
				  catch (NullPointerException e) {
						e.printStackTrace();
				  }
				  
				  mMapMarkerAll.clear();
				  mMarkerInfos.clear();
				  gdMap.clear();
			
				  if(groupID != 0)
				  {
		        		// The member list is read again from myApp.groupMemberCollection_rm, so
		        		// the placeholders match the current member list.
		        		myApp.childList_groupMember_rm 
				    		= myApp.groupMemberCollection_rm.get(groupID);
		        		
		        		for(GroupMemberInfo info: myApp.childList_groupMember_rm)
		        		{
		        			MyLocationData data = new MyLocationData(info.getUsername(),
		        					0, 0,
		        					"", 0, 0, 0, "", "");
		        			
		        			childList_groupLocationData.add(data);
		        			
		            		Message message = new Message();
		            		message.what = 4;
		            		message.arg1 = 2;
		            		message.obj = info.getUsername();
		            		netdbThread.sendMessage(message);
		        			Log.i(TAG, "get latest location from database of "+info.getUsername());
		        		}
				  }
				  else
				  {
					Message message1 = new Message();
	        		message1.what = 4;
	        		message1.arg1 = 2;
	        		message1.obj = curUsername;
					Log.i(TAG, "latest location2: "+message1.obj);
	        		netdbThread.sendMessage(message1);
				  }
				try {
					for(Marker curMarker: mMapMarkerAll) {
						if(curMarker != null)
							curMarker.remove();
					}
				}
				catch (NullPointerException e) {
					e.printStackTrace();
				}

				mMapMarkerAll.clear();
				mMarkerInfos.clear();
				gdMap.clear();
				// Hidden until the step reply for the new query makes it visible again.
				tv_step.setVisibility(View.GONE);
				getServerLatestStep(groupID, curUsername);
          	  }  
          	  break;
		  // Previous works like refresh, but each request has arg1 0 and is anchored by the start
		  // time of the position shown before.
		  case R.id.getPrevious:
		  {
				Util.showLoadingDialog(getContext());
				List<MyLocationData> shownData = childList_groupLocationData; // read before the reset below
				  try {
						for(Marker curMarker: mMapMarkerAll) {
							if(curMarker != null)
								curMarker.remove();
						}
						childList_groupLocationData = new ArrayList<MyLocationData>();
				  }
				  catch (NullPointerException e) {
						e.printStackTrace();
				  }
				  
				  mMapMarkerAll.clear();
				  mMarkerInfos.clear();
				  gdMap.clear();
				  
				if(groupID != 0)
				{
  					myApp.childList_groupMember_rm 
  			 			= myApp.groupMemberCollection_rm.get(groupID);
  			        		
  				  int i = 0;
  				  for(GroupMemberInfo info: myApp.childList_groupMember_rm)
  				  {
  					MyLocationData data = new MyLocationData(info.getUsername(),
  							0, 0,
  							"", 0, 0, 0, "", "");
  					            			
  					childList_groupLocationData.add(data);
  					            			
  					// previous location query
  					Message message=new Message();
  					message.what=4;
  					message.arg1=0;
  					Bundle bundle=new Bundle();
  					// Member i is anchored by slot i of the list shown before, which matches while
  					// that list holds one entry per member in member order; a member past its end
  					// sends 0.
  					if(i < shownData.size())
  			            bundle.putLong("starttime",
  			              shownData.get(i).getStartTime());
  			        		
  					else
  					    bundle.putLong("starttime", 0);
  			        		
  					message.setData(bundle);
		            message.obj = info.getUsername();
		            netdbThread.sendMessage(message);
  					i ++;
  					Log.i(TAG, "get previous location from database of "+info.getUsername());
  				 }
  				 try {
  					for(Marker curMarker: mMapMarkerAll) {
  						if(curMarker != null)
  							curMarker.remove();
  					}
   				 }
   				 catch (NullPointerException e) {
   					e.printStackTrace();
   				 }
  				 mMapMarkerAll.clear();
  				 mMarkerInfos.clear();
  				 gdMap.clear();
				}
				else
				{
					Message message = new Message();
					message.what = 4;
					message.arg1 = 0;
					Bundle bundle = new Bundle();
					// The single-user anchor is the last latest reply, or 0 before any reply.
					if(myLocData != null) {
						bundle.putLong("starttime",
								myLocData.getStartTime());
					}
					else {
						bundle.putLong("starttime", 0);
					}

					message.setData(bundle);
					message.obj = curUsername;
					netdbThread.sendMessage(message);
				}
				tv_step.setVisibility(View.GONE);
          }
          break;
          // Next mirrors Previous with arg1 1.
          case R.id.getNext: 
          {
        	  Util.showLoadingDialog(getContext());
        	  List<MyLocationData> shownData = childList_groupLocationData; // read before the reset below
				  try {
						for(Marker curMarker: mMapMarkerAll) {
							if(curMarker != null)
								curMarker.remove();
						}
						childList_groupLocationData = new ArrayList<MyLocationData>();
				  }
				  catch (NullPointerException e) {
						e.printStackTrace();
				  }
				  
				  mMapMarkerAll.clear();
				  mMarkerInfos.clear();
				  gdMap.clear();
				  
				if(groupID != 0)
				{
  				 myApp.childList_groupMember_rm 
  						= myApp.groupMemberCollection_rm.get(groupID);
  			        		
  				 int i = 0;
  				 for(GroupMemberInfo info: myApp.childList_groupMember_rm)
  				 {
  					MyLocationData data = new MyLocationData(info.getUsername(),
  							0, 0,
  							"", 0, 0, 0, "", "");     
  					    			
  					childList_groupLocationData.add(data);
  					            			
  					// next location query
  					Message message=new Message();
  					message.what=4;
  					message.arg1=1;
  					Bundle bundle=new Bundle();
  					if(i < shownData.size())
  					{
  						bundle.putLong("starttime",
  				            shownData.get(i).getStartTime());
  			        }
  			        else
  					    bundle.putLong("starttime", 0);
  			        		
  					message.setData(bundle);
		            message.obj = info.getUsername();
		            netdbThread.sendMessage(message);
		            i ++;
  					Log.i(TAG, "get next location from database of "+info.getUsername());
  				 }
  				 try {
  					for(Marker curMarker: mMapMarkerAll) {
  						if(curMarker != null)
  							curMarker.remove();
  					}
   				 }
   				 catch (NullPointerException e) {
   					e.printStackTrace();
   				 }
  				 mMapMarkerAll.clear();
  				 mMarkerInfos.clear();
  				 gdMap.clear();
				}
				else
				{		          
					Message message = new Message();
	        		message.what=4;
	        		message.arg1=1;
	        		Bundle bundle=new Bundle();
	        		if(myLocData != null) {
	        			bundle.putLong("starttime",
					    myLocData.getStartTime());
	        		}
	        		else {
	        			bundle.putLong("starttime", 0);
	        		}
	        		message.setData(bundle);
	        		message.obj = curUsername;
	        		netdbThread.sendMessage(message);      	    
				}
				tv_step.setVisibility(View.GONE);
          }
          break;
          // Day track buttons; the image and text buttons for each day share a case. Each checks
          // the daily quota first, then resets allPoints and sends what 65 with arg1 3, 4 or 5 for
          // the day.
          case R.id.getToday: 
          case R.id.getToday2: 
          {
  			getDBTrackViewCount();
  			// A press is blocked only when the count has reached the limit and isUserExpired is
  			// true. With a limit of 5, a count of 4 becomes 5, is saved and the query runs; the
  			// next press is blocked. A blocked press shows the ad prompt when userLevelSwitchOn is
  			// off and adAllSwitchOn on, the payment prompt when userLevelSwitchOn is on, or
  			// nothing.
  			if(myApp.trackviewcount >= myApp.commonUserTrackViewLimit_today
  					&& myApp.isUserExpired()) {
  	            if(!myApp.userLevelSwitchOn && myApp.adAllSwitchOn) {
  	            		showGuideToTrackAd();
  	            }
  	            else if(myApp.userLevelSwitchOn) {
  	            		showGuideToPayment();
  	            }
  	            
  	            return;
  			}
  			else {
  				myApp.trackviewcount ++;
  				saveTrackViewCount();
  			}
  
  		  	Util.showLoadingDialog(getContext());
            try {
				for(Marker curMarker: mMapMarkerAll) {
					if(curMarker != null)
						curMarker.remove();
				}
				childList_groupLocationData = new ArrayList<MyLocationData>();
		    }
		    catch (NullPointerException e) {
				e.printStackTrace();
		    }
            
            // A new list so the camera bounds for this day cover only the tracks from this query.
            allPoints = new ArrayList<LatLng>();
            mMapMarkerAll.clear();
            mMarkerInfos.clear();
            gdMap.clear();
            
            if(groupID != 0)
          	{
            		myApp.childList_groupMember_rm 
			    	= myApp.groupMemberCollection_rm.get(groupID);
            		for(GroupMemberInfo info: myApp.childList_groupMember_rm)
            		{
            			// today's path query
            			Message message = new Message();
            			// One request per member; each member's track comes back as its own reply
            			// to mHandler.
            			message.what = 65;
            			message.arg1 = 3;
            			message.obj = info.getUsername();
            			netdbThread.sendMessage(message);
            			
            			Log.i(TAG, "get today PATH location from database of "+info.getUsername());
            		}
          	}
            else 
            {
            	Message message1 = new Message();
            	message1.what = 65;
            	message1.arg1 = 3;
            	message1.obj = curUsername;
                Log.i(TAG, "getToday PATH for : "+message1.obj);
		          netdbThread.sendMessage(message1);
			      }
			  	tv_step.setVisibility(View.GONE);
				// The step count for the same day is fetched alongside the track.
				getServerDayStep(groupID, curUsername, StepUtil.getTodayDate());
          }
          break;
		  // Same flow as today, with arg1 4 and yesterday's date.
		  case R.id.getYesterday: 
          case R.id.getYesterday2: 
		  {
			getDBTrackViewCount();
			if(myApp.trackviewcount >= myApp.commonUserTrackViewLimit_today
  					&& myApp.isUserExpired()) {
		        if(!myApp.userLevelSwitchOn && myApp.adAllSwitchOn) {
		            	showGuideToTrackAd();
		        }
		        else if(myApp.userLevelSwitchOn) {
		            showGuideToPayment();
		        }
		            
		        return;
			}
			else {
				myApp.trackviewcount ++;
				saveTrackViewCount();
			}
			  
			Util.showLoadingDialog(getContext());
            try {
				for(Marker curMarker: mMapMarkerAll) {
					if(curMarker != null)
					curMarker.remove();
				}
				childList_groupLocationData = new ArrayList<MyLocationData>();
		    }
		    catch (NullPointerException e) {
				e.printStackTrace();
		    }
            
            allPoints = new ArrayList<LatLng>();
			mMapMarkerAll.clear();
			mMarkerInfos.clear();
			gdMap.clear();
			
			if(groupID != 0)
          	{
            		myApp.childList_groupMember_rm = myApp.groupMemberCollection_rm.get(groupID);
            		for(GroupMemberInfo info: myApp.childList_groupMember_rm)
            		{
            			// yesterday's path query
            			Message message = new Message();
            			message.what = 65;
            			message.arg1 = 4;
            			message.obj = info.getUsername();
            			netdbThread.sendMessage(message);
            			
            			Log.i(TAG, "get getYesterday location from database of "+info.getUsername());
            		}
          	}
            else 
            {
            	Message message = new Message();
            	message.what = 65;
            	message.arg1 = 4;
            	message.obj = curUsername;
        		Log.i(TAG, "getYesterday for : "+message.obj);
    		  	netdbThread.sendMessage(message);
			}
			tv_step.setVisibility(View.GONE);
			getServerDayStep(groupID, curUsername, StepUtil.getYesterdayDate());
		 }
		  break;
		  // Same flow again, with arg1 5 and the date from getBYesterdayDate.
		  case R.id.getBYesterday: 
          case R.id.getBYesterday2: 
		  {
			getDBTrackViewCount();
			if(myApp.trackviewcount >= myApp.commonUserTrackViewLimit_today
  					&& myApp.isUserExpired()) {
		        if(!myApp.userLevelSwitchOn && myApp.adAllSwitchOn) {
		            	showGuideToTrackAd();
		        }
		        else if(myApp.userLevelSwitchOn) {
		            showGuideToPayment();
		        }
		            
		        return;
			}
			else {
				myApp.trackviewcount ++;
				saveTrackViewCount();
			}
			  
			Util.showLoadingDialog(getContext());
			try {
				for(Marker curMarker: mMapMarkerAll) {
					if(curMarker != null)
						curMarker.remove();
				}
				childList_groupLocationData = new ArrayList<MyLocationData>();
			}
			  catch (NullPointerException e) {
					e.printStackTrace();
			  }
            
            allPoints = new ArrayList<LatLng>();
            mMapMarkerAll.clear();
            mMarkerInfos.clear();
            gdMap.clear();
            
            if(groupID != 0) 
          	{
          		myApp.childList_groupMember_rm = myApp.groupMemberCollection_rm.get(groupID);
  				for(GroupMemberInfo info: myApp.childList_groupMember_rm)
          		{
          			// day-before-yesterday path query
          			Message message = new Message();
          			message.what = 65;
          			message.arg1 = 5;
					message.obj = info.getUsername();
          			netdbThread.sendMessage(message);
          			
          			Log.i(TAG, "get getBYesterday location from database of "+info.getUsername());
          		}
          	}
          	else
          	{
	            Message message1 = new Message();
          		message1.what = 65;
          		message1.arg1 = 5;
          		message1.obj = curUsername;
				Log.i(TAG, "getBYesterday for : "+message1.obj);
          		netdbThread.sendMessage(message1);
          	}
			tv_step.setVisibility(View.GONE);
			getServerDayStep(groupID, curUsername, StepUtil.getBYesterdayDate());
		 }
		  break;
          case R.id.quickguide:
          {
				// Opens the login screen with the startup extra set to false.
				Intent startLoginIntent = new Intent(getContext(), StartLoginActivity.class);
          		startLoginIntent.putExtra("startup", "false");
          		startActivity(startLoginIntent);
          }
          break;  
		  case R.id.wxShare: 
          {
			  // Shows the share dialog; the three WX targets call sendToWeiXin with the session,
			  // timeline or favorite scene.
			  Util.showSharedDialog(getActivity(), "http://www.maker.example/officialweb/index.html", new Util.SharedListener() {

				  @Override
				  public void sharedToWXFriend(String url) {
					  sendToWeiXin("微信分享", url, "我是微信分享", SendMessageToWX.Req.WXSceneSession);
				  }

				  @Override
				  public void sharedToWXFriendCircle(String url) {
					  sendToWeiXin("微信分享", url, "我是微信分享", SendMessageToWX.Req.WXSceneTimeline);
				  }

				  @Override
				  public void sharedToWXCollect(String url) {
					  sendToWeiXin("微信分享", url, "我是微信分享", SendMessageToWX.Req.WXSceneFavorite);
				  }

				  @Override
				  public void sharedToQQFriend(String url) {

				  }

				  @Override
				  public void sharedToQQZone(String url) {

				  }

				  @Override
				  public void sharedToSina(String url) {
				  }
			  });
        	  
          }
          break;
		  // Passes the group, the shown user and the last step reply to StepNumberActivity; the
		  // step fields keep their defaults if no reply has arrived.
		  case R.id.step: {
				Intent startStepIntent = new Intent(getContext(), StepNumberActivity.class);
				startStepIntent.putExtra("groupID", groupID); 
				startStepIntent.putExtra("curUsername", curUsername);
				startStepIntent.putExtra("cur_step_username", step_username);
				startStepIntent.putExtra("cur_step_thedate", step_thedate);
				startStepIntent.putExtra("cur_step_step", step_step);
				startStepIntent.putExtra("cur_step_timestamp", step_timestamp);
				getContext().startActivity(startStepIntent);
          }	  
          break;

		  // These two cases use the Intent built at the top of onClick.
		  case R.id.stopBGService:
		  //手动停止服务  
			curActivity.stopService(startService);
			break;
		  case R.id.startBGService:
      	  {
			curActivity.startService(startService);
      	  }
      	  break;
	   	  default:    
	   	  break;
          }
      }
  };
	
	/**
	 * Rebuilds the warning note from the current state: no network, unregistered user, no groups,
	 * GPS off. Each check appends a line, the note hides when none applies, and the sign-up button
	 * is re-evaluated the same way. It then cancels the timer, so the check runs once per
	 * scheduling.
	 */
	final Handler updateNoteHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {

			note.setText("");
			
			try {
				if(NetDBHandlerThread.isNetworkAvailable()!=true) {
					note.setText(note.getText() + ">>>"+"网络不通，无法分享实时位置。\n");
				}

				if(myApp.getUsername() == null || myApp.getUsername().equals("") 
						|| myApp.getUsername().equals("anonymous")) {
					note.setText(note.getText() + ">>>"+"尚未注册，注册后您将可以与家人实时分享位置。\n");
				}
				else {
					// The group count is checked only for registered users; unregistered ones get
					// the sign-up line instead.
					if(myApp.getGroups() == 0)
						note.setText(note.getText() + ">>>"+"未加入任何群组，加入或者新建一个家庭群。\n");
				}
				
				// getActivity returns null once the fragment is detached, and then the GPS check
				// is skipped.
				Activity parentActivity = getActivity();
				if(parentActivity != null) {
					LocationManager statuslm = (LocationManager) parentActivity.
					getSystemService(Context.LOCATION_SERVICE);
					if (!statuslm
						.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
						note.setText(note.getText() + ">>>"+"GPS未打开，家人将无法知道您的位置。\n");
					}
				}
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}

			
			if(note.getText().equals(""))
				note.setVisibility(View.GONE);
			else
				note.setVisibility(View.VISIBLE);
			
			
			if(myApp.getUsername()!= null && !myApp.getUsername().equals("")
	        		&& !myApp.getUsername().equals("anonymous"))
	        {
				quickguide.setVisibility(View.GONE);
				quickguideType = 0;
	        }
			else
			{
				quickguide.setText(R.string.quicksignup);
				quickguide.setVisibility(View.VISIBLE);
				quickguideType = 1;
			}

			// Cancelling ends the periodic schedule after this first pass; onCreateView replaces
			// the Timer when it schedules again.
			updateNoteTimer.cancel();
		}
	};
    
    /**
     * Creates the WX API object and registers the app id with it. sendToWeiXin uses wxapi, so this
     * runs in onCreateView before any share can be chosen.
     */
    private void initWx() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        wxapi = WXAPIFactory.createWXAPI(getContext(), "YOUR_WX_APP_ID", true);
        // 将应用的appId注册到微信
        wxapi.registerApp("YOUR_WX_APP_ID");
    }
/**
     * 分享图片到微信
     */
    public void sendToWeiXin(final String title, final String url, final String description, final int shareType) {
        // Sends a shared image to WX. The download runs on a new thread because network access on
        // the main thread throws NetworkOnMainThreadException. A null download is logged and
        // nothing is sent.
        Log.i(TAG, "sendToWeiXin...");

    	new Thread(new Runnable() {
        	public void run() {
				byte[] body = Util.getHtmlByteArray("http://assets.example/weixinshare.png"); //下载网络图片
                if (body != null) {
                    // The full bitmap is sent as the image, and Util.bmpToByteArray builds the
                    // thumbnail from the same bitmap.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);

                    //初始化 WXImageObject 和 WXMediaMessage 对象
                    WXImageObject imgObj = new WXImageObject(bitmap);
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = imgObj;

                    //设置缩略图
                    msg.thumbData = Util.bmpToByteArray(bitmap, true);
                    //构造一个Req
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // A fixed transaction string, so every share request carries the same one.
                    req.transaction = "supplier"; //transaction字段用于唯一标识一个请求

                    req.message = msg;
                    // 调用api接口发送数据到微信
                    req.scene = shareType; //0代表聊天界面，1代表朋友圈，2代表收藏
                    wxapi.sendReq(req); //向微信发送请求
                    myApp.WX_action_code = 1;
                    Log.i(TAG, "shareWeixin...");
                }
                else {
                	Log.i(TAG, "shareWeixin...data is null");
                }
	        }
	    }).start();
    }

	@Override
	  public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    Log.e(TAG, "onAttach is called. // 这个方法你可以获取到父Activity的引用。");
	  }
	  
	  @Override
	  public void onPause() {
		// The map view is paused before the fragment and resumed before it, keeping it in step
		// with the host's lifecycle.
		mMapView.onPause();
	    super.onPause();
	  }
	  
	  @Override
	public void onResume() {
		mMapView.onResume();
		super.onResume();
	  }
	  
	  @Override
	  public void onDestroy() {
		  // Skips the map when onDestroyView has already destroyed it and set the field to null;
		  // the express ad is released as well.
		  if(mMapView!=null) {
		    	mMapView.onDestroy();
		  }
          if (mTTNativeExpressAd != null) {
              mTTNativeExpressAd.destroy();
          }
	    super.onDestroy();
	  }
	  
	  @Override
	  public void onDestroyView() {
	    super.onDestroyView();
	    mMapView.onDestroy();
	    mMapView = null; // destroyed once: onDestroy skips it
	  }
	  
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Resets the quota to zero for today and writes the record, keeping the current daily limit.
	 */
	public void setDBDefaultTrackViewCount()
    {
        myApp.trackviewcount = 0;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = df.format(new Date());
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("date", dateStr);
            jsonobj.put("trackviewcount", myApp.trackviewcount);
            jsonobj.put("trackviewlimit", myApp.commonUserTrackViewLimit_today);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String value = jsonobj.toString();
        syscfgDAO.setConfigValue("trackviewcount", value);
    }    

    /**
     * Loads today's quota record into myApp. The stored value is JSON with date, trackviewcount
     * and trackviewlimit. A record for another date, a missing date, unreadable JSON or no record
     * resets the count to 0 and saves a new record.
     */
    public  void getDBTrackViewCount() {
        String value = syscfgDAO.getConfigValue("trackviewcount");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = df.format(new Date());
        boolean needReset = true; //reset unless today's record is read

        if (value != null && !value.equals("")) {
            try {
                JSONObject jsonobj = new JSONObject(value);
                if(jsonobj.has("date")) {
                    String curdate = jsonobj.getString("date");
                    // The date is formatted as yyyy-MM-dd in the default time zone, so the count
                    // restarts at local midnight: a record stamped the previous day fails this
                    // comparison.
                    if(curdate.equals(dateStr)) {
                        myApp.trackviewcount = jsonobj.getInt("trackviewcount");
                        myApp.commonUserTrackViewLimit_today = jsonobj.getInt("trackviewlimit");
                        needReset = false;
                        Log.i(TAG, "getDBTrackViewCount trackviewcount is "+myApp.trackviewcount+
                                ", today trackviewlimit is "+myApp.commonUserTrackViewLimit_today);
                    }
                }
            } catch (JSONException e) {
            }
        }

        if(needReset) {
            setDBDefaultTrackViewCount();
            Log.i(TAG, "getDBTrackViewCount value " + value);
        }
    }

    /**
     * Writes the current count and limit under today's date; the day buttons call it right after
     * each counted view.
     */
    public void saveTrackViewCount() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = df.format(new Date());
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("date", dateStr);
            jsonobj.put("trackviewcount", myApp.trackviewcount);
            jsonobj.put("trackviewlimit", myApp.commonUserTrackViewLimit_today);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String value = jsonobj.toString();
        syscfgDAO.setConfigValue("trackviewcount", value);
    }
	/**
	 * 显示弹出窗
	 */
	private void showGuideToTrackAd() {
		// Quota prompt offering a rewarded ad: the message shows the base daily limit and the
		// reward amounts, and the positive button asks the activity to play the track ad.
		Log.i(TAG, "trackviewcount is "+myApp.trackviewcount+
                ", commonUserTrackViewLimit_today is "+myApp.commonUserTrackViewLimit_today);
	    CustomDialog.Builder customBuilder =
		                         new CustomDialog.Builder(getActivity());
	    customBuilder.setMessage("轨迹查看次数超过每日限制（每日"+myApp.commonUserTrackViewLimit+"次），观看约20秒广告，可多看"+
	    		myApp.adTrackRewardAmount+"次轨迹。观看并点击，可多看"+myApp.adTrackClickRewardAmount+"次轨迹！！！");
	    customBuilder.setTitle("提醒");
	    customBuilder.setPositiveButton("观看广告",
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog,
	                                            int which) {
	                        	curActivity.showTrackAD();
	                            dialog.dismiss();
	                        }
	                    });
	    customBuilder.setNegativeButton("取消",
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog,
	                                            int which) {
	                            dialog.dismiss();
	                        }
	                    });

	    customBuilder.create().show();
	}

	/**
	 * Quota prompt offering membership. Confirming opens MyPaymentActivity without dismissing the
	 * dialog, while cancelling dismisses it and falls back to the ad prompt when ads are on.
	 */
	private void showGuideToPayment() {
		Log.i(TAG, "trackviewcount is "+myApp.trackviewcount+
				", commonUserTrackViewLimit is "+myApp.commonUserTrackViewLimit);
	    CustomDialog.Builder customBuilder =
		                         new CustomDialog.Builder(
		                        		 getActivity());
	    customBuilder.setMessage("轨迹查看次数超过每日限制（每日"+
	    		myApp.commonUserTrackViewLimit+"次），加入VIP会员无限制，无广告！");
	    customBuilder.setTitle("提醒");
	    customBuilder.setPositiveButton("查看会员",
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog,
	                                            int which) {
	                            Intent startpayment_intent = new Intent(getContext(), 
				        		MyPaymentActivity.class);
			        			startActivity(startpayment_intent);
	                        }
	                    });
	    customBuilder.setNegativeButton("取消",
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            if(myApp.adAllSwitchOn)
	                            	showGuideToTrackAd();
	                            dialog.dismiss();
	                        }
	                    });

	    customBuilder.create().show();
	}
	
	/**
	 * Fetches the most recent step count on a new thread by POSTing the signed-in user, the group
	 * id and the shown user as a form. Only a 200 reply with result OK changes state: it stores
	 * the step fields and posts a UI-thread update of tv_step. Network and parse errors are
	 * printed and leave the label as it was.
	 */
	void getServerLatestStep(final int groupID, final String curUsername) {
    	final String groupStr =  Integer.toString(groupID);
    	new Thread(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = null;
                String url = "http://"+myApp.getDCWebaddr()+"/ajax/getlasteststep/";
				Log.e(TAG, "getServerLatestStep: "+url+", curUsername: "+curUsername);
                HttpPost httpRequest = new HttpPost(url);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username", myApp.getUsername()));
                params.add(new BasicNameValuePair("groupID", groupStr));
                params.add(new BasicNameValuePair("curUsername", curUsername));

                try {
                	httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					HttpClient httpclient = getHttpclient();
                    //执行请求
                    response = httpclient.execute(httpRequest);
                } catch (ClientProtocolException e) {
                	response = null;
                    e.printStackTrace();
                } catch (IOException e) {
                	response = null;
					e.printStackTrace();
                }

                String strResult = null;
                // A failed request leaves response null, and non-200 statuses are ignored the same
                // way.
                if (response != null && response.getStatusLine().getStatusCode() == 200) {
                    //读返回数据
                    try {
						strResult = EntityUtils.toString(response.getEntity());

						if (!TextUtils.isEmpty(strResult)) {
							try {
								JSONObject json= new JSONObject(strResult);
								String ret = json.getString("result");
								if(ret.equals("OK")) {
									// Written on this worker thread; the runnable below reads them
									// on the UI thread.
									step_username = json.getString("username");
									step_thedate = json.getString("thedate");
									step_step = json.getInt("step");
									step_timestamp = json.getInt("timestamp");
									curActivity.runOnUiThread(new Runnable() {   
										@Override  
										public void run() {   
											//更新UI
											tv_step.setVisibility(View.VISIBLE);

											// The timestamp is in seconds. Multiplying by 1000L
											// makes the product a long, because an int product
											// overflows once the value passes 2,147,483 seconds.
											String daydescribe = Util.getDayDescribe
													(step_timestamp*1000L);
											// The day description is prefixed only when Util
											// returns one.
											if(daydescribe != null)
												tv_step.setText(daydescribe+"步数："+
														Integer.toString(step_step));
											else
												tv_step.setText("步数："+
													Integer.toString(step_step));
										}
									});
								}
							} catch (ParseException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}	
                    } catch (IOException e) {
						e.printStackTrace();
					}
                    Log.i(TAG, "getServerLatestStep: strResult "+strResult);
                }
            }
        }).start();
    }
	
	/**
	 * Same request flow as getServerLatestStep against the day endpoint, with the day string
	 * added. A reply overwrites the same step fields, so the label shows whichever step reply
	 * arrived last.
	 */
	void getServerDayStep(final int groupID, final String curUsername, final String day) {
    	final String groupStr =  Integer.toString(groupID);
    	new Thread(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = null;
                String url = "http://"+myApp.getDCWebaddr()+"/ajax/getdaystep/";
				Log.e(TAG, "getServerDayStep: "+url+", curUsername: "+curUsername+", day "+day);
                HttpPost httpRequest = new HttpPost(url);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username", myApp.getUsername()));
                params.add(new BasicNameValuePair("groupID", groupStr));
                params.add(new BasicNameValuePair("curUsername", curUsername));
                params.add(new BasicNameValuePair("day", day));

                try {
                	httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					HttpClient httpclient = getHttpclient();
                    //执行请求
                    response = httpclient.execute(httpRequest);
                } catch (ClientProtocolException e) {
                	response = null;
                    e.printStackTrace();
                } catch (IOException e) {
                	response = null;
                    e.printStackTrace();
                }

                String strResult = null;
                if (response != null && response.getStatusLine().getStatusCode() == 200) {
                    //读返回数据
                    try {
						strResult = EntityUtils.toString(response.getEntity());

						if (!TextUtils.isEmpty(strResult)) {
							try {
								JSONObject json= new JSONObject(strResult);
								String ret = json.getString("result");
								if(ret.equals("OK")) {
									step_username = json.getString("username");
									step_thedate = json.getString("thedate");
									step_step = json.getInt("step");
									step_timestamp = json.getInt("timestamp");
									curActivity.runOnUiThread(new Runnable() {   
										@Override  
										public void run() {   
											//更新UI
											tv_step.setVisibility(View.VISIBLE);

											String daydescribe = Util.getDayDescribe
												(step_timestamp*1000L);
											if(daydescribe != null)
												tv_step.setText(daydescribe+"步数："+
														Integer.toString(step_step));
											else
												tv_step.setText("步数："+
													Integer.toString(step_step));
										}
									});
								}
							} catch(ParseException e){
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}	
                    } catch (IOException e) {
						e.printStackTrace();
					}
                    Log.i(TAG, "getServerDayStep: strResult "+strResult);
                }
            }
        }).start();
    }
	
	/**
	 * Builds a new client for each request with the class timeouts, and copies the application's
	 * stored cookies into its cookie store so the requests carry the cookies the app holds.
	 */
	public DefaultHttpClient getHttpclient() {
		DefaultHttpClient httpclient = null;
		
		BasicHttpParams httpParameters = new BasicHttpParams();
		
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		httpclient = new DefaultHttpClient(httpParameters);

	    List<Cookie> cookies =
	    		myApp.getCookies();
	    if (cookies != null) {
			int count = cookies.size();
			for(int i=0; i < count; i++)           
				httpclient.getCookieStore().addCookie(cookies.get(i));
	    }
	    
	    return httpclient;
	}
}
