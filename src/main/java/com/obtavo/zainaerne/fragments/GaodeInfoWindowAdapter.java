/*
 * Acts as the AMap marker info-window renderer and click listener. getInfoWindow inflates a custom
 * window with title, snippet and two icons, and records the marker in curMarker so that icon
 * clicks in onClick know which position to use. The street-view icon opens BaiduQuanjingActivity
 * with the marker's latitude and longitude. The navigation icon calls nav_to, which builds a
 * dialog offering the Baidu or Gaode map apps that are installed and hands them the coordinates by
 * URI intent. startBaiduWebNavi is a separate path that converts the user's last coordinate into
 * Baidu's system and opens Baidu web navigation.
 */
package com.obtavo.zainaerne.fragments;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.BaiduQuanjingActivity;
import com.obtavo.zainaerne.activity.CustomDialog;
import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.activity.Util;

public class GaodeInfoWindowAdapter implements AMap.InfoWindowAdapter,
		AMap.OnMarkerClickListener, AMap.OnInfoWindowClickListener, View.OnClickListener {
	private static final String TAG = "GaodeInfoWindowAdapter";

	/**
	 * Overwritten by each getInfoWindow call and read in onClick, so the icons act on the marker
	 * whose window was rendered last.
	 */
	Marker curMarker;

	private Context context;

	LocApplication myApp;

	private Application app;

	/**
	 * app is used only to initialise the Baidu SDK in startBaiduWebNavi; myApp supplies the user's
	 * last known coordinate there; context inflates views and starts every activity.
	 */
	public GaodeInfoWindowAdapter(Context c,Application app,final LocApplication myApp){
		this.context = c;
		this.myApp = myApp;

		this.app = app;
	}

	@Override
	public View getInfoWindow(final Marker marker) {// 获取单击Marker，显示自定义InfoWindow
		View renderView = LayoutInflater.from(context).inflate(
				R.layout.gaode_infowindow, null);

		TextView infotitle = (TextView) renderView.findViewById(R.id.info_title);
		TextView infodetail = (TextView) renderView
				.findViewById(R.id.info_detail);

		ImageView markernav = (ImageView) renderView.findViewById(R.id.marker_nav);

		ImageView bauduquanjing = (ImageView) renderView.findViewById(R.id.baidu_quanjing);

		// An empty title hides the title view entirely instead of leaving a blank line.
		if((marker.getTitle()).equals("")){

			infotitle.setVisibility(View.GONE);
		}else
			infotitle.setText(marker.getTitle());

		infodetail.setText(marker.getSnippet());


		// Recorded before returning so that clicks on this window's icons resolve to this marker.
		curMarker = marker;

		markernav.setOnClickListener(this);
		bauduquanjing.setOnClickListener(this);

		return renderView;
	}

	/**
	 * Returns null; the whole window comes from getInfoWindow.
	 */
	@Override
	public View getInfoContents(final Marker marker) {

		return null;
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		Log.i(TAG, "Marker被点击了");

		// Returning false keeps AMap's default marker-click handling in place.
		return false;
	}

	@Override
	public void onInfoWindowClick(final Marker marker) {
		Log.i(TAG, "InfoWindow被点击了");
		// Tapping the window body just closes it; the two icons have their own listener set in
		// getInfoWindow.
		marker.hideInfoWindow();
	}

	@Override
	public void onClick(View view) {
		// Both icon views share this listener and are told apart by view id.
		switch (view.getId()){
			case R.id.baidu_quanjing:{
				Intent bdquanjing = new Intent(context, BaiduQuanjingActivity.class);
				bdquanjing.putExtra("latitude",curMarker.getPosition().latitude);
				bdquanjing.putExtra("longitude",curMarker.getPosition().longitude);
				context.startActivity(bdquanjing);
				break;
			}
			case R.id.marker_nav:{
				nav_to(curMarker.getPosition().latitude,curMarker.getPosition().longitude);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Checks each map app with Util.isAvilible and adds one full-width button per installed app,
	 * with the Gaode button placed below the Baidu one when both exist. With neither installed, a
	 * red hint button asking the user to install one is shown instead. Each button passes the
	 * captured lat and lng to startBaiduNavi or startGaodeNavi.
	 */
	void nav_to(final double lat, final double lng) {// 查看是否安装了百度、高德地图，提供对应的导航按钮

		Log.i(TAG, "nav_to");

		boolean baidu = false, gaode = false;
		final CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle("去这里...");

		final RelativeLayout relativeLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams mparam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		if(Util.isAvilible(context, "com.baidu.BaiduMap")){

			baidu = true;

			Button btn_baidu = new Button(context);
			btn_baidu.setTextColor(Color.BLUE);
			btn_baidu.setBackgroundColor(Color.WHITE);
			btn_baidu.setId(R.id.nav_baidu);
			btn_baidu.setText("百度导航");
			relativeLayout.addView(btn_baidu, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));

			View.OnClickListener btn_listener = new View.OnClickListener(){
				public void onClick(View v) {
					startBaiduNavi(lat,lng);
				}
			};
			btn_baidu.setOnClickListener(btn_listener);

		}

		if(Util.isAvilible(context, "com.autonavi.minimap")){

			gaode = true;

			Button btn_gaode = new Button(context);
			btn_gaode.setTextColor(Color.BLUE);
			btn_gaode.setBackgroundColor(Color.WHITE);
			btn_gaode.setId(R.id.nav_gaode);
			btn_gaode.setText("高德导航");

			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			if(baidu)// 放在百度导航按钮下方
				relativeParams.addRule(RelativeLayout.BELOW,  R.id.nav_baidu);
			else
				relativeParams.addRule(RelativeLayout.BELOW,  R.id.webnav_baidu);
			relativeLayout.addView(btn_gaode, relativeParams);

			View.OnClickListener btn_listener = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					startGaodeNavi(lat,lng);
				}
			};
			btn_gaode.setOnClickListener(btn_listener);

		}

		if(!gaode && !baidu){
			Button btn_Button = new Button(context);
			btn_Button.setTextColor(Color.RED);
			btn_Button.setBackgroundColor(Color.WHITE);
			btn_Button.setText("请安装百度或者高德地图");
			relativeLayout.addView(btn_Button, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
		}

		builder.setContentView(relativeLayout);
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
		);

		// The dialog is shown first, and then the builder's positive button gets CustomListener3,
		// which only dismisses that dialog.
		final CustomDialog dialog = builder.create();// 生成Dialog对象
		dialog.show();

		class CustomListener3 implements View.OnClickListener {
			private final Dialog dialog;

			public CustomListener3(Dialog dialog) {
				this.dialog = dialog;
			}

			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		}

		builder.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new CustomListener3(dialog));
	}

	/**
	 * Builds Baidu web navigation from the user's last coordinate to a target given in Baidu
	 * coordinates. If either stored value is exactly 0, the start falls back to the target itself.
	 * Otherwise a wgs84 start is converted with CoordType.GPS, a gcj02 start with
	 * CoordType.COMMON, and any other coordType is used unchanged.
	 */
	public void startBaiduWebNavi(double latitude, double longitude) {// 源和目的地是百度坐标系

		Log.i(TAG, "startBaiduWebNavi lat: " + latitude +", lng: "+longitude);
		Log.i(TAG, "startBaiduWebNavi myLastestCoord : " + myApp.myLastestCoord.latitude);

		// The Baidu SDK is initialised with the application before its LatLng and
		// CoordinateConverter are used.
		SDKInitializer.initialize(this.app);

		LatLng target = new LatLng(latitude, longitude);// 百度坐标
		LatLng source;

		if (myApp.myLastestCoord.latitude == 0
				|| myApp.myLastestCoord.longitude == 0) {
			source = new LatLng(latitude, longitude);
		} else {
			source = new LatLng(myApp.myLastestCoord.latitude,
					myApp.myLastestCoord.longitude);

			if (myApp.myLastestCoord.coordType.equals("wgs84")) {
				CoordinateConverter converter = new CoordinateConverter();
				converter.from(CoordinateConverter.CoordType.GPS);// WGS84
				converter.coord(source);
				source = converter.convert();// 百度
			}else{
				if(myApp.myLastestCoord.coordType.equals("gcj02")) {
					CoordinateConverter converter = new CoordinateConverter();
					converter.from(CoordinateConverter.CoordType.COMMON);// gcj02
					converter.coord(source);
					source = converter.convert();// 百度
				}
			}
		}

		// 构建 导航参数
		NaviParaOption para = new NaviParaOption().startPoint(source)
				.endPoint(target);

		BaiduMapNavigation.openWebBaiduMapNavi(para, this.context);
	}

	public void startBaiduNavi(double latitude, double longitude) {// 目的地是gcj02坐标系

		Log.i(TAG, "startBaiduNavi " + latitude);

		Intent intent = new Intent();
		intent.setData(Uri
				.parse("baidumap://map/direction?destination="
						+ latitude + "," + longitude
						+ "&coord_type=gcj02&src=" + context.getPackageName()));

		context.startActivity(intent);

	}

	public void startGaodeNavi(double latitude, double longitude) {//目的地是高德坐标系

		Log.i(TAG, "startGaodeNavi " + latitude);

		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("amapuri://route/plan/?dlat=" + latitude + "&dlon=" + longitude + "&dev=0&t=0"));
		intent.setPackage("com.autonavi.minimap");

		context.startActivity(intent);

	}
}
