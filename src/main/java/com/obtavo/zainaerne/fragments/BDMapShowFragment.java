/*
 * Shows one user's or a whole group's recorded locations on a Baidu MapView, with paging buttons,
 * navigation hand-off, step counts, WeChat sharing and banner ads. onCreateView initialises the
 * map SDK, registers mHandler with the app's NetDBHandlerThread and sends it one location query
 * per user. Each reply comes back to mHandler as a what 47 message, which converts the coordinates
 * to BD-09, adds a marker and opens an info window. The buttons in serviceLsn send further
 * queries, and in group mode they also remove the drawn markers. Step counts are fetched over HTTP
 * on worker threads into the step_ fields and shown on the UI thread, while marker clicks and
 * info-window icons lead to nav_to and the start...Navi methods.
 */
package com.obtavo.zainaerne.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.LogoPosition;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.utils.CoordinateConverter;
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
import com.obtavo.zainaerne.activity.BaiduQuanjingActivity;
import com.obtavo.zainaerne.activity.CreateUserActivity;
import com.obtavo.zainaerne.activity.CustomDialog;
import com.obtavo.zainaerne.activity.DislikeDialog;
import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.activity.MapShowActivity;
import com.obtavo.zainaerne.activity.MarkerInfo;
import com.obtavo.zainaerne.activity.NetDBHandlerThread;
import com.obtavo.zainaerne.activity.StepNumberActivity;
import com.obtavo.zainaerne.activity.TTAdManagerHolder;
import com.obtavo.zainaerne.activity.TintedBitmapDrawable;
import com.obtavo.zainaerne.activity.Util;
import com.obtavo.zainaerne.model.GroupMemberInfo;
import com.obtavo.zainaerne.model.MyLatLng;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Implements UnifiedBannerADListener so the fragment itself can be passed as the listener when
 * getGDTBanner2 builds the Tencent banner; those callbacks only log.
 */
public class BDMapShowFragment extends Fragment implements UnifiedBannerADListener {
    private static final String TAG = "BDMapShowFragment";

	/**
	 * Connect timeout in milliseconds for every client built by getHttpclient; timeoutSocket is
	 * the matching read timeout.
	 */
	private static int timeoutConnection = 3000;
    private static int timeoutSocket = 5000;
    
	/**
	 * Static, so shared by every instance of the fragment: the constructor empties both lists,
	 * mHandler appends one MarkerInfo per accepted reply and one marker per drawn reply, and the
	 * query buttons remove the markers from the map before clearing the lists.
	 */
	public static List<Marker> mMapMarkerAll = new ArrayList<Marker>();
	public static List<MarkerInfo> mMarkerInfos = new ArrayList<MarkerInfo>();

	private Button getDBLatest;
	private Button getDBPre;
	private Button getDBNxt;
	private Button getToday;
	private Button getYesterday;
	private Button getBYesterday;
	private Button quickguide;
	/**
	 * Its view tag holds the name of the current map type, which serviceLsn reads and swaps to
	 * toggle between normal and satellite maps.
	 */
	private ImageView mapviewmode;
	/**
	 * Icon for the next marker; mHandler picks it per reply from the sender's position in the
	 * group member list.
	 */
	BitmapDescriptor bdmaker = null;
	BaiduMap mBaiduMap;
    InfoWindow mInfoWindow;
    private Marker mMapMarker;

    TintedBitmapDrawable tintedDrawable1;

	private TextView note;
	private TimerTask updateNoteTask;
	private Timer updateNoteTimer = new Timer();

	/**
	 * Application object, assigned in onCreateView; most methods read the user, group, cookie and
	 * ad settings from it, so they rely on the view having been created.
	 */
	LocApplication myApp;

	private Button wxShare;
	private Button service;
	
	private TextView tv_step;

    private IWXAPI wxapi;

    MapView mMapView = null;
    private int quickguideType = 0; // 0, no quickguide; 1, quickguide;

	private TextView popupText = null;
	private View viewCache = null;

	/**
	 * Cast from getActivity in onCreateView, so the host activity must be a MapShowActivity;
	 * setMapTitle does nothing while it is still null.
	 */
	MapShowActivity curActivity = null;

    /**
     * Current Tencent banner; getGDTBanner2 removes and destroys it before building a replacement.
     */
    UnifiedBannerView tencentadbv2 = null;
	private TTNativeExpressAd mTTNativeExpressAd = null;

	ViewGroup bannerContainer;  // ad banner container

	/**
	 * 0 means a single user's map; any other value selects the group whose members are looked up
	 * in myApp.groupMemberCollection_rm and drawn together.
	 */
	private int groupID;
	String displayName = null;
	String curUsername = null;
	
	/**
	 * Last step record parsed by getServerLatestStep or getServerDayStep on a worker thread; read
	 * on the UI thread to fill tv_step and passed to StepNumberActivity when the step text is
	 * clicked. They stay null or 0 until a fetch succeeds.
	 */
	String step_username = null;
	String step_thedate = null;
	int step_step = 0;
	int step_timestamp = 0;

	/**
	 * One entry per group member, in the same order as myApp.childList_groupMember_rm; mHandler
	 * and the previous and next buttons use the shared index to match a reply or a start time to
	 * its member. Latitude and longitude are BD-09 values in millionths of a degree and stay 0
	 * until the member's first reply.
	 */
	List<MyLocationData> childList_groupLocationData;
	/**
	 * Last location reply accepted by mHandler; in single-user mode its start time anchors the
	 * previous and next queries.
	 */
	MyLocationData myLocData = null;
	
	/**
	 * Shared database worker taken from myApp; queries go to it as what 4 messages and its replies
	 * come back through the handler set with setBDMapQueryHandler.
	 */
	private NetDBHandlerThread netdbThread = null;

	/**
	 * Keeps the user, alias and group, empties the static marker lists and retains the instance
	 * across configuration changes. For a group the title gets the id in full-width brackets, so
	 * alias abc with gID 12 becomes abc（12）; otherwise displayName stays the alias as given.
	 */
	@SuppressLint({"NewApi", "ValidFragment"})
	public BDMapShowFragment(String whoseMap, String aliasname, int gID)
	{
		groupID = gID;
		if (whoseMap == null)
			Log.i(TAG, "BDMapShowFragment whoseMap is null");
		if (aliasname == null)
			Log.i(TAG, "BDMapShowFragment aliasname is null");
		Log.i(TAG, "BDMapShowFragment for user: " + whoseMap + ", displayName: " + aliasname);

		curUsername = whoseMap;
		displayName = aliasname;
		mMapMarkerAll.clear();
		mMarkerInfos.clear();
		setRetainInstance(true);

		if (groupID != 0) {
			displayName += "（"+groupID+"）";
		}
		else
			displayName = aliasname;
	}

	/**
	 * No-argument constructor the framework uses when it recreates a fragment; it yields an empty
	 * user name and group 0, a single-user map.
	 */
	public BDMapShowFragment()
	{
		this("", "", 0);
	}

