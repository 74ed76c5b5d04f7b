/*
 * Hosts the main map screen. On creation it picks a map fragment from the "mapselect" preference,
 * builds a sliding menu with content on both sides, registers mHandler with the shared
 * NetDBHandlerThread, and asks for runtime permissions. It then shows at most one of several
 * prompts chosen by a single random draw. Requests to the network and database thread go out as
 * Message codes, and the replies come back through mHandler, which updates the right menu, the bar
 * title and the map fragment. Ad popups and reward videos are chosen from switches, platform
 * strings and chances held on the LocApplication object. The activity also binds to BGService in
 * onStart and unbinds in onStop, so the service's timer mode follows whether the screen is
 * visible.
 */
package com.obtavo.zainaerne.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.StepUtil.StepUtil;
import com.obtavo.zainaerne.dao.SysConfigDAO;
import com.obtavo.zainaerne.fragments.BDMapShowFragment;
import com.obtavo.zainaerne.fragments.GDMapShowFragment;
import com.obtavo.zainaerne.fragments.RightMenuFragment;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.interstitial2.UnifiedInterstitialMediaListener;
import com.qq.e.comm.constants.AdPatternType;
import com.qq.e.comm.util.AdError;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the interstitial and media listener interfaces itself, so every callback for
 * tencentIad2 arrives at the on* methods near the end of this class; the instance is passed as the
 * listener in getIAD.
 */
public class MapShowActivity extends BaseActivity implements
				UnifiedInterstitialADListener,
				UnifiedInterstitialMediaListener,
				PreferenceListFragment.OnPreferenceAttachedListener {

	protected static final String TAG = "MapShowActivity";
	   
    /**
     * The application object, set at the start of onCreate; ad switches, platform strings,
     * counters and the user state are all read from and written to it, so most methods need
     * onCreate to have run first.
     */
    LocApplication myApp;
    SysConfigDAO syscfgDAO;
    /**
     * Taken from the application in onCreate. Every request to the network and database thread
     * goes through its sendMessage, and callers here assume it is non-null by then.
     */
    private NetDBHandlerThread netdbThread = null;
    
    /**
     * Filled in by mConnection when the bind completes. onServiceDisconnected and onStop do not
     * reset it, so it keeps the last bound instance.
     */
    BGService mService;
    /**
     * True only between onServiceConnected and an unbind or disconnect; onStop checks it so
     * unbindService is called only for a live binding.
     */
    boolean mBound = false;
    
    /**
     * The fragment in content_frame. onSaveInstanceState stores it under "mContent" so onCreate
     * can restore it, and mHandler checks its runtime type to decide between switching screens and
     * retargeting the map.
     */
    private Fragment mContent;
	/**
	 * Set and read only through the public setter and getter below; this class does nothing else
	 * with either handler.
	 */
	private Fragment mBDMapHandler = null;
	private Fragment mGMapHandler = null;
    private RightMenuFragment rightMenu;
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    
    /**
     * Both timestamps are whole seconds since the epoch. appCloseTime starts at 0, so on the first
     * onStart the "more than 10 seconds since close" test always passes.
     */
    private long appOpenTime = 0;
    private long appCloseTime = 0;
    
    boolean displayAd = false;
    /**
     * Reset by showTrackAD and set when the reward video's bar is clicked. onAdClose reads it to
     * pick the click reward or the plain reward.
     */
    boolean chuanshanjiaRewardVideoAdClicked = false;
    
	/**
	 * A separate native loader for each ad kind, created just before that kind is loaded.
	 */
	private TTAdNative mTTAdNative_fullvideo;
	private TTAdNative mTTAdNative_chapin;
	private TTAdNative mTTAdNative_reward;
	/**
	 * Holds a loaded reward video until it is shown; it is nulled right after each show so one
	 * loaded ad plays at most once.
	 */
	private TTRewardVideoAd mttRewardVideoAd;
	private boolean rewardVideoAdRequested = false;	// showTrackAD asked for the ad while it was loading

	private TTFullScreenVideoAd mttFullVideoAd;
	private TTNativeExpressAd mTTAd;
 	private boolean mIsExpress = false; //是否请求模板广告
	
	/**
	 * The default shared preferences. They supply the map choice, the detection settings for
	 * BGService and the last info-show date read in mHandler.
	 */
	SharedPreferences shp;

	/**
	 * Requested through checkPermissions on API 23 to 28.
	 */
	protected String[] needPermissions = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE
	};

	/**
	 * The API 29 and later set, which adds background location and activity recognition and drops
	 * storage and phone state.
	 */
	protected String[] needPermissions_android10 = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_BACKGROUND_LOCATION,
			Manifest.permission.ACTIVITY_RECOGNITION
	};

    /**
     * When the bind completes it stores the service and then pushes the preference values through
     * setConfigParemeters. That call dereferences mService, so it has to come after the
     * assignment.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
                // We've bound to BGService, cast the IBinder and get the BGService instance
                BGService.LocalBinder binder = (BGService.LocalBinder) service;
                mService = binder.getService();
                mBound = true;
                setConfigParemeters();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
            }
        };
        
    public MapShowActivity() {
        super(R.string.left_and_right);
    }   
    
    /**
     * bindService is asynchronous, so mService here is the instance from an earlier connection, if
     * any. On the very first start it is null and the foreground timer is not set from this
     * method.
     */
    @Override
    protected void onStart() {
        Log.i(TAG, "MapShowActivity onStart");
    	super.onStart();

        // Bind to BGService
        Intent intent = new Intent(this, BGService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        if(mService!=null) {
        	mService.setForegroundTimer();
        }	
        // open timestamp
        appOpenTime = System.currentTimeMillis()/1000;
		
		// check display ad
        new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
               		Log.i(TAG, "MapShowActivity onStart, now: "+System.currentTimeMillis()/1000+", pre close: "+ appCloseTime);
            		if((System.currentTimeMillis()/1000 - appCloseTime) > 10) {
              			if(myApp.adAllSwitchOn) {
               				if(myApp.isUserExpired()) {
			        			displayAd = true;
	      						double rnd = Math.random();
	       						// The float cast keeps the division from being integer division:
	       						// chaping_showchance 30 gives 0.3, so a draw of 0.25 shows the ad
	       						// and 0.35 does not. A value of 100 or more always shows it, and 0
	       						// never does.
	       						double showchance = (float)myApp.chaping_showchance/100;
        						Log.i(TAG, "rnd is "+rnd+", myApp.chaping_showchance is "+myApp.chaping_showchance+", showchance is "+showchance);
        						if(myApp.adChapingPlat.equals("tencent")) {
	        						if (rnd < showchance) {
	           							showTencentGDTChaPing2AsPopup();
        							}
        						}
        						else if(myApp.adChapingPlat.equals("baidu")) {
	        						
        						}
        						else if(myApp.adChapingPlat.equals("chuanshanjia")) {
	        						if (rnd < showchance) {
	        							// For the "chuanshanjia" platform the configured type
	        							// picks the express interstitial ("chaping") or the
	        							// full-screen video ("fullvideo"); any other type shows
	        							// nothing.
	        							if(myApp.chuanshanjiaADChapingADType.equals("chaping")) {
	        								showChuanshanjiaChaPing();
	        							}
	        							else if(myApp.chuanshanjiaADChapingADType.equals("fullvideo")) {
	        								showChuanshanjiaFullVideo();
	        							}
	        						}
        						}
               				}
        				}
            		}
               }
        }, 2000);             
		
		//check step
		StepUtil.getTodayStep(this);
		StepUtil.isSupportStep(this);
      }

      /**
       * Unbinds only when mBound is set, switches the service to its background timer, then
       * reports this visit's open and close seconds to the net/db thread as message 62.
       */
      @Override
      protected void onStop() {
        super.onStop();

        // Unbind from the service
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        if(mService!=null) {
        	mService.setBackgroundTimer();
        }
		
		// get close timestamp
        appCloseTime = System.currentTimeMillis()/1000;
        
        // send open/close timestamp
        Message msg = new Message();
        msg.what = 62;
        
        Bundle data = new Bundle();
                    
		data.putLong("open", appOpenTime);
		data.putLong("close", appCloseTime);
		msg.setData(data);

		netdbThread.sendMessage(msg);		
                   
        Log.i(TAG, "MapShowActivity onStop");
      }    
      
	  @Override
	  protected void onDestroy() {
	  	super.onDestroy();
	    Log.i(TAG, "MapShowActivity onDestroy");
	  }      

	  @Override
	  protected void onPause() {
	  	super.onPause();
	    Log.i(TAG, "MapShowActivity onPause");
	  }          
        
	/**
	 * The order matters. The application and netdbThread must be set before mHandler is registered
	 * and before isAutoLogin sends to the thread, and mContent must exist before the content
	 * transaction. The prompts and the reward-ad preload at the end read fields on myApp.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "MapShowActivity onCreate...");
        myApp = (LocApplication)getApplication();
        
        // Finishes the welcome activity the application still holds, so Back from here does not
        // return to it.
        if(myApp.getWelcomeActivity() != null) {
        	myApp.getWelcomeActivity().finish();
        }
        
		netdbThread = myApp.getNetdbThread();
	  
		shp = PreferenceManager.getDefaultSharedPreferences(this);		
		// Defaults to "gaode" when no map has been chosen yet.
		String mapselect = shp.getString("mapselect", "gaode");
		Log.i(TAG, "onCreate, get map selection is "+mapselect);
		if(netdbThread != null) {
			// From here on, replies from the net/db thread (login, app check, auto-login, errors)
			// are delivered to mHandler on this activity.
			netdbThread.setMapShowHandler(mHandler);
		}

 		//初始化穿山甲广告
        final TTAdManager ttAdManager = TTAdManagerHolder.get();
        //申请部分权限，如read_phone_state，防止获取不了imei时下载类广告没有填充
		TTAdManagerHolder.get().requestPermissionIfNecessary(this);

		syscfgDAO = new SysConfigDAO(getApplicationContext());
		// The DAO returned by open is the one saveTrackViewCount writes to later.
		syscfgDAO = syscfgDAO.open();
		
 	    // On recreation the fragment manager restores the saved content fragment, and a new map
 	    // fragment is built only if nothing was restored.
 	    if(savedInstanceState != null) {
	        mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
	    if (mContent == null) {
	    	LocApplication appState = ((LocApplication)getApplication());
				// "baidu" gives the BD map and "gaode" gives the GD map. Each branch also records
				// the selection and content type on the application, which mHandler later uses to
				// pick a fragment class.
				if(mapselect.equals("baidu")) {
	    			appState.setCurMapSel("baidu");
	    			mContent = new BDMapShowFragment(appState.getCurFUsername(), appState.getCurUserDisplayName(), 0);
	    			appState.setCurrentContentType("baidu_map");
		    	}
				else if(mapselect.equals("gaode")) {
	    			appState.setCurMapSel("gaode");
	    			mContent = new GDMapShowFragment(appState.getCurFUsername(), appState.getCurUserDisplayName(), 0);
	    			appState.setCurrentContentType("gaode_map");
		    	}
				else {	// any other choice (e.g. google, which has no map here): the Gaode map
					appState.setCurMapSel("gaode");
					mContent = new GDMapShowFragment(appState.getCurFUsername(), appState.getCurUserDisplayName(), 0);
	    			appState.setCurrentContentType("gaode_map");
				}
			
	        if(appState.adAllSwitchOn) {
		        if(appState.adChapingPlat.equals("tencent")) {
		        }
		        else if(appState.adChapingPlat.equals("baidu")) {
		        }
			}
	    }

	    // Menus on both sides. With TOUCHMODE_MARGIN they open only from a drag at the screen
	    // edge, leaving drags elsewhere to the content view.
	    getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
	    getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

		// set the Above View
		setContentView(R.layout.content_frame);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content_frame, mContent)
				.commit();

	    // set the Behind View
	    getSlidingMenu().setMenu(R.layout.menu_frame);
	    getSupportFragmentManager()
				.beginTransaction()
	    		.commit();

	    // customize the SlidingMenu
	    getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
	    getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);

	    rightMenu = new RightMenuFragment();
	    getSupportFragmentManager()
	    .beginTransaction()
	    .replace(R.id.menu_frame_two, rightMenu)
	    .commit();

		/* HUAWEI HMS 注册 */
		if(Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
			Log.i(TAG, "get token: begin");
			getToken();
		}
	    
		// Sends message 5 to the net/db thread.
		isAutoLogin();
		
		Log.i(TAG, "Build.VERSION.SDK_INT is "+Build.VERSION.SDK_INT+", getApplicationInfo().targetSdkVersion is "+getApplicationInfo().targetSdkVersion);
		
		// Set only on API levels below 23, where checkLocationPermission returns true if location
		// services are off or fine location is not granted. When it is true, all three random
		// prompts below are skipped.
		boolean noLoc = false;
		// API 29 and up asks for the background location and activity set; API 23 to 28 asks for
		// the storage, phone and location set; older levels only check location and show dialogs.
		if(Build.VERSION.SDK_INT>=29) {
			checkPermissions(needPermissions_android10);
		}
		else if(Build.VERSION.SDK_INT<23) {
			//当sdk版本小于23时，弹窗提示开启相应权限
			noLoc = checkLocationPermission();
		}else{
			checkPermissions(needPermissions);
		}
		
		// Expired "VIP" and "SVIP" users get a renewal notice at once.
		if("VIPExpired".equals(myApp.getUserType()) || "SVIPExpired".equals(myApp.getUserType())) {
			displayPaymentNotice("VIP已过期，请续费");
		}
		else if("VIP".equals(myApp.getUserType()) || "SVIP".equals(myApp.getUserType())) {
			// timediff is seconds left. Example: 277200 s gives days = 3 and h = 77 − 72 = 5, so
			// the notice reads 3 days 5 hours. The notice appears only when fewer than 10 days
			// remain. Under one hour both parts are 0 and the time string is empty.
			Long timediff = myApp.getExpireTime() - System.currentTimeMillis() / 1000;
			if(timediff > 0) {
				// timediff/3600/24 is long division and already truncates, so Math.floor does not
				// change it.
				int days = (int) Math.floor(timediff/3600/24);
				String expiretime_str = "";
				if(days < 10) {
					int h = (int) Math.floor(timediff/3600) - days*24;
					if(days > 0) {
						expiretime_str = days + "天";
					}
					if(h > 0) {
						expiretime_str += h + "小时";
					}
					displayPaymentNotice("VIP账户将于"+expiretime_str+"过期");
				}
			}
		}
		
		if(!noLoc) {
			Log.i(TAG, "getDisplayHoutaiCount "+myApp.getDisplayHoutaiCount());
			// One draw decides all three prompts, and at most one is shown. Below 0.2 with a count
			// of 3 or less, the background-run guide shows, so it can appear at most 4 times.
			// Otherwise, below 0.2 with a newer version and fewer than 5 showings, the update
			// prompt shows. Otherwise, below 0.05 with fewer than 5 showings, the rating prompt
			// shows. Each showing raises its count on the application and persists it through the
			// net/db thread.
			double rnd = Math.random();
			boolean displayed = false;
			if (rnd < 0.2 && myApp.getDisplayHoutaiCount()<=3) {
				askDisplayHoutai();
				myApp.setDisplayHoutaiCount(myApp.getDisplayHoutaiCount()+1);
				setDBDisplayHoutaiCount();
				displayed = true;
			}
			
			if(!displayed) {
				if(rnd < 0.2 && myApp.getlatestversion() > Util.getVersionCode(getBaseContext())&& myApp.getdisplayVerUpdateCount()<5) {
					askVerUpdate();
					myApp.setdisplayVerUpdateCount(myApp.getdisplayVerUpdateCount()+1);
					setDBDisplayVerUpdateCount();
					displayed = true;
				}
				
				if(rnd < 0.05 && !displayed && myApp.getdisplayCommentCount()<5) {
					askAPPComment();
					myApp.setdisplayCommentCount(myApp.getdisplayCommentCount()+1);
					setDBDisplayAPPCommentCount();
				}
			}
		}
		
        // 穿山甲激励视频广告
    	if(myApp.isUserExpired()) {
        	if(myApp.adAllSwitchOn) {
		        if(myApp.adTrackPlat.equals("baidu")) {
	        	
		        }
		        else if(myApp.adTrackPlat.equals("chuanshanjia")) {
        	  		if(myApp.chuanshanjiaADTrackADType.equals("jilivideo")) {
		        		mTTAdNative_reward = ttAdManager.createAdNative(getApplicationContext());
        				loadChuanshanjiaRewardVideoAd(myApp.chuanshanjiaADTrackPosID, TTAdConstant.VERTICAL);
		        	}
        		}
        	}
        }
		
	}

	/**
	 * Runs on a new thread because getToken blocks. The app id comes from the "client/app_id" key
	 * of the services config; a non-empty token is posted to the server, and an ApiException is
	 * only logged.
	 */
	private void getToken() {
		// Create a thread.
		new Thread() {
			@Override
			public void run() {
				try {
					// Obtain the app ID from the agconnect-services.json file.
					String appId = AGConnectServicesConfig.fromContext(MapShowActivity.this).getString("client/app_id");
					// Obtain the push token.
					String token = HmsInstanceId.getInstance(MapShowActivity.this).getToken(appId,"HCM");
					Log.i(TAG, "get token: " + (TextUtils.isEmpty(token) ? "empty" : "ok"));
					// Check whether the token is empty.
					if(!TextUtils.isEmpty(token)) {
						// If the token is not empty, report the token to the app server.
						sendRegistrationTokenToServer(MapShowActivity.this.getApplicationContext(),token);
					}
				} catch (ApiException e) {
					Log.e(TAG, "get token failed, " + e);
				}
			}
		}.start();	
	}

	/**
	 * Posts username, devicetype "huaweipush" and the token to the devicetoken path on the
	 * configured server. Errors are only logged, and the reply's "retcode" is parsed but triggers
	 * nothing.
	 */
	private void sendRegistrationTokenToServer(Context context, String token){
		// 获取LocApplication 单例的引用
		LocApplication app = (LocApplication)context.getApplicationContext();
		final String uri = "http://"+app.getDCWebaddr()+"/cell/devicetoken/";
		
		Log.i(TAG, "sendRegistrationTokenToServer: "+uri);

		OkHttpUtils.post()
		.url(uri)
		.addParams("username", app.getUsername())
		.addParams("devicetype", "huaweipush")
		.addParams("devicetoken", token)
		.build()
		.execute(new StringCallback()
		{							
			
		    @Override
		    public void onError(Call call, Exception e, int id)
		    {
				Log.i(TAG, uri+" 获取错误..");		        
		    }

		    @Override
		    public void onResponse(String response, int id)
		    {	        
		    	Log.i(TAG, "sendRegistrationTokenToServer return:"+response);

				try {
					JSONObject jobject = new JSONObject(response);
					String retcode = jobject.getString("retcode");
					if(retcode.equals("OK")) {

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
		});
	}
    	
	/**
	 * Any Throwable from the superclass onResume is printed and swallowed, so the activity keeps
	 * running.
	 */
	@Override
	protected void onResume() {
		try{
		    super.onResume();
		}catch(Throwable e){
		    e.printStackTrace();
		}
	}
	
	/**
	 * Acts only when both the device and the target SDK are API 23 or later. If any listed
	 * permission is missing it shows a dialog explaining each permission group. "Skip" just
	 * dismisses; the positive button requests the missing permissions with PERMISSON_REQUESTCODE,
	 * and the answer comes back in onRequestPermissionsResult. A null list from
	 * findDeniedPermissions shows nothing.
	 */
	@TargetApi(value = Build.VERSION_CODES.M)
	private void checkPermissions(String... permissions) {
		Log.i(TAG, "checkPermissions...");
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
				//requestPermissions方法属于android 23的提供，因此如果版本低于这个的话会报错
				final List<String> needRequestPermissonList = findDeniedPermissions(permissions);
				if (null != needRequestPermissonList
						&& needRequestPermissonList.size() > 0) {
	
					Log.i(TAG, "提示权限需求");

					AlertDialog.Builder builder = new AlertDialog.Builder(this);

			        RelativeLayout permissionLayout = new RelativeLayout(this);
			        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
			                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			        final TextView permissionLabel = new TextView(this);

			        // The explanation is HTML, and LinkMovementMethod makes any links in it
			        // clickable.
			        permissionLabel.setText(Html.fromHtml(getPrivacyGuideString(needRequestPermissonList)));
			        permissionLabel.setMovementMethod(LinkMovementMethod.getInstance());
			        permissionLabel.setBackgroundColor(Color.WHITE);
			        permissionLabel.setPadding(32, 10, 32, 8);
			        builder.setTitle("权限用途说明");
			 	   
			        permissionLayout.addView(permissionLabel, lp1);
			        builder.setView(permissionLayout);

					builder.setNegativeButton("暂时跳过", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}

					});

					builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							try {
								// The list is copied into an array because requestPermissions
								// takes a String array; any Throwable is ignored and the dialog
								// still closes.
								String[] permissions = new String[needRequestPermissonList.size()];
								needRequestPermissonList.toArray(permissions);
								requestPermissions(permissions, PERMISSON_REQUESTCODE);
							} catch (Throwable e) {

							}
							arg0.dismiss();
						}
					});
					builder.create().show();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each permission group adds its paragraph once, whatever the number of matching entries.
	 * Example: [COARSE, FINE, BACKGROUND] gives the header plus one location paragraph and one
	 * background paragraph. READ_PHONE_STATE has no paragraph of its own.
	 */
	private String getPrivacyGuideString(List<String> needRequestPermissonList){
	
		Boolean locationDisp = false;
		Boolean backloctionDisp = false;
		Boolean storageDisp = false;
		Boolean activityDisp = false;
	
		String s = "<font color=\"#272727\">要使用\"在哪儿APP\"的完整功能，需要以下权限：</font><br><br>";
		for (String permission : needRequestPermissonList) {
	        if(permission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION)
				||permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
				if(!locationDisp) {
					locationDisp = true;
					s += "<font color=\"#CE1111\">*定位权限，允许此权限，您的家人才能看到您的实时位置。</font><br><br>";
	        	}
	        }else if(permission.equals(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)){
				if(!backloctionDisp) {
					backloctionDisp = true;
					s += "<font color=\"#CE1111\">*后台定位权限，允许此权限，您的家人才能看到您的实时位置。</font><br><br>";
	        	}
	        }else if(permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				||permission.equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)){
				if(!storageDisp) {
					storageDisp = true;
					s += "<font color=\"#CE1111\">*存储权限，用以显示地图。</font><br><br>";
	        	}

	        }else if(permission.equals(android.Manifest.permission.ACTIVITY_RECOGNITION)){
				if(!activityDisp) {
					activityDisp = true;
					s += "<font color=\"#CE1111\">*健康步数权限，允许此权限，您的家人才能看到您的实时步数。</font><br><br>";
	        	}
	        }
		}

		return s;
	}

	/**
	 * 获取权限集中需要申请权限的列表
	 * @param permissions
	 * @return
	 */
	@TargetApi(value = Build.VERSION_CODES.M)
	private List<String> findDeniedPermissions(String[] permissions) {
		try {
			List<String> needRequestPermissonList = new ArrayList<String>();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M&& getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
				for (String perm : permissions) {
					if (checkMySelfPermission(perm) != PackageManager.PERMISSION_GRANTED|| shouldShowMyRequestPermissionRationale(perm)) {
						needRequestPermissonList.add(perm);
					}
				}
			}
			return needRequestPermissonList;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	
	//checkSelfPermission，shouldShowRequestPermissionRationale属于android 23之后的方法，因此通过反射调用
	
	private int checkMySelfPermission(String perm){
		try {
			Class clazz = getClass();
			Method method = clazz.getMethod("checkSelfPermission", new Class[] {String.class});
			Object result = method.invoke(this, perm);
			return (Integer) result;
		} catch (Throwable e) {
			return -1;
		}
	}

	/**
	 * Called through reflection; any failure returns false, so no rationale is assumed.
	 */
	private boolean shouldShowMyRequestPermissionRationale(String perm){
		try {
			Class clazz = getClass();
			Method method = clazz.getMethod("shouldShowRequestPermissionRationale", new Class[] {String.class});
			Object result = method.invoke(this, perm);
			return (Boolean) result;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 *   判断权限集合
	 * @param grantResults
	 * @return 为true表示权限全部已允许
	 */
	private boolean verifyPermissions(int[] grantResults) {
		try {
			//只要有一个权限被拒绝，则直接返回false
			for (int result : grantResults) {
				if (result == PackageManager.PERMISSION_DENIED) {
					return false;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return true;
	}
	
	@TargetApi(value = Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (requestCode == PERMISSON_REQUESTCODE) {
					if ( !verifyPermissions(grantResults)) {
						showMissingPermissionDialog();
						isNeedCheck = false;
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Not cancelable, so the user must choose between cancel and the settings button.
	 */
	private void showMissingPermissionDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(MapShowActivity.this);
			builder.setTitle("提示");
			builder.setMessage("当前应用缺少必要权限，可能会异常。请点击->设置->应用管理->权限，打开所需权限");
			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {

				}
			});
			builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						startAppSettings();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
			builder.setCancelable(false);
			builder.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the system detail page for this package, where permissions can be switched on by hand.
	 */
	private void startAppSettings() {
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@TargetApi(value = Build.VERSION_CODES.M)
	private void checkAndRequestPermission() {
		List<String> lackedPermission = new ArrayList<String>();
		if (!(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
			lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
		}
		
		if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
			lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		
		if (!(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			lackedPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		// 请求所缺少的权限
		if (lackedPermission.size() != 0) {
			String[] requestPermissions = new String[lackedPermission.size()];
			lackedPermission.toArray(requestPermissions);
			requestPermissions(requestPermissions, PERMISSON_REQUESTCODE);
		}		
	}
	
	private boolean hasAllPermissionsGranted(int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Builds a new loader and an ad slot for the full-video position id on every call. Loading
	 * stores the ad and attaches logging listeners, and the ad is shown only once its video is
	 * cached.
	 */
	private void showChuanshanjiaFullVideo() {
		TTAdManager ttAdManager = TTAdManagerHolder.get();
		TTAdManagerHolder.get().requestPermissionIfNecessary(this);
		mTTAdNative_fullvideo = ttAdManager.createAdNative(getApplicationContext());
		AdSlot adSlot;
		if (mIsExpress) {
			//模板全屏视频，需要设置期望模板广告的大小，单位dp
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

		mTTAdNative_fullvideo.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
			@Override
			public void onError(int code, String message) {
				Log.i(TAG, "onError: " + code + ", " + message);
			}

			@Override
			public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
				Log.i(TAG, "onFullScreenVideoAdLoadFullVideoAd loaded  广告类型：");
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
				// mHasShowDownloadActive is shared with the other download listeners; it makes the
				// "downloading" line log once per download, and onIdle rearms it.
				ad.setDownloadListener(new TTAppDownloadListener() {

					@Override
					public void onIdle() {
						mHasShowDownloadActive = false;
					}

					@Override
					public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
						Log.d("DML", "onDownloadActive==totalBytes="+totalBytes+",currBytes="+currBytes+",fileName="+fileName+",appName="+appName);

						if (!mHasShowDownloadActive) {
							mHasShowDownloadActive = true;
							Log.i(TAG, "下载中，点击下载区域暂停");
						}
					}

					@Override
					public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
						Log.d("DML", "onDownloadPaused===totalBytes="+totalBytes+",currBytes="+currBytes+",fileName="+fileName+",appName="+appName);
						Log.i(TAG, "下载暂停，点击下载区域继续");
					}

					@Override
					public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
						Log.d("DML", "onDownloadFailed==totalBytes="+totalBytes+",currBytes="+currBytes+",fileName="+fileName+",appName="+appName);
						Log.i(TAG, "下载失败，点击下载区域重新下载");
					}

					@Override
					public void onDownloadFinished(long totalBytes, String fileName, String appName) {
						Log.d("DML", "onDownloadFinished==totalBytes="+totalBytes+",fileName="+fileName+",appName="+appName);
						Log.i(TAG, "下载完成，点击下载区域重新下载");
					}

					@Override
					public void onInstalled(String fileName, String appName) {
						Log.d("DML", "onInstalled==,fileName="+fileName+",appName="+appName);
						Log.i(TAG, "安装完成，点击下载区域打开");
					}
				});
			}

			@Override
			public void onFullScreenVideoCached() {
				Log.e(TAG, "onFullScreenVideoCached");
				Log.i(TAG, "FullVideoAd video cached");
				// Shown in the cached callback, not the load callback, so playback starts with the
				// video already local; the reference is then dropped.
				mttFullVideoAd.showFullScreenVideoAd(MapShowActivity.this, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
				mttFullVideoAd = null;
			}
		});
		
	}

	/**
	 * Requests one express interstitial 300 dp wide. The chain runs load, then bindAdListener,
	 * then render, and the ad is shown in onRenderSuccess.
	 */
	private void showChuanshanjiaChaPing() {
		mTTAdNative_chapin = TTAdManagerHolder.get().createAdNative(this);
		TTAdManagerHolder.get().requestPermissionIfNecessary(this);
		AdSlot adslot = new AdSlot.Builder()
				.setCodeId(myApp.chuanshanjiaADChapingPosID)
				.setSupportDeepLink(true)
				.setAdCount(1)
				.setExpressViewAcceptedSize(300,0)
				.build();
		mTTAdNative_chapin.loadInteractionExpressAd(adslot, new TTAdNative.NativeExpressAdListener() {
			@Override
			public void onError(int i, String s) {
				Log.i(TAG, "load error : " + i + ", " + s);
			}

			@Override
			public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
				// A null or empty list ends the chain silently, and nothing is shown.
				if(ads == null || ads.size() == 0){
					return;
				}
				mTTAd = ads.get(0);
				bindAdListener(mTTAd);
				mTTAd.render();
			}
		});
	}

	/**
	 * Showing waits for onRenderSuccess. Download callbacks are attached only when the interaction
	 * type is a download, otherwise the method returns early.
	 */
	private void bindAdListener(TTNativeExpressAd ad) {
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
				Log.e("ExpressView","render fail:"+(System.currentTimeMillis()));
				Log.i(TAG, msg + " code:" + code);
			}

			@Override
			public void onRenderSuccess(View view, float width, float height) {
				Log.e("ExpressView","render suc:"+(System.currentTimeMillis()));
				Log.i(TAG, "渲染成功");
				// Shows mTTAd, not the callback's view; this is the same ad because
				// showChuanshanjiaChaPing passes mTTAd to bindAdListener.
				mTTAd.showInteractionExpressAd(MapShowActivity.this);
			}
		});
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
	 * getIAD replaces any earlier interstitial. After the video options are set, loadAD fetches
	 * the ad, and onADReceive shows it as a popup.
	 */
	private void showTencentGDTChaPing2AsPopup() {
		tencentIad2 = getIAD();

		setVideoOption();
		
		// 调用 loadAD 将广告拉到本地缓存，拉取成功后会收到 onADReceive 回调，在回调中展示广告
		tencentIad2.loadAD();

	}
	
	private void setVideoOption() {
		VideoOption.Builder builder = new VideoOption.Builder();
		builder.build();

		// Muted autoplay, autoplay only on Wi-Fi, and a muted detail page. The play policy passed
		// on is worked out from that policy and the current network.
		VideoOption videoOption=builder.setAutoPlayMuted(true) //自动播放时为静音
		.setAutoPlayPolicy(VideoOption.AutoPlayPolicy.WIFI) //自动播放时，仅在WIFI下自动播放
		.setDetailPageMuted(true) //视频详情页播放时，视频是静音的
		.build();
		tencentIad2.setVideoOption(videoOption);
		tencentIad2.setVideoPlayPolicy(getVideoPlayPolicy(videoOption.getAutoPlayPolicy(),this));
	
	}
	
	/**
	 * 根据广点通的自动播放策略和当前网络状态给出视频播放策略
	 * @param policy 自动播放策略：0 仅WIFI，1 总是，2 从不
	 * @return 1 自动播放，2 手动播放，其他策略返回0
	 */
	public static int getVideoPlayPolicy(int policy,Context context){
		if(policy == VideoOption.AutoPlayPolicy.ALWAYS){//总是自动播放
			return 1;
		}else if(policy == VideoOption.AutoPlayPolicy.WIFI){//仅在WIFI下自动播放
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(wifiNetworkInfo != null && wifiNetworkInfo.isConnected()){
				return 1;
			}else{
				return 2;
			}
		}else if(policy == VideoOption.AutoPlayPolicy.NEVER){//从不自动播放
			return 2;
		}else{
			return 0;
		}
		
	}

	/**
	 * Used both when requesting permissions and when matching the answer in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSON_REQUESTCODE = 1028;

	/**
	 * At most one interstitial is kept; getIAD closes and destroys the old one before building the
	 * next.
	 */
	private UnifiedInterstitialAD tencentIad2;
	private boolean isNeedCheck = true;
	private boolean mHasShowDownloadActive = false;

	/**
	 * Built with the configured app id and position id and with this activity as listener, which
	 * is why the class implements the listener interfaces.
	 */
	private UnifiedInterstitialAD getIAD() {
	    if (tencentIad2 != null) {
		  tencentIad2.close();
		  tencentIad2.destroy();
		  tencentIad2 = null;
	    }
	    tencentIad2 = new UnifiedInterstitialAD(this, myApp.tencentADAPPID, myApp.tencentADChapingPosID, this);
	    return tencentIad2;
	  }

	/**
	 * Video creatives also get this activity as media listener, so the onVideo* callbacks fire for
	 * them; the ad is then shown as a popup window.
	 */
	@Override
	public void onADReceive() {
		// 视频广告
		if (tencentIad2.getAdPatternType() == AdPatternType.NATIVE_VIDEO) {
			// 设置视频素材的监听
			tencentIad2.setMediaListener(this);
		}
		Log.d(TAG, "eCPM = " + tencentIad2.getECPM() + " , eCPMLevel = " + tencentIad2.getECPMLevel());
		if (tencentIad2 != null) {
			tencentIad2.showAsPopupWindow(); //作为插屏出现
		} else {
			Log.i(TAG,"tencent chapin2 请加载广告后再进行展示 ！");
		}
	}

	@Override
	public void onVideoCached() {
		Log.i(TAG,"onVideoCached");
	}

	@Override
	public void onNoAD(AdError error) {
		String msg = String.format(Locale.getDefault(),	
				"tencent chapin2 onNoAD, error code: %d, error msg: %s",
				error.getErrorCode(), error.getErrorMsg());
		Log.i(TAG, msg);
	}

	@Override
	public void onADOpened() {
		Log.i(TAG,"tencent chapin2 onADOpened");
	}

	@Override
	public void onADExposure() {
		Log.i(TAG,"tencent chapin2 onADExposure");
	}

	@Override
	public void onADClicked() {
		Log.i(TAG, "tencent chapin2 onADClicked : ");
	}

	@Override
	public void onADLeftApplication() {
		Log.i(TAG,"tencent chapin2 onADLeftApplication");
	}
	
	@Override
	public void onADClosed() {
		Log.i(TAG, "tencent chapin2 onADClosed");
	}

	@Override
	public void onVideoInit() {
		Log.i(TAG,"tencent chapin2 onVideoInit");
	}

	@Override
	public void onVideoLoading() {
		Log.i(TAG,"tencent chapin2 onVideoLoading");
	}

	@Override
	public void onVideoReady(long duration) {
		Log.i(TAG,"tencent chapin2 onVideoReady, duration = " + duration);
	}

	@Override
	public void onVideoStart() {
		Log.i(TAG,"tencent chapin2 onVideoStart");
	}

	@Override
	public void onVideoPause() {
		Log.i(TAG,"tencent chapin2 onVideoPause");
	}

	@Override
	public void onVideoComplete() {
		Log.i(TAG,"tencent chapin2 onVideoComplete");
	}

	@Override
	public void onVideoError(AdError error) {
		Log.i(TAG,"tencent chapin2 onVideoError, code = " + error.getErrorCode() + ", msg = "
				+ error.getErrorMsg());
	}

	@Override
	public void onVideoPageOpen() {
		Log.i(TAG,"tencent chapin2 onVideoPageOpen");
	}

	@Override
	public void onVideoPageClose() {
		Log.i(TAG,"tencent chapin2 onVideoPageClose");
	}

	void askAPPComment() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
 	   	builder.setMessage("给五星好评，鼓励一下攻城狮哥哥，程序媛妹妹 :)");
 	   	builder.setTitle("给应用打分吧");
 	   	builder.setPositiveButton("行动派:)", new DialogInterface.OnClickListener() {
 	   		public void onClick(DialogInterface dialog, int which) {
				goToMarketComment(getBaseContext(), getBaseContext().getPackageName());
 		   		dialog.dismiss();
 	   		}
 	   	});
 	   	builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
 	   		public void onClick(DialogInterface dialog, int which) {
 		   		dialog.dismiss();
 	   		}
 	   	});
 	   	builder.create().show();
	}
	
	/**
	 * 跳转到应用市场详细页面
	 * @param appPkg 目标App的包名
	 */
	public void goToMarketComment(Context context, String appPkg) {
		//先获取用户安装在设备的应用商店列表
		List<String> marketPkgList = Util.getInstallAppMarkets(context);
		//再选择一个需要跳转的市场
		String marketPkg = Util.selectMarket(marketPkgList);
		if(marketPkg==null) {
			Log.i(TAG, "goToMarketComment market = "+marketPkg);
		}else{
			Uri uri =  Uri.parse("market://details?id=" + appPkg);
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setPackage(marketPkg);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows an ad on every adRefreshEvery-th view past adRefreshStartfrom, never for "anonymous".
	 * Example: every 5 from 10 shows at 15 and 20 but not at 10, since 10 is not above 10.
	 * adRefreshEvery must not be 0, because the modulo would throw ArithmeticException.
	 */
	public void showRefreshAD() {
       	Log.i(TAG, "showRefreshAD adRefreshEvery = "+myApp.adRefreshEvery+", gLatestviewcount = "+myApp.gLatestviewcount+", adRefreshStartfrom = "+myApp.adRefreshStartfrom);
		Log.i(TAG, "adAllSwitchOn is "+myApp.adAllSwitchOn+", adRefreshPlat is "+myApp.adRefreshPlat+", isUserExpired "+myApp.isUserExpired());
       	if( (myApp.gLatestviewcount%myApp.adRefreshEvery == 0) &&
       		(myApp.gLatestviewcount > myApp.adRefreshStartfrom) && 
       		!(myApp.getUsername().equals("anonymous"))) {
        	if(myApp.adAllSwitchOn) {
				if(myApp.isUserExpired()) {
		        	displayAd = true;
	       			if(myApp.adRefreshPlat.equals("tencent")) {
						showTencentGDTChaPing2AsPopup();
					}
					else if(myApp.adRefreshPlat.equals("baidu")) {
		        	
		        	}
		        	else if(myApp.adRefreshPlat.equals("chuanshanjia")) {
		        		// Same type choice as in onStart, read from the refresh-specific type
		        		// field.
		        		if(myApp.chuanshanjiaADRefreshADType.equals("chaping")) {
							showChuanshanjiaChaPing();
						}
						else if(myApp.chuanshanjiaADRefreshADType.equals("fullvideo")) {
							showChuanshanjiaFullVideo();
						}
		        	}
				}
       		}
		}
	}
	
	/**
	 * Clears the click flag first, so each play's reward depends only on clicks made during that
	 * play.
	 */
	public void showTrackAD() {
		Log.i(TAG, "showTrackAD: adTrackPlat "+myApp.adTrackPlat);

		chuanshanjiaRewardVideoAdClicked = false;
		
		if(myApp.adTrackPlat.equals("baidu")) {
		    	
		}
		else if(myApp.adTrackPlat.equals("chuanshanjia")) {
        	if(myApp.chuanshanjiaADTrackADType.equals("jilivideo")) {
	        	// A preloaded video is played and dropped. Otherwise a load starts and
	        	// rewardVideoAdRequested is set, so the load callback plays the video as soon as
	        	// it arrives.
	        	if (mttRewardVideoAd != null) {
	        		mttRewardVideoAd.showRewardVideoAd(this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
	            	mttRewardVideoAd = null;
	        	} else {
					loadChuanshanjiaRewardVideoAd(myApp.chuanshanjiaADTrackPosID, TTAdConstant.VERTICAL);
					// the ad loads asynchronously, so it may not be ready yet: then onRewardVideoAdLoad shows it
					if (mttRewardVideoAd != null) {
						mttRewardVideoAd.showRewardVideoAd(this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
						mttRewardVideoAd = null;
					} else
						rewardVideoAdRequested = true;
				}
			}
        	else if(myApp.chuanshanjiaADTrackADType.equals("fullvideo")) {
				showChuanshanjiaFullVideo();
        	}
		}
		else if(myApp.adTrackPlat.equals("tencent")) {
		 	showTencentGDTChaPing2AsPopup();		  		
		}
	}
	
	/**
	 * Needs mTTAdNative_reward to have been created in onCreate. The slot asks for a 1080x1920
	 * vertical-or-given orientation video with reward name and amount, a fixed user id and extra
	 * string; a load error is shown to the user as a toast.
	 */
	private void loadChuanshanjiaRewardVideoAd(String codeId, int orientation) {
		//创建广告请求参数AdSlot
		//激励视频，需要调用setRewardName 和 setRewardAmount
		AdSlot adSlot = new AdSlot.Builder()
			.setCodeId(codeId)
			.setSupportDeepLink(true)
			.setImageAcceptedSize(1080, 1920)
			.setRewardName("金币") //奖励的名称
			.setRewardAmount(myApp.adTrackRewardAmount)  //奖励的数量
			.setUserID("user123")//用户id
			.setMediaExtra("media_extra") //附加参数
			.setOrientation(orientation) //期望视频的播放方向
			.build();
		//请求广告
		mTTAdNative_reward.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
			@Override
			public void onError(int code, String message) {
				TToast.show(MapShowActivity.this, message);
			}

			//视频资源缓存到本地的回调
			@Override
			public void onRewardVideoCached() {
			}

			//视频广告的素材加载完毕的回调
			@Override
			public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
				// Kept until showTrackAD or the pending-request check below plays it.
				mttRewardVideoAd = ad;
				mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

					@Override
					public void onAdShow() {
					}

					@Override
					public void onAdVideoBarClick() {
						Log.i(TAG, "rewardVideoAd bar clicked");
						if (!chuanshanjiaRewardVideoAdClicked) {
							chuanshanjiaRewardVideoAdClicked = true;
						}
					}

					// 300 ms after close, the daily limit grows by the click reward if the bar was
					// clicked and by the plain reward otherwise; it is then saved, and the
					// remaining views are shown. Example: limit 3, views 3 and a plain reward of 2
					// give a new limit of 5 and 2 remaining; with a click reward of 5 the limit
					// would be 8 and 5 remaining.
					@Override
					public void onAdClose() {
							new Handler().postDelayed(new Runnable(){

								public void run(){
									if(chuanshanjiaRewardVideoAdClicked) {
										myApp.commonUserTrackViewLimit_today = myApp.commonUserTrackViewLimit_today + myApp.adTrackClickRewardAmount;
										saveTrackViewCount();
										String content = "观看并点击成功！轨迹查看次数 +"+ myApp.adTrackClickRewardAmount +"，今日剩余"+(myApp.commonUserTrackViewLimit_today - myApp.trackviewcount) + "次";
										showInfoDialog("播放成功", content);
									}
									else {
										myApp.commonUserTrackViewLimit_today = myApp.commonUserTrackViewLimit_today + myApp.adTrackRewardAmount;
										saveTrackViewCount();
										String content = "观看成功！轨迹查看次数 +"+ myApp.adTrackRewardAmount +"，今日剩余"+(myApp.commonUserTrackViewLimit_today - myApp.trackviewcount) + "次。观看时点击广告可 +"+ myApp.adTrackClickRewardAmount +"次！！！";
										showInfoDialog("播放成功", content);
									}
								}

							}, 300);									
					}

					@Override
					public void onVideoComplete() {
						Log.i(TAG, "rewardVideoAd complete");
					}

					@Override
					public void onVideoError() {
					}

					// A failed verification only shows a failure dialog.
					@Override
					public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,int errorCode, String errorMsg) {
						if (rewardVerify) {
							Log.i(TAG, "onRewardVerify");
						} else {
							showInfoDialog("失败", "广告播放失败，请重试！");
						}
					}

					@Override
					public void onSkippedVideo() {
					}
				});

				// Uses the same shared mHasShowDownloadActive flag as the full-video listener, so
				// the "downloading" log fires once until onIdle resets it.
				mttRewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
					@Override
					public void onIdle() {
						mHasShowDownloadActive = false;
					}

					@Override
					public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
						if (!mHasShowDownloadActive) {
							mHasShowDownloadActive = true;
							Log.i(TAG, "下载中，点击下载区域暂停");
						}
					}

					@Override
					public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
						Log.i(TAG, "下载暂停，点击下载区域继续");
					}

					@Override
					public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
						Log.i(TAG, "下载失败，点击下载区域重新下载");
					}

					@Override
					public void onDownloadFinished(long totalBytes, String fileName, String appName) {
						Log.i(TAG, "下载完成，点击下载区域重新下载");
					}

					@Override
					public void onInstalled(String fileName, String appName) {
						Log.i(TAG, "安装完成，点击下载区域打开");
					}
				});
				// This is where a request made by showTrackAD during loading is served. The flag
				// is cleared first, and the video is dropped after showing, just as in
				// showTrackAD.
				if (rewardVideoAdRequested) {
					rewardVideoAdRequested = false;
					mttRewardVideoAd.showRewardVideoAd(MapShowActivity.this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
					mttRewardVideoAd = null;
				}
			}

		});
	}
	
	private void showInfoDialog(String title, String content) {
		Log.i(TAG, "showInfoDialog title is "+title+", content is "+content);
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
 	   	builder.setMessage(content);
 	   	builder.setTitle(title);
 	   	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
 	   		public void onClick(DialogInterface dialog, int which) {
 		   		dialog.dismiss();
 	   		}
 	   	});
 	   	builder.create().show();
	}
	
	/**
	 * Like goToMarketComment, but with no market it falls back to UpdateManager. The manager gets
	 * a map of the latest version number, the file name and the download URL, then shows its
	 * download dialog for that URL.
	 */
	public void goToMarketOrLocal(Context context, String appPkg) {
		//先获取用户安装在设备的应用商店列表
		List<String> marketPkgList = Util.getInstallAppMarkets(context);
		//再选择一个需要跳转的市场
		String marketPkg = Util.selectMarket(marketPkgList);
		if(marketPkg==null) {
			UpdateManager mUM = new UpdateManager(this.getBaseContext(), this);
			mUM.mHashMap = new HashMap<String,String>();
			mUM.mHashMap.put("version", Integer.toString(myApp.getlatestversion()));
			mUM.mHashMap.put("name", "zainaerne.apk");
			mUM.mHashMap.put("url", myApp.getlatestversion_url());
			mUM.showDownloadDialog(myApp.getlatestversion_url());
		}else{
			Uri uri =  Uri.parse("market://details?id=" + appPkg);
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setPackage(marketPkg);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Declining only shows a toast saying the update can be downloaded later from the left menu.
	 */
	void askVerUpdate() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
 	   	builder.setMessage("发现新版本，新版本更加稳定！功能丰富！");
 	   	builder.setTitle("发现新版本");
 	   	builder.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
 	   		public void onClick(DialogInterface dialog, int which) {
				goToMarketOrLocal(getBaseContext(), getBaseContext().getPackageName());
 		   		dialog.dismiss();
 	   		}
 	   	});
 	   	builder.setNegativeButton("下次", new DialogInterface.OnClickListener() {
 	   		public void onClick(DialogInterface dialog, int which) {
 	   			Toast toast = Toast.makeText(MapShowActivity.this, "请以后在左菜单中，选择版本更新手动下载", Toast.LENGTH_LONG);
				toast.show();
 		   		dialog.dismiss();
 	   		}
 	   	});
 	   	builder.create().show();
	}
	
	void displayPaymentNotice(String content) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
 	   	builder.setMessage(content);
 	   	builder.setTitle("expired");
 	   	builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
 	   		public void onClick(DialogInterface dialog, int which) {
 		   		dialog.dismiss();
 	   		}
 	   	});
 	   	builder.create().show();
	}
    
	/**
	 * The positive button opens WebViewActivity on the application's guide URL, with "houtaiguide"
	 * as the page type.
	 */
	void askDisplayHoutai() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
 	   	builder.setMessage("没有点开APP也能获取实时位置，请搜索微信公众号\"在哪儿APP\"视频配置手机后台运行。如已配置成功请忽略。");
 	   	builder.setTitle("关于后台运行配置");
 	   	builder.setPositiveButton("如何配置", new DialogInterface.OnClickListener() {
 	   		public void onClick(DialogInterface dialog, int which) {
				String URLString = myApp.getPhoneHoutaiURL();
				Intent next = new Intent(getApplicationContext(), WebViewActivity.class);
				next.putExtra("homepage", URLString);
				next.putExtra("homepagetype", "houtaiguide");
				MapShowActivity.this.startActivity(next);
 	   		}
 	   	});
 	   	builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
 	   		public void onClick(DialogInterface dialog, int which) {
 		   		dialog.dismiss();
 	   		}
 	   	});
 	   	builder.create().show();
	}
	
	/**
     * 判断是否有定位权限
     * 
     * @return if true,之前无定位权限
     */
    public boolean checkLocationPermission() {
    	Log.i(TAG, "checkLocationPermission(<23)");
        if(!Util.isLocServiceEnable(this)) {
        	Log.i(TAG, "checkLocationPermission(<23) LocService disabled.");
        	Util.showLocServiceDialog(this);
        	return true;
        } else {
        	boolean ifAllow = PermissionChecker.checkSelfPermission(getBaseContext(),Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
			Log.i(TAG, "checkLocationPermission < 23 checkPermission " + 
			PermissionChecker.checkSelfPermission(getBaseContext(),Manifest.permission.ACCESS_FINE_LOCATION));
        	
        	if(!ifAllow) {
        		Util.showLocIgnoredDialog(this);
        		return true;
        	}
        	return false;
        }
    }
    
    /**
     * Needs shp from onCreate and a bound mService. The frequency is stored as a string (default
     * "180") and parsed, so a non-numeric value throws NumberFormatException. pause_until defaults
     * to 0.
     */
    protected void setConfigParemeters() {
    	shp.getBoolean("gpsswitch", false);
        
        String dfn = shp.getString("locationdetect_frequency", "180");
        int df = Integer.parseInt(dfn);
        mService.setDetect_frequency(df);

        long pu = shp.getLong("pause_until", 0);
        mService.setPause_until(pu);
    }
    
    /**
     * Shows the title and message that mHandler takes from message 21.
     */
    void showLatestTooOld(String title, String content) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
 	   	builder.setMessage(content);
 	   	builder.setTitle(title);
 	   	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
 	   		public void onClick(DialogInterface dialog, int which) {
 		   		dialog.dismiss();
 	   		}
 	   	});
 	   	builder.create().show();
	}
    
    /**
     * A null string shows nothing. The positive button's listener is swapped after show() because
     * AlertDialog creates its buttons only when shown; the new listener dismisses the dialog
     * explicitly.
     */
    void showAds(String adshtml) {
 	   	if(adshtml == null)
 	   		return;

 	   	LayoutInflater adsInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 	   	
 	   	View adsinfoView = adsInflater.inflate(R.layout.webadsinfo, null);
 	   	TextView adsinfo = (TextView) adsinfoView.findViewById(R.id.adsinfo);
 	   	adsinfo.setText(Html.fromHtml(adshtml));
 	   	
 	   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
 	   	builder.setTitle("ADS");
 	   	builder.setCancelable(true);
 	   	builder.setView(adsinfoView);
 	  	builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
 	   		public void onClick(DialogInterface dialog, int which) {
 	   		}
 	   	});
 	  	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
 	   		public void onClick(DialogInterface dialog, int which) {
 	   		}
 	   	});
 	   	Dialog dialog = builder.create();
      	dialog.show();
      	class CustomListener3 implements android.view.View.OnClickListener 	   {
 	   		private final Dialog dialog;
 	   		public CustomListener3(Dialog dialog) 
 	   		{
 	   			this.dialog = dialog;
 	   		}
 	   		@Override
 	   		public void onClick(View v) 
 	   		{
 		   		dialog.dismiss();
 	   		}
 	   	}
 	   	((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CustomListener3(dialog));
    }
    
    /**
     * Renders the update HTML into the update layout under a fixed message; like the other web
     * dialogs, the positive button listener is replaced after show().
     */
    void showDisableApp(String updatehtml) {
 	   	LayoutInflater webInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 	   	
 	   	View webinfoView = webInflater.inflate(R.layout.webupdateinfo, null);
 	   	TextView webinfo = (TextView) webinfoView.findViewById(R.id.updateinfo);
 	   	webinfo.setText(Html.fromHtml(updatehtml));
 	   	
 	   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
 	   	builder.setMessage("本版本已经停止使用, 请下载新版本!");
 	   	builder.setCancelable(true);
 	  	builder.setView(webinfoView);
 	   	builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
 	   		public void onClick(DialogInterface dialog, int which) {
 	   			System.exit(0);
 	   		}
 	   	});
 	  	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
 	   		public void onClick(DialogInterface dialog, int which) {
 	   		}
 	   	});

 	   	Dialog dialog = builder.create();
      	dialog.show();
      	class CustomListener3 implements android.view.View.OnClickListener 	   {
 	   		private final Dialog dialog;
 	   		public CustomListener3(Dialog dialog) 
 	   		{
 	   			this.dialog = dialog;
 	   		}
 	   		@Override
 	   		public void onClick(View v) 
 	   		{
 		   		dialog.dismiss();
 	   		}
 	   	}
 	   	((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CustomListener3(dialog));
    }
    
    /**
     * Same pattern as showAds with the info layout; only a positive button is offered, and null
     * input shows nothing.
     */
    void showInfo(String infohtml) {
 	   	if(infohtml == null)
 	   		return;
 	   	
 	   	LayoutInflater webInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 	   	
 	   	View webinfoView = webInflater.inflate(R.layout.webinfo, null);
 	   	TextView webinfo = (TextView) webinfoView.findViewById(R.id.webinfo);
 	   	webinfo.setText(Html.fromHtml(infohtml));
 	   	
 	   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
 	   	builder.setTitle("Tips: ");
 	   	builder.setCancelable(true);
 	   	builder.setView(webinfoView);
 	  	builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
 	   		public void onClick(DialogInterface dialog, int which) {
 	   		}
 	   	});
 	   	Dialog dialog = builder.create();
      	dialog.show();
      	class CustomListener3 implements android.view.View.OnClickListener 	   {
 	   		private final Dialog dialog;
 	   		public CustomListener3(Dialog dialog) 
 	   		{
 	   			this.dialog = dialog;
 	   		}
 	   		@Override
 	   		public void onClick(View v) 
 	   		{
 		   		dialog.dismiss();
 	   		}
 	   	}
 	   	((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CustomListener3(dialog));
    }
    
    /**
     * Same pattern with the update layout; the replaced positive listener only dismisses the
     * dialog.
     */
    void showUpdate(String updatehtml) {
 	   	if(updatehtml == null)
 	   		return;
 	   	
 	   	LayoutInflater webInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 	   	
 	   	View webinfoView = webInflater.inflate(R.layout.webupdateinfo, null);
 	   	TextView webinfo = (TextView) webinfoView.findViewById(R.id.updateinfo);
 	   	webinfo.setText(Html.fromHtml(updatehtml));
 	   	
 	   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
 	   	builder.setTitle("发现新版本");
 	   	builder.setCancelable(true);
 	   	builder.setView(webinfoView);
 	  	builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
 	   		public void onClick(DialogInterface dialog, int which) {
 	   		}
 	   	});
 	   	Dialog dialog = builder.create();
      	dialog.show();
      	class CustomListener3 implements android.view.View.OnClickListener 	   {
 	   		private final Dialog dialog;
 	   		public CustomListener3(Dialog dialog) 
 	   		{
 	   			this.dialog = dialog;
 	   		}
 	   		@Override
 	   		public void onClick(View v) 
 	   		{
 		   		dialog.dismiss();
 	   		}
 	   	}
 	   	((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new CustomListener3(dialog));
    }
        
    /**
     * Stores the current content fragment so onCreate can restore it instead of building a new map
     * fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "mContent", mContent);
    }

    
    /**
     * Records the content type, replaces content_frame and keeps mContent in step, so mHandler and
     * onSaveInstanceState see the new screen. The menu is closed at once and again 50 ms later,
     * after the asynchronously committed replace has had a chance to run.
     */
    public void switchContent(Fragment fragment, String contentType) {
    	myApp.setCurrentContentType(contentType);
        mContent = fragment;
        getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, fragment)
        .commit();
        getSlidingMenu().showContent();    	
		new Handler().postDelayed(new Runnable(){
				public void run(){
					getSlidingMenu().showContent();
				}            
		 }, 50);
    }
    
    public void setBDMapHandler(Fragment bdmap) {
    	mBDMapHandler = bdmap;
    }
    
    public Fragment getBDMapHandler() {
    	return mBDMapHandler;
    }
    
    public void setGMapHandler(Fragment gmap) {
    	mGMapHandler = gmap;
    }
    
    public Fragment getGMapHandler() {
    	return mGMapHandler;
    }    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult...");
		super.onActivityResult(requestCode, resultCode, data);
		// Request 10021 with RESULT_OK installs the downloaded APK at updateApkPath/updateApkName.
		// The file is shared through a FileProvider whose authority is the package name plus
		// ".fileprovider", with read permission granted; any other result shows a toast.
		if (requestCode == 10021) {// 请求码
			if (resultCode == RESULT_OK) {
				File temp = new File(myApp.updateApkPath,myApp.updateApkName);
				//从文件中创建uri
				Uri fileUri = FileProvider.getUriForFile(MapShowActivity.this,this.getPackageName() + ".fileprovider",temp);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
				startActivity(intent);
			}
			else {
				BamToast.show(this, "未打开'安装未知来源'开关, 无法安装, 请打开后重试", 11);
			}
		}
	}

	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
	}

	/**
	 * Sends message 5 to the net/db thread; mHandler also calls this again after a valid app-check
	 * reply.
	 */
	private void isAutoLogin() {
		Message msg = new Message();
		msg.what = 5;
		netdbThread.sendMessage(msg);
	}	
	
	private void checkApp() {
		Message msg = new Message();
		msg.what = 15;
		netdbThread.sendMessage(msg);
	}
	
	/**
	 * Each of these three senders puts the count from the application under "count", using codes
	 * 59, 60 and 61, so the prompt counters persist between runs.
	 */
	private void setDBDisplayHoutaiCount() {
        Message msg = new Message();
        msg.what = 59;
                    
        Bundle data = new Bundle();
		data.putInt("count", myApp.getDisplayHoutaiCount());
		msg.setData(data);
		// send command
		netdbThread.sendMessage(msg);
	}
	
	private void setDBDisplayVerUpdateCount() {
        Message msg = new Message();
        msg.what = 60;
                    
        Bundle data = new Bundle();
		data.putInt("count", myApp.getdisplayVerUpdateCount());
		msg.setData(data);
		// send command
		netdbThread.sendMessage(msg);
	}
	
	private void setDBDisplayAPPCommentCount() {
        Message msg = new Message();
        msg.what = 61;
                    
        Bundle data = new Bundle();
		data.putInt("count", myApp.getdisplayCommentCount());
		msg.setData(data);
		// send command
		netdbThread.sendMessage(msg);
	}
	
	/**
	 * Stores {date, trackviewcount, trackviewlimit} as JSON under the "trackviewcount" config key.
	 * The date is today's yyyy-MM-dd in the device's default time zone; for example, 3 views
	 * against a limit of 5 is stored as 3 and 5. A JSONException while building is printed, and
	 * whatever fields were set are still saved.
	 */
	public void saveTrackViewCount() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");   
		String today = simpleDateFormat.format(new Date());

		JSONObject trackviewcount_jo = new JSONObject();
		try {
			trackviewcount_jo.put("date", today);
			trackviewcount_jo.put("trackviewcount", myApp.trackviewcount);
			trackviewcount_jo.put("trackviewlimit", myApp.commonUserTrackViewLimit_today);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String trackviewcount = trackviewcount_jo.toString();
        syscfgDAO.setConfigValue("trackviewcount", trackviewcount);
	}
    
    /**
     * Created when the activity object is constructed on the main thread, so replies from the
     * net/db thread are handled on the UI thread, where the dialogs, toasts and fragment calls
     * below are allowed.
     */
    final Handler mHandler = new Handler() { 
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
    		LocApplication appState;
    		appState = (LocApplication)getApplication();    		    		
    		            
            if(msg.what == 11) {    	/* login result */
                Bundle data = msg.getData();
                String curFUsername = data.getString("username");
                String curFUsernamedisplay = data.getString("alias");

                // On success with a new user the right menu's groups are cleared and its account
                // is replaced. If a non-map screen is showing, a fresh map fragment for the user
                // is switched in. Otherwise the existing map is pointed at the user.
                if(msg.arg1 == 1) {
                	if(!curFUsername.equals(appState.getUsername())){
			    		rightMenu.clearGroups();	
                		rightMenu.setMyAccountDisplay(curFUsername);
                	}

                	if(!(mContent instanceof BDMapShowFragment) && !(mContent instanceof GDMapShowFragment))	// another screen (e.g. 账号管理 → 切换用户) shows: back to the map first
                		switchContent(appState.getCurMapSel().equals("baidu") ? new BDMapShowFragment(curFUsername, curFUsernamedisplay, 0) : new GDMapShowFragment(curFUsername, curFUsernamedisplay, 0), appState.getCurMapSel() + "_map");
                	else if(appState.getCurMapSel().equals("baidu")) {
                    	if(mContent == null) Log.i(TAG, "DDDDDDDDDDDDDDDD");
                		// If the stored selection does not match the fragment's class, the cast
                		// fails and the catch uses the other class and corrects curMapSel, so
                		// later messages take the matching branch.
                		try {
        					((BDMapShowFragment)mContent).setWhoseMap(curFUsername);
                		}catch (ClassCastException ex) {
            				((GDMapShowFragment)mContent).setWhoseMap(curFUsername);
                			appState.setCurMapSel("gaode");
                		} 
                	}
                	else if(appState.getCurMapSel().equals("gaode")) {
                    	if(mContent == null) Log.i(TAG, "DDDDDDDDDDDDDDDD");
                		try {
        					((GDMapShowFragment)mContent).setWhoseMap(curFUsername);
                		}catch (ClassCastException ex) {
            				((BDMapShowFragment)mContent).setWhoseMap(curFUsername);
            				appState.setCurMapSel("baidu");
                		} 
                	}
                	
					// set the account alias display
    				rightMenu.setMyAccountAlias(curFUsernamedisplay);
    				setBarTitle(appState.getUserDisplay());
                	getSlidingMenu().showContent();
                	// request the group list
                	Message msg2 = new Message();
                	msg2.obj = "rightmenu";
                	msg2.what = 100;
        		
                	Bundle data2 = new Bundle();
                	data2.putString("username", curFUsername);
                	msg2.setData(data2);
        		
                	netdbThread.sendMessage(msg2);
                	
                }else if(msg.arg1 == 3) { /* network error */
                    // Failure toasts are shown only while the app is in the foreground.
                    if(Util.isAppForeground(getApplicationContext())){
                        Toast.makeText(MapShowActivity.this, curFUsername + " 登录失败, 请连接网络",
                                Toast.LENGTH_LONG).show();
                    }
                }else if(msg.arg1 == 2) { /* username / password wrong */
                    if(Util.isAppForeground(getApplicationContext())){
                        Toast.makeText(MapShowActivity.this, curFUsername + " 登录失败, 错误的用户名/密码!",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }else if(msg.what == 9) {	/* check app response */
                String checkInfo = (String)msg.obj;
            	Log.i(TAG, "NETDB_CHECKAPP_RSP "+checkInfo);

            	// A null or "FAILED" reply only resets the title. A JSON reply must have both
            	// "disableAPP" and "webdc" keys, since getString throws on a missing key and sends
            	// the code to the catch, which also resets the title. A valid reply triggers
            	// another isAutoLogin.
            	if(checkInfo != null && !checkInfo.equals("FAILED")) {
					JSONObject jobject = null;
	            	try {
						jobject = new JSONObject(checkInfo);
						String disableapp = jobject.getString("disableAPP");
						jobject.getString("webdc");
						
	                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	                    String today = simpleDateFormat.format(new Date());
	                    
	                    String lastShowDate = shp.getString("appinfoshowdate", null);
	                    if(lastShowDate == null || !(lastShowDate.equals(today))) {
	                    	Log.i(TAG, "disableapp: "+disableapp);
	                    }
						
						if(disableapp.contains("true")) {
						}
						isAutoLogin();
					}catch (JSONException e) {
						Log.e(TAG, "NETDB_CHECKAPP_RSP: "+checkInfo);
						e.printStackTrace();
						setBarTitle(appState.getCurUserDisplayName());
					}
            	}else {
            		setBarTitle(appState.getCurUserDisplayName());
            	}
			}else if (msg.what == 10) {	/* auto login response */
				String checkInfo = (String)msg.obj;
                        	    
				// contains is a substring test, so any reply holding "OK" counts as success. The
				// stored account is then copied onto the application and the right menu, and
				// autologin 1 resends the stored user and password as message 2.
				if (checkInfo.contains("OK")) {
					Bundle data = msg.getData();
					int autologin = data.getInt("autologin");
					String username = data.getString("username");
					String password = data.getString("password");
					String alias = data.getString("alias");
					String mobilecurent = data.getString("mobile");
					String email = data.getString("email");
					((LocApplication)getApplication()).setCurFUsername(username);
					((LocApplication)getApplication()).setUserAlias(alias);
					((LocApplication)getApplication()).setMobile(mobilecurent);
					((LocApplication)getApplication()).setEMail(email);
					((LocApplication)getApplication()).setCurUserAlias(alias);
					rightMenu.setMyAccountDisplay(username);
					rightMenu.setMyAccountAlias(alias);
					setBarTitle(appState.getCurUserDisplayName());
					if(autologin == 1) {
						// relogin with the stored account
						Message msgrelogin = new Message();
						msgrelogin.what = 2;
						Bundle dataloginstatus = new Bundle();
					
						dataloginstatus.putString("user", username);
						dataloginstatus.putString("password", password);
						msgrelogin.setData(dataloginstatus);
						netdbThread.sendMessage(msgrelogin);	
					}
				}
				else if (checkInfo.equals("NULL")){

					((LocApplication)getApplication()).setCurFUsername("anonymous");
					((LocApplication)getApplication()).setUserAlias("匿名用户");
					((LocApplication)getApplication()).setCurUserAlias("匿名用户");
					rightMenu.setMyAccountDisplay("未注册");
				}
					
			}else if (msg.what == 21) {	/* display latest errors */
				Bundle data = msg.getData();
				String title = data.getString("title");
				String content = data.getString("message");
				showLatestTooOld(title, content);
			}
        }
    }; 

	/**
	 * Wraps a Dialog built elsewhere; setDialog must be called before the fragment is shown,
	 * otherwise onCreateDialog returns null.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		private Dialog mDialog = null;

		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return mDialog;
		}
	}
	
}