	/**
	 * Switches the user whose map is shown; a null name is ignored. myApp is only assigned in
	 * onCreateView, so this must run after the view exists. The display name is replaced only when
	 * the new user is the signed-in one; for anyone else the old title text remains.
	 */
	public void setWhoseMap(String whoseMap) {
		Log.i(TAG, "setWhoseMap to user: " + whoseMap);
		if (whoseMap == null)
			return;
		curUsername = whoseMap;
		if (curUsername.equals(myApp.getUsername()))
			displayName = myApp.getUserDisplay();
	}
    /**
     * Receives query replies from the NetDBHandlerThread once onCreateView registers it. Every
     * message first dismisses the loading dialog; only what 47 replies whose text contains OK are
     * drawn, and their Bundle must carry username, latitude and longitude in millionths of a
     * degree, source, startTime, endTime, sync, timezone and detector.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Util.dismissLoadingDialog(getContext());
            
            String response;

            response = (String) msg.obj;
            // A reply without text stops here, after the loading dialog has already been closed.
            if (response == null)
                return;
            if (msg.what == 47)
            {
                List<MyLocationData> locations;
                
                Bundle messData = msg.getData();
                String user = messData.getString("username");
                String positionDisplayname = null;

                Log.i(TAG, "response of location query " + response + ", curUsername is " + curUsername +
                		", user is " + user + ", latitude is " + messData.getInt("latitude") + ", longitude is " + messData.getInt("longitude") +
                		", startTime is " + messData.getLong("startTime") +
                		", endTime is " + messData.getLong("endTime") +
                		", detector is " + messData.getString("detector") +
                		", groupID is " + groupID);

                // In group mode the marker colour comes from the sender's index in the member
                // list; for a single-user map positionDisplayname stays null and the first icon is
                // used.
                if (groupID != 0) {

                    // i ends as the sender's index, or as the list size when the sender is not in
                    // the list.
                    int i = 0;
                    for (GroupMemberInfo memberInfo : (List<GroupMemberInfo>)myApp.childList_groupMember_rm) {
                        if (memberInfo.getUsername().equals(user)) {
                            // The label follows RightMenuAdapter's rule for member names, built
                            // from username, alias, own comment and name card.
                            positionDisplayname = RightMenuAdapter.getMemDisplayName(memberInfo.getUsername(), memberInfo.getAlias(), memberInfo.getMyComment(), memberInfo.getNameCard());
                            break;
                        }
                        i++;
                    }

                    // Ten icons cycle by index: the third member (i 2) gets icon_bdmapmaker_2 and
                    // the eleventh (i 10) wraps back to icon_bdmapmaker_0.
                    switch (i%10) {
                        case 0:
                            bdmaker = BitmapDescriptorFactory.fromResource(R.drawable.icon_bdmapmaker_0);
                            break;
                        case 1:
                            bdmaker = BitmapDescriptorFactory.fromResource(R.drawable.icon_bdmapmaker_1);
                            break;
                        case 2:
                            bdmaker = BitmapDescriptorFactory.fromResource(R.drawable.icon_bdmapmaker_2);
                            break;
                        case 3:
                            bdmaker = BitmapDescriptorFactory.fromResource(R.drawable.icon_bdmapmaker_3);
                            break;
                        case 4:
                            bdmaker = BitmapDescriptorFactory.fromResource(R.drawable.icon_bdmapmaker_4);
                            break;
                        case 5:
                            bdmaker = BitmapDescriptorFactory.fromResource(R.drawable.icon_bdmapmaker_5);
                            break;
                        case 6:
                            bdmaker = BitmapDescriptorFactory.fromResource(R.drawable.icon_bdmapmaker_6);
                            break;
                        case 7:
                            bdmaker = BitmapDescriptorFactory.fromResource(R.drawable.icon_bdmapmaker_7);
                            break;
                        case 8:
                            bdmaker = BitmapDescriptorFactory.fromResource(R.drawable.icon_bdmapmaker_8);
                            break;
                        case 9:
                            bdmaker = BitmapDescriptorFactory.fromResource(R.drawable.icon_bdmapmaker_9);
                            break;
                        default:
                            break;
                    }
                }
                else
                    bdmaker = BitmapDescriptorFactory.fromResource(R.drawable.icon_bdmapmaker_0);


                // A reply counts as found when its text contains OK anywhere; otherwise only the
                // icon choice above has happened and nothing else changes.
                if (response.contains("OK"))
                {
                    myLocData =  new MyLocationData(messData.getString("username"),
                            messData.getInt("latitude"),
                            messData.getInt("longitude"),
                            messData.getString("source"),
                            messData.getLong("startTime"),
                            messData.getLong("endTime"),
                            messData.getInt("sync"),
                            messData.getString("timezone"),
                            messData.getString("detector")
                    );
                    
                	// Stored values are millionths of a degree, so 39908693 becomes 39.908693. All
                	// three copies start equal; only ll_bd09ll is converted for drawing, while
                	// myll or the GCJ-02 result is what MarkerInfo keeps for navigation.
                	LatLng ll_wgs84 = new LatLng((double)myLocData.getLatitude() / 1E6,
    						(double)myLocData.getLongitude() / 1E6);
                	LatLng ll_bd09ll = new LatLng((double)myLocData.getLatitude() / 1E6,
    						(double)myLocData.getLongitude() / 1E6);
                    MyLatLng myll = new MyLatLng((double)myLocData.getLatitude() / 1E6,
                            (double)myLocData.getLongitude() / 1E6);
                    MarkerInfo markerInfo;

                	// Fixes tagged google or apple are WGS-84: the marker position is converted
                	// from GPS to BD-09, and MarkerInfo keeps a GCJ-02 copy so navigation apps
                	// receive gcj02 coordinates.
                	if (messData.getString("detector").equals("google") || messData.getString("detector").equals("apple"))
                    {
                        CoordinateConverter converter  = new CoordinateConverter();
                        converter.from(CoordinateConverter.CoordType.GPS);
                        converter.coord(ll_bd09ll);
                        ll_bd09ll = converter.convert();
                        MyLatLng gcj02 = Util.convertGPS2GCJ02(curActivity, ll_wgs84.latitude, ll_wgs84.longitude);
                        markerInfo =
                                new MarkerInfo(myLocData.getUsername(),
                                        positionDisplayname,
                                        gcj02.latitude,
                                        gcj02.longitude,
                                        myLocData.getSource(),
                                        myLocData.getStartTime(),
                                        myLocData.getEndTime(), myLocData.getSync(), myLocData.getTimeZone());
                        markerInfo.setCoordType("gcj02");
	            	}
                    else if (messData.getString("detector").equals("baidu_gcj02"))
                	{
                    	// GCJ-02 input is converted from COMMON to BD-09 for drawing, while
                    	// MarkerInfo keeps the raw GCJ-02 values tagged gcj02.
                    	CoordinateConverter converter  = new CoordinateConverter();
						converter.from(CoordinateConverter.CoordType.COMMON);
						converter.coord(ll_bd09ll);
						ll_bd09ll = converter.convert();

                        markerInfo =
                                new MarkerInfo(myLocData.getUsername(),
                                        positionDisplayname,
                                        myll.latitude,
                                        myll.longitude,
                                        myLocData.getSource(),
                                        myLocData.getStartTime(),
                                        myLocData.getEndTime(), myLocData.getSync(), myLocData.getTimeZone());
                        markerInfo.setCoordType("gcj02");
					}
                    else if (messData.getString("detector").equals("gaode_gcj02"))
                	{
                    	// Same handling as baidu_gcj02: BD-09 for the marker, raw GCJ-02 in
                    	// MarkerInfo.
                    	CoordinateConverter converter  = new CoordinateConverter();
						converter.from(CoordinateConverter.CoordType.COMMON);
						converter.coord(ll_bd09ll);
						ll_bd09ll = converter.convert();

                        markerInfo =
                                new MarkerInfo(myLocData.getUsername(),
                                        positionDisplayname,
                                        myll.latitude,
                                        myll.longitude,
                                        myLocData.getSource(),
                                        myLocData.getStartTime(),
                                        myLocData.getEndTime(), myLocData.getSync(), myLocData.getTimeZone());
                        markerInfo.setCoordType("gcj02");
					}
                	else
                	{
                        // Any other detector is taken as already BD-09: nothing is converted and
                        // the info is tagged bd09ll, which makes nav_to offer web navigation.
                        markerInfo =
                                new MarkerInfo(myLocData.getUsername(),
                                        positionDisplayname,
                                        myll.latitude,
                                        myll.longitude,
                                        myLocData.getSource(),
                                        myLocData.getStartTime(),
                                        myLocData.getEndTime(), myLocData.getSync(), myLocData.getTimeZone());
                        markerInfo.setCoordType("bd09ll");
                	}
                    // Recorded before the map checks below, so an entry is kept even when no
                    // marker gets drawn for it.
                    mMarkerInfos.add(markerInfo);

					MapStatusUpdate u;

					if (messData.getString("timezone").equalsIgnoreCase("Asia/Shanghai") ||
						messData.getString("timezone").equalsIgnoreCase("Asia/Chongqing")) {
					}

					// For a group, the sender's slot in childList_groupLocationData is updated and
					// the camera is fitted around every member seen so far; a single user is
					// centred at zoom 16.
					if (groupID != 0) {
						int counter = 0;

						// Every slot whose member has this username is updated, stored as
						// truncated BD-09 millionths of a degree; counter keeps the index shared
						// with childList_groupLocationData.
						for (GroupMemberInfo memberInfo : (List<GroupMemberInfo>)myApp.childList_groupMember_rm) {
							if (memberInfo.getUsername().equals(user)) {
								childList_groupLocationData.get(counter).setLatitude((int)(ll_bd09ll.latitude*1E6));
								childList_groupLocationData.get(counter).setLongitude((int)(ll_bd09ll.longitude*1E6));
								childList_groupLocationData.get(counter).setStartTime(messData.getLong("startTime"));
							}
							counter++;
						}

						locations = childList_groupLocationData;
						
					    List<Integer> latitudeList = new ArrayList<Integer>();
					    List<Integer> longitudeList = new ArrayList<Integer>();
						
						// Members still at 0,0 have not replied yet and are left out of the
						// bounds.
						for (int i = 0; i < locations.size(); i++) {
		                    if (locations.get(i).getLatitude() != 0 || locations.get(i).getLongitude() != 0) {
								int latitude = locations.get(i).getLatitude();
								int longitude = locations.get(i).getLongitude();
								latitudeList.add(latitude);
								longitudeList.add(longitude);
			            		Log.i(TAG, "!!! latitudeList " + latitudeList.size() + ", longitudeList " + longitudeList.size());
			            		Log.i(TAG, "!!! add latitude " + latitude + ", longitude " + longitude);
		                    }
						}
						
						// The diagonal of the bounding box is measured with
						// Location.distanceBetween, which writes metres into distance[0]; the
						// camera aims at the box centre.
						double maxLatitude = (double) Collections.max(latitudeList)/1E6;
						double minLatitude = (double) Collections.min(latitudeList)/1E6;
						double maxLongitude = (double) Collections.max(longitudeList)/1E6;
						double minLongitude = (double) Collections.min(longitudeList)/1E6;
						float  distance[] = new float[1];
						Location.distanceBetween(maxLatitude, maxLongitude, minLatitude, minLongitude, distance);
						
						LatLng middle = new LatLng((maxLatitude+minLatitude)/2, (maxLongitude+minLongitude)/2);
						// map scale in metres per zoom step, used to fit all members on screen
						int []scales = new int [] {10,20,50,100,200,500,1000,2000,5000,10000,20000,25000,50000,100000,200000,500000,1000000,2000000};
						int zoomlevel = 3; // beyond the widest scale: the widest level

						Log.i("info","maxLatitude=="+maxLatitude+";minLatitude=="+minLatitude+";maxLongitude=="+maxLongitude+";minLongitude=="+minLongitude);
						Log.i("info","distance=="+distance[0]);
						// The first scale longer than the diagonal sets the zoom to 23 minus its
						// index: a 3000 m diagonal first fits 5000 at index 8, giving 15; a lone
						// member gives 0 m and index 0, so 23; 2000000 m or more matches nothing
						// and keeps 3.
						for (int i = 0; i < scales.length; i++) {
							if ((scales[i]-distance[0]) > 0) {
								zoomlevel = (18 - i) + 5;
								break;
							}
						}
						Log.i("info", "zoomlevel = " + zoomlevel + ", positionDisplayname is " + positionDisplayname);
						u = MapStatusUpdateFactory.newLatLngZoom(middle, zoomlevel);
					}
					else
					{
						u = MapStatusUpdateFactory.newLatLngZoom(ll_bd09ll, 16);
					}

					// Nothing is drawn unless the map exists and the app's current content type is
					// baidu_map.
					if (mBaiduMap != null) {
						String currentContentType = myApp.getCurrentContentType();

						if (currentContentType.equals("baidu_map")) {
							mBaiduMap.animateMapStatus(u);
							Log.i(TAG, "jump to new location.");

							// The MarkerInfo rides in the marker's extra Bundle under the key
							// info, so the marker click listener can rebuild the info window from
							// the marker alone.
							MarkerOptions option = new MarkerOptions()
									.position(ll_bd09ll)
									.icon(bdmaker)
									.zIndex(9).draggable(true);
							Bundle bd = new Bundle();
							bd.putSerializable("info", markerInfo);
							option.extraInfo(bd);
							mMapMarker = (Marker) mBaiduMap.addOverlay(option);

							mMapMarkerAll.add(mMapMarker);

							showMarkInfo(markerInfo, ll_bd09ll);

						}
					}
                }
            }
        }
    };
	
	// Refreshes the status note and the quick sign-up button, then stops the timer
    Handler updateNoteHandler = new Handler() {
        // Rebuilds the note from empty each time, adding one line per condition found: no network,
        // a signed-in user in no group, an unregistered or anonymous user, or GPS switched off.
        public void handleMessage(Message msg){
            note.setText("");
            try {
                if (!NetDBHandlerThread.isNetworkAvailable()) {
                    note.setText(note.getText() + ">>>网络不通，无法分享实时位置。\n");
                }
                // A user counts as registered when the name is not null, not empty and not
                // anonymous; the same test drives quickguide here and in onCreateView.
                if ((myApp.getUsername() != null) && (!myApp.getUsername().equals("")) && !myApp.getUsername().equals("anonymous")) {
                    if (myApp.getGroups() == 0)
                        note.setText(note.getText() + ">>>未加入任何群组，加入或者新建一个家庭群。\n");
                }
                else
                {
                    note.setText(note.getText() + ">>>尚未注册，注册后您将可以与家人实时分享位置。\n");
                }
                Activity activity = getActivity();
                // The fragment may already be detached when the timer fires, so the GPS check is
                // skipped without an activity.
                if (activity != null) {
					LocationManager locmanager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
					if (!locmanager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) note.setText(note.getText() + ">>>GPS未打开，家人将无法知道您的位置。\n");
				}
            }
            catch (NullPointerException e)
            {
				e.printStackTrace();
			}
            // An empty note is hidden so it takes no space; any line makes it visible.
            if (note.getText().equals("")) {
                note.setVisibility(View.GONE);
            }
            else
                note.setVisibility(View.VISIBLE);

            if ((myApp.getUsername() != null) && (!myApp.getUsername().equals("")) && !myApp.getUsername().equals("anonymous")) {
                quickguide.setVisibility(View.GONE);
                quickguideType = 0;
            }
            else  {
                quickguide.setText(R.string.quicksignup);
                quickguide.setVisibility(View.VISIBLE);
                quickguideType = 1;
            }

            // Cancelling here makes the note run once, about two seconds after the view is
            // created; a cancelled Timer cannot be scheduled again, which is why onCreateView
            // builds a new one when schedule throws.
            updateNoteTimer.cancel();
        }
    };
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.e(TAG, "onAttach is called. // 这个方法你可以获取到父Activity的引用。");
	}

	/**
	 * The Baidu MapView must receive the fragment's destroy, pause and resume calls to release and
	 * restart its rendering; mMapView is set in onCreateView, so these assume the view was
	 * created.
	 */
	@Override
	public void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}
	@Override
	public void onResume() {
		mMapView.onResume();
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Looks for BGService by its full class name among at most 30 running services reported by
	 * ActivityManager; if it is not among them it counts as not running.
	 */
	public static boolean isServiceRun(Context context) {
	    ActivityManager manager = (ActivityManager) context
	            .getSystemService(android.content.Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningServiceInfo> runningServices = manager
	            .getRunningServices(30);
	    for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
		    String serviceClassName = runningServiceInfo.service.getClassName();
		    if (serviceClassName.equals("com.obtavo.zainaerne.activity.BGService")) {
		        return true;
		    }
	    }
	    return false;
	}


	/**
	 * Shows displayName as the activity's bar title with a red title colour; skipped until
	 * onCreateView has set curActivity.
	 */
	void setMapTitle() {
		if (curActivity == null) return;
		curActivity.setTitleColor(Color.RED);
		curActivity.setBarTitle(displayName);
	}

    /**
     * Creates the WeChat API object and registers the app id with it; sendToWeiXin needs wxapi, so
     * this runs in onCreateView before any share button can be pressed.
     */
    private void initWx(){
    	wxapi = WXAPIFactory.createWXAPI(getContext(), "YOUR_WX_APP_ID", true);
		wxapi.registerApp("YOUR_WX_APP_ID");
    } 

	/**
	 * Shares an image: on a worker thread it downloads a fixed picture, wraps it as both the
	 * message image and its thumbnail, and sends the request to the WeChat scene given by wxScene
	 * (chat, timeline or favourites, as chosen in serviceLsn). If the download returns null
	 * nothing is sent. After sending, myApp.WX_action_code is set to 1.
	 */
	public void sendToWeiXin(final String title, final String shareUrl, final String description, final int wxScene) {
		Log.i(TAG, "sendToWeiXin...");
        new Thread(new Runnable() {      // download the share image and send it to WeChat in the background
            @Override
            public void run() {
        		byte[] data = Util.getHtmlByteArray("http://static.example/weixinshare.png");
    			if (data != null) {
    				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
    				WXImageObject imageObject = new WXImageObject(bmp);
    				WXMediaMessage msg = new WXMediaMessage();
    				msg.mediaObject = imageObject;
    				msg.thumbData = Util.bmpToByteArray(bmp, true);
    				
    				SendMessageToWX.Req req = new SendMessageToWX.Req();
    				req.transaction = "supplier";
    				req.message = msg;
    				req.scene = wxScene;
    				
    				wxapi.sendReq(req);

    				myApp.WX_action_code = 1;
    				Log.i(TAG, "shareWeixin...");
        		}
        		else
        			Log.i(TAG, "shareWeixin...data is null");
            }
        }).start();
	}

	/**
	 * Builds the map screen and starts its data flow. The SDK is initialised before the layout
	 * holding the MapView is inflated, as the Baidu SDK requires. Then the buttons are bound to
	 * serviceLsn, mHandler is registered with the database thread before any query is sent,
	 * location and step queries go out, BGService is started if absent, the note timer is
	 * scheduled and ads are loaded a second later.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		curActivity = (MapShowActivity)getActivity();
		SDKInitializer.initialize(curActivity.getApplication());
		myApp = (LocApplication) curActivity.getApplication();
		netdbThread = myApp.getNetdbThread();
		
		final View rootView = inflater.inflate(R.layout.baidumap_view, container, false);
		mMapView = (MapView) rootView.findViewById(R.id.bmapsView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMyLocationEnabled(true);

		// Zoom is kept between 3 and 20; the fit-to-group levels computed in mHandler run from 3
		// up to 23.
		mBaiduMap.setMaxAndMinZoomLevel(20, 3);

        // The zoom controls are placed only once the map has loaded, 130 px from the right edge
        // and 250 px above the vertical middle: on a 1080 x 1920 screen that is the point (950,
        // 710).
        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				display.getMetrics(dm);
				int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;
                mMapView.setZoomControlsPosition(new Point(screenWidth - 130, screenHeight/2 - 250));
            }
        });
		mMapView.setLogoPosition(LogoPosition.logoPostionleftTop);
		
		// Default single-user icon; mHandler replaces it for each reply.
		bdmaker = BitmapDescriptorFactory.fromResource(R.drawable.icon_bdmapmaker_0);
		
		// initial map centre
		LatLng point = new LatLng(39.908693, 116.397479);
		// The camera starts on a fixed point at zoom 0 until the first reply moves it.
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(point, 0);
		mBaiduMap.animateMapStatus(u);
		
		getDBLatest = (Button) rootView.findViewById(R.id.getDBLatest);
		// setAlpha takes 0 to 255, so 100 leaves the background about 39% opaque and 120 about
		// 47%.
		getDBLatest.getBackground().setAlpha(100);
		getDBPre = (Button) rootView.findViewById(R.id.getPrevious);
		getDBPre.getBackground().setAlpha(120);
		getDBNxt = (Button) rootView.findViewById(R.id.getNext);
		getDBNxt.getBackground().setAlpha(120);
		getToday = (Button) rootView.findViewById(R.id.getToday);
		getToday.getBackground().setAlpha(120);
		getYesterday = (Button) rootView.findViewById(R.id.getYesterday);
		getYesterday.getBackground().setAlpha(120);
		getBYesterday = (Button) rootView.findViewById(R.id.getBYesterday);
		getBYesterday.getBackground().setAlpha(120);

		quickguide = (Button) rootView.findViewById(R.id.quickguide);
		quickguide.getBackground().setAlpha(100);
		
		tv_step = (TextView) rootView.findViewById(R.id.step);
		tv_step.setClickable(true);
		// The step text acts as a button: its click reaches serviceLsn under R.id.step and opens
		// StepNumberActivity.
		tv_step.setOnClickListener(serviceLsn);
		tv_step.getBackground().setAlpha(180);

		wxShare = (Button) rootView.findViewById(R.id.wxShare);
		wxShare.getBackground().setAlpha(120);
		service = (Button) rootView.findViewById(R.id.service);
		service.getBackground().setAlpha(120);
		mapviewmode = (ImageView) rootView.findViewById(R.id.mapviewmode);
		mapviewmode.setClickable(true);

		initWx();
		
        if ((myApp.getUsername() != null) && (!myApp.getUsername().equals("")) && !myApp.getUsername().equals("anonymous")) {
            quickguide.setVisibility(View.GONE);
            quickguideType = 0;
        }
        else  {
            quickguide.setText(R.string.quicksignup);
            quickguide.setVisibility(View.VISIBLE);
			quickguideType = 1;
        }
        
        note = (TextView) rootView.findViewById(R.id.note);
		
		getDBLatest.setOnClickListener(serviceLsn);
		getDBPre.setOnClickListener(serviceLsn);
		getDBNxt.setOnClickListener(serviceLsn);
		getToday.setOnClickListener(serviceLsn);
		getYesterday.setOnClickListener(serviceLsn);
		getBYesterday.setOnClickListener(serviceLsn);

		quickguide.setOnClickListener(serviceLsn);
		
		wxShare.setOnClickListener(serviceLsn);
		service.setOnClickListener(serviceLsn);
		mapviewmode.setOnClickListener(serviceLsn);

		viewCache = curActivity.getLayoutInflater().inflate(R.layout.custom_text_view, null);
		popupText = (TextView) viewCache.findViewById(R.id.textcache);
		popupText.setTextColor(getResources().getColor(R.color.map_loc_color));
		popupText.setText("当前位置");
		popupText.setBackgroundResource(R.drawable.popup);
		
		// Registered before the queries below so their replies are delivered to mHandler;
		// serviceLsn registers it again on every click.
		netdbThread.setBDMapQueryHandler(mHandler);

		// For a group, one placeholder per member is created in member order before any query goes
		// out, so mHandler finds the slot it indexes. Each member then gets its own what 4 query
		// with arg1 2, the same code the latest button sends.
		if (groupID != 0) {
			Util.showLoadingDialog(getContext());
			childList_groupLocationData = new ArrayList<MyLocationData>();
			// childList_groupMember_rm is an app-wide field; it is reset here to this group's
			// members, and mHandler and the button loops read it, so its order must stay unchanged
			// while the map is shown.
			myApp.childList_groupMember_rm = myApp.groupMemberCollection_rm.get(groupID);
			for (GroupMemberInfo memberinfo : (List<GroupMemberInfo>)myApp.childList_groupMember_rm) {
				MyLocationData  groupLatestLocation =
						new MyLocationData(memberinfo.getUsername(), 0, 0, "", 0L, 0L, 0, "", "");
				childList_groupLocationData.add(groupLatestLocation);
				Message message = new Message();
				message.what = 4;
				message.arg1 = 2;
				message.obj = memberinfo.getUsername();
				netdbThread.sendMessage(message);
				Log.i(TAG, "get latest location from database of " + memberinfo.getUsername());
			}
		}
		else {
			Util.showLoadingDialog(getContext());
			Message message = new Message();
			message.what = 4;
			message.arg1 = 2;
			message.obj = curUsername;
			netdbThread.sendMessage(message);
			Log.i(TAG, "get latest location from database of " + curUsername);
		}

		// Returning true consumes the click; a marker without extra info is ignored.
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				//获得marker中的数据
				if (marker.getExtraInfo() != null) {
					final MarkerInfo info = (MarkerInfo) marker.getExtraInfo().get("info");
					showMarkInfo(info, marker.getPosition());
				}
				return true;
			}
		});

		// BGService is started only if isServiceRun cannot find it; Android O and later require
		// startForegroundService for this start.
		if (!BDMapShowFragment.isServiceRun(curActivity)) {
			Log.i(TAG, "isServiceRun false, start BGService...");
			Intent intent = new Intent(curActivity, BGService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				curActivity.startForegroundService(intent);
			} else {
				curActivity.startService(intent);
			}
		}

		setMapTitle();

		// updating the note
		updateNoteTask = new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the Timer's own thread, so it only posts a message and
				// leaves all view work to updateNoteHandler.
				Message message = new Message();
				message.what = 1;
				updateNoteHandler.sendMessage(message);
			}
		};

		// First run after 2000 ms, repeating every 2000 ms until the handler cancels the timer. If
		// this instance's Timer was already cancelled, for example when the retained fragment's
		// view is created again, schedule throws IllegalStateException and a new Timer takes the
		// task.
		try {
			updateNoteTimer.schedule(updateNoteTask,2000,2000); 
		}
		catch (IllegalStateException e) {
			updateNoteTimer = new Timer();
			updateNoteTimer.schedule(updateNoteTask,2000,2000); 
		}

		// Group markers show each member's latest reading, which may be from different times, so a
		// long toast points this out on group maps.
		if (groupID != 0)
			Toast.makeText(curActivity, "请注意：地图所示不是群成员同一时刻的位置，请点击定位图标查看时间。", Toast.LENGTH_LONG).show();


		// One second after the view is built a banner is loaded, only when ads are switched on and
		// isUserExpired returns true; adBDMapBannerPlat picks the ad network, and the value baidu
		// loads nothing.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				Log.i(TAG, "adAllSwitchOn is " + myApp.adAllSwitchOn + ", adBDMapBannerPlat is " + myApp.adBDMapBannerPlat + ", isUserExpired " + myApp.isUserExpired());
				if (myApp.adAllSwitchOn && myApp.isUserExpired()) {
					if (myApp.adBDMapBannerPlat.equals("tencent")) {
						bannerContainer = (ViewGroup) rootView.findViewById(R.id.adsBanner);
						getGDTBanner2().loadAD();
					} else if (myApp.adBDMapBannerPlat.equals("baidu")) {
					} else if (myApp.adBDMapBannerPlat.equals("chuanshanjia")) {
						bannerContainer = (ViewGroup) rootView.findViewById(R.id.adsBanner);
						TTAdNative mTTAdNative = TTAdManagerHolder.get().createAdNative(getContext());
						DisplayMetrics dm = new DisplayMetrics();
						WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						display.getMetrics(dm);
						int screenWidth = dm.widthPixels;
						int screenHeight = dm.heightPixels;
						// The ad is requested at the full screen width in pixels with height 0 and
						// with 640 x 320 images; up to three ads may come back but only the first
						// is used.
						AdSlot adSlot = new AdSlot.Builder()
								.setCodeId(myApp.chuanshanjiaADBDMapBannerPosID)
								.setSupportDeepLink(true)
								.setAdCount(3)
								.setExpressViewAcceptedSize(screenWidth, 0)
								.setImageAcceptedSize(640, 320)
								.build();
						mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
							@Override
							public void onError(int code, String message){
								// On a load error the container is emptied so no earlier banner
								// stays on screen.
								bannerContainer.removeAllViews();
							}
							@Override
							public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
								if (ads == null || ads.size() == 0){
									return;
								}
								mTTNativeExpressAd = ads.get(0);
								// 30*1000 is 30000 ms between slides; the view only reaches the
								// container once rendering succeeds in bindAdListener.
								mTTNativeExpressAd.setSlideIntervalTime(30*1000);
								bindAdListener(mTTNativeExpressAd);
								mTTNativeExpressAd.render();
							}
						});
					}
				}
			}
		}, 1000);

		// Step count for the shown user or group is fetched once here; the latest button fetches
		// it again.
		getServerLatestStep(groupID, curUsername);
		
		return rootView;
	}
	
	/**
	 * Wires the rendered ad into bannerContainer: onRenderSuccess swaps in the rendered view, the
	 * dislike callback removes it, and a download listener is added only for ads whose interaction
	 * type is a download; the other callbacks only log.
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
				Log.e("ExpressView","render fail:"+(System.currentTimeMillis()));
				Log.i(TAG, msg + " code:" + code);
			}

			@Override
			public void onRenderSuccess(View view, float width, float height) {
				//返回view的宽高 单位 dp
				Log.i(TAG, "渲染成功");
				bannerContainer.removeAllViews();
				bannerContainer.addView(view);
			}
		});

		//dislike设置
		bindDislike(ad, false);

		if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
			return;
		}
		ad.setDownloadListener(new TTAppDownloadListener() {
			@Override
			public void onIdle() {
				Log.i(TAG,"点击开始下载");
			}

			@Override
			public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

			}

			@Override
			public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
				Log.i(TAG,"下载暂停，点击继续");
			}

			@Override
			public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
				Log.i(TAG,"下载失败，点击重新下载");
			}

			@Override
			public void onDownloadFinished(long totalBytes, String fileName, String appName) {
				Log.i(TAG,"点击安装");
			}

			@Override
			public void onInstalled(String fileName, String appName) {
				Log.i(TAG,"安装完成，点击图片打开");
			}
		});
	}

	/**
	 * With customStyle false, as bindAdListener passes, the SDK's built-in dislike popup is used
	 * and choosing a reason empties the banner container. With customStyle true a DislikeDialog
	 * over the ad's filter words is used instead, and nothing is set when the ad has none.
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
				Log.i(TAG,"点击 "+value);
				//用户选择不喜欢原因后，移除广告展示
				bannerContainer.removeAllViews();
			}

			@Override
			public void onCancel() {
				Log.i(TAG,"点击取消 ");
			}

			@Override
			public void onRefuse() {

			}
		});
	}
    // Tencent
    private UnifiedBannerView getGDTBanner2() {
		// An earlier banner is taken out of the container and destroyed before a new one is built,
		// so repeated calls keep a single banner view.
		if (tencentadbv2 != null) {
			this.bannerContainer.removeView(tencentadbv2);
			tencentadbv2.destroy();
        }
		//第一步：调用UnifiedBannerView的构造函数，得到一个UnifiedBannerView对象
		tencentadbv2 = new UnifiedBannerView(curActivity,
				myApp.tencentADAPPID,
				myApp.tencentADBDMapBannerPosID,
				this);
		//第二步：将UnifiedBannerView对象添加到广告容器里
		tencentadbv2.setRefresh(8);
        this.bannerContainer.addView(tencentadbv2, getUnifiedBannerLayoutParams());
        return tencentadbv2;
    }
    /**
     * Height is the width divided by 6.4 and rounded: a 1080 px wide screen gives a 1080 x 169
     * banner.
     */
    private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
    	Point screenSize = new Point();
    	curActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);
    	return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4F));
    }
    /**
     * Tencent banner callbacks for the listener passed in getGDTBanner2; each one only logs.
     */
    @Override
    public void onNoAD(AdError adError) {
    	Log.i(TAG, String.format(Locale.getDefault(),
				"gdt banner2 onNoAD, error code: %d, error msg: %s",adError.getErrorCode(), adError.getErrorMsg()));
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
		Log.i(TAG, "gdt banner2 onADClicked : " );
	}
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

	
    /**
     * Opens the info window for a marker at ll with a y offset of -47; called for each newly added
     * marker and from the marker click listener.
     */
    private void showMarkInfo(MarkerInfo info, LatLng ll) {
        Log.i(TAG, "showMarkInfo...");
        
        Button button = new Button(curActivity.getApplicationContext());
        button.setTextColor(Color.BLUE);
        button.setBackgroundResource(R.drawable.popup);
        if (groupID != 0)
        	button.setText(MarkerInfo.getInfoString(info.getDisplayname(), info.getStartTime(), info.getEndTime(), 
        			info.gettimezone()));
        else
            button.setText(MarkerInfo.getInfoString(info.getStartTime(), info.getEndTime(), info.gettimezone()));

		InfoWindow infoWindow = new InfoWindow(getInfoWindowView(info), ll, -47);
        mBaiduMap.showInfoWindow(infoWindow);
    }

    /**
     * Builds the window from the bdmap_info layout: the text is built from start time, end time
     * and time zone, with the member name added for groups. Tapping the text closes the window,
     * the navigation icon opens nav_to with the stored coordinates and their type, and the
     * panorama icon starts BaiduQuanjingActivity with latitude and longitude extras.
     */
    private View getInfoWindowView(MarkerInfo info) {
		ViewGroup infoView = null;
		infoView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.bdmap_info, null);
		TextView infototal = (TextView) infoView.findViewById(R.id.marker_info);
		ImageView marker_nav = (ImageView) infoView.findViewById(R.id.marker_nav);
		ImageView baidu_quanjing = (ImageView) infoView.findViewById(R.id.baidu_quanjing);
		if (groupID != 0)
			infototal.setText(MarkerInfo.getInfoString(info.getDisplayname(), info.getStartTime(), info.getEndTime(),
					info.gettimezone()));
		else
			infototal.setText(MarkerInfo.getInfoString(info.getStartTime(), info.getEndTime(), info.gettimezone()));

		infototal.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mBaiduMap.hideInfoWindow();
			}
		});
		marker_nav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nav_to(info.getLat(), info.getLng(), info.getCoordType());
			}
		});
		baidu_quanjing.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), BaiduQuanjingActivity.class);
				intent.putExtra("latitude", info.getLat());
				intent.putExtra("longitude", info.getLng());
				getContext().startActivity(intent);
			}
		});
		return infoView;
	}

	 /**
	  * Offers ways to reach a location in a CustomDialog whose buttons are stacked with
	  * RelativeLayout BELOW rules. For bd09ll points it offers web navigation plus either the
	  * Baidu app or a prompt to install it. For other types it offers the Baidu app and the
	  * com.autonavi.minimap app when each is installed, or a single install prompt when neither
	  * is.
	  */
	 void nav_to(final double lat, final double lng, final String coordType)
    {
        Log.i(TAG, "nav_to lat " + lat + ", lng " + lng);

		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle("去这里...");
        RelativeLayout layout = new RelativeLayout(curActivity.getApplicationContext());
        RelativeLayout.LayoutParams params;

        // Only BD-09 points get the web option; its id webnav_baidu is the anchor for the button
        // placed under it.
        if (coordType.equals("bd09ll")) {
	            Button button = new Button(curActivity.getApplicationContext());
	            button.setTextColor(Color.BLUE);
	            button.setBackgroundColor(Color.WHITE);
	            button.setId(R.id.webnav_baidu);
	            button.setText("百度网页导航");
	            params = new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.MATCH_PARENT,
	                    RelativeLayout.LayoutParams.WRAP_CONTENT
	            );
	            layout.addView(button, params);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startBaiduWebNavi(lat, lng, coordType);
					}
				});
        	// Util.isAvilible is asked whether the Baidu map app's package is installed; otherwise
        	// the second button only carries text and has no click handler.
        	if (Util.isAvilible(getActivity(), "com.baidu.BaiduMap")) {
	            Button navButton = new Button(curActivity.getApplicationContext());
	            navButton.setTextColor(Color.BLUE);
	            navButton.setBackgroundColor(Color.WHITE);
	            navButton.setId(R.id.nav_baidu);
	            navButton.setText("百度导航");
	            params = new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.MATCH_PARENT,
	                    RelativeLayout.LayoutParams.WRAP_CONTENT
	            );
	            params.addRule(RelativeLayout.BELOW, R.id.webnav_baidu);
	            layout.addView(navButton, params);
			navButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startBaiduNavi(lat, lng, coordType);
				}
			});
        	}
        	else
        	{
	            Button navButton = new Button(curActivity.getApplicationContext());
	            navButton.setTextColor(Color.BLUE);
	            navButton.setBackgroundColor(Color.WHITE);
	            navButton.setId(R.id.nav_baidu);
	            navButton.setText("请安装百度地图");
	            params = new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.MATCH_PARENT,
	                    RelativeLayout.LayoutParams.WRAP_CONTENT
	            );
	            params.addRule(RelativeLayout.BELOW, R.id.webnav_baidu);
	            layout.addView(navButton, params);
        	}
        }
        else
        {
        	// navbuttonnum becomes 1 once any app button is added; it decides which view the
        	// second button sits under and whether the install prompt is needed.
        	int navbuttonnum = 0;

        	if (Util.isAvilible(getActivity(), "com.baidu.BaiduMap")) {
	            Button button = new Button(curActivity.getApplicationContext());
	            button.setTextColor(Color.BLUE);
	            button.setBackgroundColor(Color.WHITE);
	            button.setId(R.id.nav_baidu);
	            button.setText("百度导航");
	            params = new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.MATCH_PARENT,
	                    RelativeLayout.LayoutParams.WRAP_CONTENT
	            );
	            params.addRule(RelativeLayout.BELOW, R.id.webnav_baidu);
	            layout.addView(button, params);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The point came from a non-bd09ll MarkerInfo, so the Baidu app is told
						// its coordinates are gcj02.
						startBaiduNavi(lat, lng, "gcj02");
					}
				});
				navbuttonnum = 1;
		    }

        	if (Util.isAvilible(getActivity(), "com.autonavi.minimap")) {
	            Button button = new Button(curActivity.getApplicationContext());
	            button.setTextColor(Color.BLUE);
	            button.setBackgroundColor(Color.WHITE);
	            button.setId(R.id.nav_gaode);
	            button.setText("高德导航");
	            params = new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.MATCH_PARENT,
	                    RelativeLayout.LayoutParams.WRAP_CONTENT
	            );
	            if (navbuttonnum == 1)
	            	params.addRule(RelativeLayout.BELOW, R.id.nav_baidu);
	            else
	            	params.addRule(RelativeLayout.BELOW, R.id.webnav_baidu);
	            layout.addView(button, params);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startGaodeNavi(lat, lng);
					}
				});
				navbuttonnum = 1;
		    }
		    // When neither app is installed a red prompt is the only button, added with no
		    // placement rule.
		    if ((navbuttonnum == 0)) {
	            Button button = new Button(curActivity.getApplicationContext());
	            button.setTextColor(Color.RED);
	            button.setBackgroundColor(Color.WHITE);
	            button.setText("请安装百度或者高德地图");
	            params = new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.MATCH_PARENT,
	                    RelativeLayout.LayoutParams.WRAP_CONTENT
	            );
	            layout.addView(button, params);
		    }
        }        	 	        

		builder.setContentView(layout);

		builder.setNegativeButton("取消",
			new  android.content.DialogInterface.OnClickListener()  {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
              }
          });

		CustomDialog cdialog = builder.create();
		cdialog.show();

		// Dismisses the dialog it was built with; attached to the builder's positive button once
		// the dialog is shown.
		class CustomListener3 implements OnClickListener {
			private final Dialog dialog;
			public CustomListener3(Dialog dialog) {
				this.dialog = dialog;
			}
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
	    }
	    builder.getButton(CustomDialog.BUTTON_POSITIVE).setOnClickListener(new CustomListener3(cdialog));
	    
    }

	/**
	 * Opens Baidu web navigation from the user's last known position to the given point, both
	 * converted to BD-09 first: a gcj02 destination goes through COMMON, a wgs84 origin through
	 * GPS, a gcj02 origin through COMMON, and any other origin type is used as is. A zero latitude
	 * or longitude in myApp.myLastestCoord counts as unknown, and the destination then doubles as
	 * the start point.
	 */
	public void startBaiduWebNavi(double latitude, double longitude, String coordType) {
		// 构建 导航参数
		Log.i(TAG, "startBaiduWebNavi lat: " + latitude + ", lng: " + longitude + ", coordType: " + coordType);
		// myApp.myLastestCoord must be set before this runs, since this log line already reads its
		// latitude.
		Log.i(TAG, "startBaiduWebNavi myLastestCoord : " + myApp.myLastestCoord.latitude);
		
		LatLng	dest = new LatLng(latitude, longitude);
		if (coordType.equals("gcj02")) {
			CoordinateConverter converter  = new CoordinateConverter();
			converter.from(CoordinateConverter.CoordType.COMMON);
			converter.coord(dest);
			dest = converter.convert();
		}
        LatLng	origin;
        if ((myApp.myLastestCoord.latitude != 0) && (myApp.myLastestCoord.longitude != 0)) {
        	origin = new LatLng(myApp.myLastestCoord.latitude, myApp.myLastestCoord.longitude);
            if (myApp.myLastestCoord.coordType.equals("wgs84")) {
                CoordinateConverter converter  = new CoordinateConverter();
                converter.from(CoordinateConverter.CoordType.GPS);
                converter.coord(origin);
                origin = converter.convert();
            }
            else if (myApp.myLastestCoord.coordType.equals("gcj02")) {
            	CoordinateConverter converter  = new CoordinateConverter();
				converter.from(CoordinateConverter.CoordType.COMMON);
				converter.coord(origin);
				origin = converter.convert();
            }
        }
        else {
        	origin = new LatLng(latitude, longitude);
        }

		NaviParaOption para = new NaviParaOption().endPoint(dest).startPoint(origin);
		BaiduMapNavigation.openWebBaiduMapNavi(para, getContext());
	}

	public void startBaiduNavi(double lat, double lng, String coordType)
    {
		Log.i(TAG, "startBaiduNavi lat " + lat + ", lng " + lng);
        Intent intent = new Intent();        

        intent.setData(Uri.parse("baidumap://map/direction?destination=" + lat + "," + lng + 
        		"&coord_type=" + coordType + "&src=" + this.getContext().getPackageName()));
        startActivity(intent);
    }

	/**
	 * Builds an amapuri route-plan URI with the destination as dlat and dlon plus dev=0 and t=0,
	 * and pins the intent to the com.autonavi.minimap package so only that app can open it; nav_to
	 * offers this only for non-bd09ll points.
	 */
	public void startGaodeNavi(double lat, double lng)
    {	
    	Log.i(TAG, "startGaodeNavi lat " + lat + ", lng " + lng);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("amapuri://route/plan/?dlat=" + lat + "&dlon=" + lng + "&dev=0&t=0"));
        intent.setPackage("com.autonavi.minimap");
        startActivity(intent);
    }
	
	/**
	 * One click handler for every button on the map. Query buttons show the loading dialog, send
	 * what 4 messages to the database thread with arg1 naming the query (2 latest, 0 previous, 1
	 * next, 3 today, 4 getYesterday, 5 getBYesterday), one per member in group mode, and hide the
	 * step text; replies arrive later in mHandler.
	 */
	private OnClickListener serviceLsn=new OnClickListener(){
		public void onClick(View v){
			Intent intent = new Intent(curActivity, BGService.class);
			long starttime = 0;
			// Re-registering on each click keeps replies routed to this fragment's mHandler.
			netdbThread.setBDMapQueryHandler(mHandler);

			int counter = 0;

			switch(v.getId())
			{
			case R.id.stopBGService:
				curActivity.stopService(intent);
				break;
			case R.id.startBGService:
				curActivity.startService(intent);
				break;
			// Latest is the only query that removes the drawn markers in single-user mode too, and
			// it then refetches the latest step count.
			case R.id.getDBLatest:
				Util.showLoadingDialog(getContext());
				if (groupID != 0) {
					// The member list is reloaded from groupMemberCollection_rm on each click, so
					// its order must still match childList_groupLocationData built in
					// onCreateView.
					myApp.childList_groupMember_rm = myApp.groupMemberCollection_rm.get(groupID);
					for (GroupMemberInfo memberInfo : (List<GroupMemberInfo>)myApp.childList_groupMember_rm) {
						Message message = new Message();
						message.what = 4;
						message.arg1 = 2;
						message.obj = memberInfo.getUsername();
						netdbThread.sendMessage(message);
						Log.i(TAG, "get latest location from database of " + memberInfo.getUsername());
					}
				}
				else {
					Message message = new Message();
					message.what = 4;
					message.arg1 = 2;
					message.obj = curUsername;
					Log.i(TAG, "latest location2: " + message.obj);
					netdbThread.sendMessage(message);
				}
				try {
					for (Marker mMarker : mMapMarkerAll) {
						if (mMarker != null)
							mMarker.remove();
		        	}
				}
				catch (NullPointerException e)
				{
					e.printStackTrace();
				}
	        	mMapMarkerAll.clear();
				mMarkerInfos.clear();

				tv_step.setVisibility(View.GONE);
				getServerLatestStep(groupID, curUsername);
				break;
			// Previous and next send each member's last shown start time as starttime, taken from
			// the member's slot by index; a member not yet seen still has the placeholder start
			// time 0. In single-user mode myLocData supplies it, or 0 before any reply, and the
			// markers already drawn stay on the map.
			case R.id.getPrevious:
				Util.showLoadingDialog(getContext());
				if (groupID != 0) {
					counter = 0;
					myApp.childList_groupMember_rm = myApp.groupMemberCollection_rm.get(groupID);
					for (GroupMemberInfo memberInfo : (List<GroupMemberInfo>)myApp.childList_groupMember_rm) {
						Message message = new Message();
						message.what = 4;
						message.arg1 = 0;
						starttime = 0;
						Bundle messData = new Bundle();
						if (childList_groupLocationData.get(counter) != null)
							starttime = childList_groupLocationData.get(counter).getStartTime();
						messData.putLong("starttime", starttime);
						message.setData(messData);
						message.obj = memberInfo.getUsername();
						netdbThread.sendMessage(message);
						counter++;
						Log.i(TAG, "get previous location from database of " + memberInfo.getUsername());
					}

					try {
						for (Marker mMarker : mMapMarkerAll) {
							if (mMarker != null)
								mMarker.remove();
			        	}
					}
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
					
		        	mMapMarkerAll.clear();
					mMarkerInfos.clear();
				}
				else {
					Message message = new Message();
					message.what = 4;
					message.arg1 = 0;
					starttime = 0;
					Bundle messData = new Bundle();
					if (myLocData != null)
						starttime = myLocData.getStartTime();
					messData.putLong("starttime", starttime);
					message.setData(messData);
					message.obj = curUsername;
					netdbThread.sendMessage(message);
				}

				tv_step.setVisibility(View.GONE);
				break;
			// Same as previous with arg1 1, asking for the record after the current start time.
			case R.id.getNext:
				Util.showLoadingDialog(getContext());
				if (groupID != 0) {
					counter = 0;
					myApp.childList_groupMember_rm = myApp.groupMemberCollection_rm.get(groupID);
					for (GroupMemberInfo memberInfo : (List<GroupMemberInfo>)myApp.childList_groupMember_rm) {
						Message message = new Message();
						message.what = 4;
						message.arg1 = 1;
						starttime = 0;
						Bundle messData = new Bundle();
						if (childList_groupLocationData.get(counter) != null)
							starttime = childList_groupLocationData.get(counter).getStartTime();
						messData.putLong("starttime", starttime);
						message.setData(messData);
						message.obj = memberInfo.getUsername();
						netdbThread.sendMessage(message);
						counter++;
						Log.i(TAG, "get next location from database of " + memberInfo.getUsername());
					}
					
					try {
						for (Marker mMarker : mMapMarkerAll) {
							if (mMarker != null)
								mMarker.remove();
			        	}
					}
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
		        	mMapMarkerAll.clear();
					mMarkerInfos.clear();
				}
				else {
					Message message = new Message();
					message.what = 4;
					message.arg1 = 1;
					starttime = 0;
					Bundle messData = new Bundle();
					if (myLocData != null)
						starttime = myLocData.getStartTime();
					messData.putLong("starttime", starttime);
					message.setData(messData);
					message.obj = curUsername;
					netdbThread.sendMessage(message);
				}

				tv_step.setVisibility(View.GONE);
				break;
			// Day queries need no start time; after sending, the step text is hidden and refetched
			// for the date StepUtil gives for that day.
			case R.id.getToday:
				Util.showLoadingDialog(getContext());
				if (groupID != 0) {
					myApp.childList_groupMember_rm = myApp.groupMemberCollection_rm.get(groupID);
					for (GroupMemberInfo memberInfo : (List<GroupMemberInfo>)myApp.childList_groupMember_rm) {
						Message message = new Message();
						message.what = 4;
						message.arg1 = 3;
						message.obj = memberInfo.getUsername();
						netdbThread.sendMessage(message);
						Log.i(TAG, "get today location from database of " + memberInfo.getUsername());
					}

					try {
						for (Marker mMarker : mMapMarkerAll) {
							if (mMarker != null)
								mMarker.remove();
			        	}
					}
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
		        	mMapMarkerAll.clear();
					mMarkerInfos.clear();
				}
				else {
					Message message = new Message();
					message.what = 4;
					message.arg1 = 3;
					message.obj = curUsername;
					Log.i(TAG, "getToday for : " + message.obj);
					netdbThread.sendMessage(message);
				}
				tv_step.setVisibility(View.GONE);
				getServerDayStep(groupID, curUsername, StepUtil.getTodayDate());
				break;
			case R.id.getYesterday:
				Util.showLoadingDialog(getContext());
				if (groupID != 0) {
					myApp.childList_groupMember_rm = myApp.groupMemberCollection_rm.get(groupID);
					for (GroupMemberInfo memberInfo : (List<GroupMemberInfo>)myApp.childList_groupMember_rm) {
						Message message = new Message();
						message.what = 4;
						message.arg1 = 4;
						message.obj = memberInfo.getUsername();
						netdbThread.sendMessage(message);
						Log.i(TAG, "get getYesterday location from database of " + memberInfo.getUsername());
					}

					try {
						for (Marker mMarker : mMapMarkerAll) {
							if (mMarker != null)
								mMarker.remove();
						}
					}
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
					mMapMarkerAll.clear();
					mMarkerInfos.clear();
				}
				else {
					Message message = new Message();
					message.what = 4;
					message.arg1 = 4;
					message.obj = curUsername;
					Log.i(TAG, "getYesterday for : " + message.obj);
					netdbThread.sendMessage(message);
				}
				tv_step.setVisibility(View.GONE);
				getServerDayStep(groupID, curUsername, StepUtil.getYesterdayDate());
				break;
			case R.id.getBYesterday:
				Util.showLoadingDialog(getContext());
				if (groupID != 0) {
					myApp.childList_groupMember_rm = myApp.groupMemberCollection_rm.get(groupID);
					for (GroupMemberInfo memberInfo : (List<GroupMemberInfo>)myApp.childList_groupMember_rm) {
						Message message = new Message();
						message.what = 4;
						message.arg1 = 5;
						message.obj = memberInfo.getUsername();
						netdbThread.sendMessage(message);
						Log.i(TAG, "get getBYesterday location from database of " + memberInfo.getUsername());
					}

					try {
						for (Marker mMarker : mMapMarkerAll) {
							if (mMarker != null)
								mMarker.remove();
						}
					}
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
					mMapMarkerAll.clear();
					mMarkerInfos.clear();
				}
				else {
					Message message = new Message();
					message.what = 4;
					message.arg1 = 5;
					message.obj = curUsername;
					Log.i(TAG, "getBYesterday for : " + message.obj);
					netdbThread.sendMessage(message);
				}
				tv_step.setVisibility(View.GONE);
				getServerDayStep(groupID, curUsername, StepUtil.getBYesterdayDate());
				break;
				// Replaces the map with the service screen in the activity, retitling the bar
				// first.
				case R.id.service:
					Log.i(TAG, "service... ");
					ServiceFragment serviceFragment = ServiceFragment.newInstance();
					curActivity.setBarTitle("服务中心");
					curActivity.switchContent(serviceFragment, "service");
					break;

				// Passes the last fetched step record with the group and user, so
				// StepNumberActivity starts from what tv_step showed; the values are 0 or null if
				// no fetch has succeeded.
				case R.id.step:
					Intent stepIntent = new Intent(getContext(), StepNumberActivity.class);

					stepIntent.putExtra("groupID", groupID);
					stepIntent.putExtra("curUsername", curUsername);
					stepIntent.putExtra("cur_step_username", step_username);
					stepIntent.putExtra("cur_step_thedate", step_thedate);
					stepIntent.putExtra("cur_step_step", step_step);
					stepIntent.putExtra("cur_step_timestamp", step_timestamp);
					getContext().startActivity(stepIntent);
					break;
				// The share dialog's WeChat choices each call sendToWeiXin with a different scene:
				// chat session, timeline or favourites; the QQ and Sina choices do nothing.
				case R.id.wxShare:
					Util.showSharedDialog(getActivity(), "http://www.company.example/officialweb/index.html", new Util.SharedListener() {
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
					break;
					
					// The tag names the current map: ic_satmap switches to the normal map and
					// ic_standardmap to satellite, with tag and icon swapped to match; any other
					// tag leaves the map unchanged.
					case R.id.mapviewmode:
						if (mapviewmode.getTag().equals("ic_satmap")) {
							mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
							mapviewmode.setTag("ic_standardmap");
							mapviewmode.setImageDrawable(getResources().getDrawable(R.drawable.ic_standardmap));
						}
						else if (mapviewmode.getTag().equals("ic_standardmap")) {
							mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
							mapviewmode.setTag("ic_satmap");
							mapviewmode.setImageDrawable(getResources().getDrawable(R.drawable.ic_satmap));
						}
						break;
					// Only visible to unregistered or anonymous users, so it opens account
					// creation.
					case R.id.quickguide:
                        Intent createUserIntent = new Intent(getContext(), CreateUserActivity.class);
                        startActivity(createUserIntent);
						break;
				default:
					break;
					
			}
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}
	
	/**
	 * Fetches the most recent step record on a new thread by POSTing the signed-in username, the
	 * group id and curUsername as a UTF-8 form to /ajax/getlasteststep/ on myApp's data server.
	 * Only a 200 reply whose JSON result is OK is used: its fields go into the step_ members and
	 * tv_step is shown on the UI thread. Network, HTTP or JSON failures are printed and leave
	 * tv_step as it was.
	 */
	void getServerLatestStep(int group, final String curUsername) {
		// Shadows the groupID field with its text form, 0 for a single-user map.
		final String groupID = Integer.toString(group);

	    new Thread(new Runnable() {      // fetch the latest step count in the background
	        @Override
	        public void run() {
	        	String url = "http://" + myApp.getDCWebaddr() + "/ajax/getlasteststep/";
				HttpResponse httpResponse = null;
	        	String result = null;

	        	Log.e(TAG, "getServerLatestStep: " + url + ", curUsername: " + curUsername);

	        	HttpPost httpPost = new HttpPost(url);
	        	List<NameValuePair> params = new ArrayList<NameValuePair>();

	        	params.add(new BasicNameValuePair("username", myApp.getUsername()));
	        	params.add(new BasicNameValuePair("groupID", groupID));
	        	params.add(new BasicNameValuePair("curUsername", curUsername));

	        	try {
					// Adds the form field data to the httppost.
	        		httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
	        		// Specifies the form already encodeed and no further work is required.
	        		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");		

		        	// getHttpclient builds a new client carrying the app's stored cookies for each
		        	// request.
		        	httpResponse = getHttpclient().execute(httpPost);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// A failed request leaves httpResponse null and the thread ends without touching
				// the view.
				if (httpResponse != null) {
				// 若状态码为200 ok
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
		        	// 取出回应字串
						try {
							HttpEntity httpEntity = httpResponse.getEntity();
							result = EntityUtils.toString(httpEntity);
							if (!TextUtils.isEmpty(result)) {
								try {
									JSONObject jb_step;
									String str_result = "";

									jb_step = new JSONObject(result);
									str_result = jb_step.getString("result");

									if (str_result.equals("OK")) {
										step_username = jb_step.getString("username");
										step_thedate = jb_step.getString("thedate");
										step_step  = jb_step.getInt("step");
										step_timestamp = jb_step.getInt("timestamp");
										// The step_ fields are written on this worker thread and
										// read in the posted Runnable; the view update goes
										// through runOnUiThread because views may only be changed
										// on the main thread.
										curActivity.runOnUiThread(new Runnable() {
											/**update ui**/
											@Override
											public void run() {
												tv_step.setVisibility(View.VISIBLE);
												// The server timestamp is multiplied by 1000, as
												// getDayDescribe is given milliseconds; the long
												// cast applies first, so the product cannot overflow
												// int. When getDayDescribe returns null the text has
												// no day prefix.
												String day = Util.getDayDescribe((long)step_timestamp*1000);

												if (day != null) {
													tv_step.setText(day + "步数：" + Integer.toString(step_step));
												} else {
													tv_step.setText("步数：" + Integer.toString(step_step));
												}
											}
										});
									}
								}
								catch (ParseException e)
								{
									e.printStackTrace();
								}
								catch (org.json.JSONException e)
								{
									e.printStackTrace();
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

						Log.i(TAG, "getServerLatestStep: strResult " + result);
					}
				}
	        }
	    }).start();
	}

	/**
	 * Same flow as getServerLatestStep but POSTs to /ajax/getdaystep/ with an extra day field, the
	 * date string from StepUtil chosen by the day buttons; the result overwrites the same step_
	 * fields and tv_step.
	 */
	void getServerDayStep(int group, final String curUsername, final String day) {
		final String groupID = Integer.toString(group);

		new Thread(new Runnable() {      // fetch the step count of the given day in the background
			@Override
			public void run() {
				String url = "http://" + myApp.getDCWebaddr() + "/ajax/getdaystep/";
				HttpResponse httpResponse = null;
				String result = null;

				Log.e(TAG, "getServerDayStep: " + url + ", curUsername: " + curUsername + ", day " + day);

				HttpPost httpPost = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("username", myApp.getUsername()));
				params.add(new BasicNameValuePair("groupID", groupID));
				params.add(new BasicNameValuePair("curUsername", curUsername));
				params.add(new BasicNameValuePair("day", day));

				try {
					// Adds the form field data to the httppost.
					httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					// Specifies the form already encodeed and no further work is required.
					httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

					httpResponse = getHttpclient().execute(httpPost);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (httpResponse != null) {
					// 若状态码为200 ok
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						// 取出回应字串
						try {
							HttpEntity httpEntity = httpResponse.getEntity();
							result = EntityUtils.toString(httpEntity);
							if (!TextUtils.isEmpty(result)) {
								try {
									JSONObject jb_step;
									String str_result = "";

									jb_step = new JSONObject(result);
									str_result = jb_step.getString("result");

									if (str_result.equals("OK")) {
										step_username = jb_step.getString("username");
										step_thedate = jb_step.getString("thedate");
										step_step  = jb_step.getInt("step");
										step_timestamp = jb_step.getInt("timestamp");
										curActivity.runOnUiThread(new Runnable() {
											/**update ui**/
											@Override
											public void run() {
												tv_step.setVisibility(View.VISIBLE);
												// This local day shadows the requested day; the
												// label comes from the returned timestamp.
												String day = Util.getDayDescribe((long)step_timestamp*1000);

												if (day != null) {
													tv_step.setText(day + "步数：" + Integer.toString(step_step));
												} else {
													tv_step.setText("步数：" + Integer.toString(step_step));
												}

											}
										});
									}
								}
								catch (ParseException e)
								{
									e.printStackTrace();
								}
								catch (org.json.JSONException e)
								{
									e.printStackTrace();
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

						Log.i(TAG, "getServerDayStep: strResult " + result);
					}
				}
			}
		}).start();
	}

	/**
	 * Creates a fresh DefaultHttpClient per call with a 3000 ms connect timeout and a 5000 ms read
	 * timeout, and copies every cookie from myApp into its cookie store; a null cookie list gives
	 * a client with none.
	 */
	public DefaultHttpClient getHttpclient() {
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		List<Cookie> cookies = myApp.getCookies();
		if (cookies != null) {
	        int sizeOfCookies = cookies.size();
	        for (int i = 0; i < sizeOfCookies; i++) {
		        httpClient.getCookieStore().addCookie(cookies.get(i));
	        }
		}
	    return httpClient;
	}
}
