/*
 * Holds app-wide state for one process. onCreate sets the static instance, reads fixed values from
 * resources, initialises the ad SDK, and restores the map choice from default preferences. It then
 * picks a directory for update APKs, restores the prompt counters and today's track-view count
 * from t_sysconfig, and starts the single NetDBHandlerThread. Most other members are plain getters
 * and setters that screens and BGService read and write directly; getDCWebaddr is static and
 * depends on instance being set.
 */
package com.obtavo.zainaerne.activity;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.dao.SysConfigDAO;
import com.obtavo.zainaerne.model.GroupInfo;
import com.obtavo.zainaerne.model.GroupMemberInfo;
import com.obtavo.zainaerne.model.MyLatLng;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * App-wide state: the logged-in user, the user whose map shows, group lists, prompt counters,
 * ad and limit settings (from res/values/config.xml) and the one NetDBHandlerThread.
 */
public class LocApplication extends Application {
	private static final String TAG = "LocApplication";

	/**
	 * Set first in onCreate; until then getDCWebaddr cannot read resources and uses its fallback.
	 */
	private static LocApplication instance;
	/**
	 * Static, so an override applies to every caller in the process. Null means the resource
	 * address is used.
	 */
	private static String dcWebaddrOverride;

	private NetDBHandlerThread netdbThread;
	private Activity welcomeActivity;

	// logged-in user
	private String username = "anonymous";
	private String pass;
	private String userAlias = "匿名用户";
	private String mobile = "";
	private String email = "";
	private boolean logined = false;
	private String userType = "Common";
	/**
	 * Epoch seconds; isUserExpired compares it with the current time in seconds, so 0 always
	 * counts as expired.
	 */
	private int expireTime = 0;
	private String paidChannel;
	private String paidProduct;
	private List<Cookie> cookies;
	private String sessionid;

	// what is shown
	private String curFUsername = "anonymous";
	private String curUserAlias = "匿名用户";
	/**
	 * Replaced in onCreate by the "mapselect" preference, which has the same default.
	 */
	private String curMapSel = "gaode";
	private String currentContentType;
	private int groups = 0;

	// right menu and group management lists
	public List<GroupInfo> childList_groups_rm = new ArrayList<>();
	public Map<Integer, List<GroupMemberInfo>> groupMemberCollection_rm = new LinkedHashMap<>();
	public List<GroupMemberInfo> childList_groupMember_rm = new ArrayList<>();
	public List<GroupInfo> childList_groups_gm = new ArrayList<>();
	public Map<Integer, List<GroupMemberInfo>> groupMemberCollection_gm = new LinkedHashMap<>();
	public List<GroupMemberInfo> childList_groupMember_gm = new ArrayList<>();

	/** The device's last own position (navigation start). */
	public MyLatLng myLastestCoord = new MyLatLng(0, 0);
	public int WX_action_code = 0;

	// version check and prompts
	private int latestversion = 0;
	private String latestversion_url;
	private int displayHoutaiCount = 0;
	private int displayVerUpdateCount = 0;
	private int displayCommentCount = 0;
	public String updateApkPath;
	/**
	 * updateApkPath is filled in onCreate, and this name is the file inside it.
	 */
	public String updateApkName = "zainaerne.apk";

	// limits and ads (config.xml)
	private String android_userguideurl;
	private String phoneHoutaiURL;
	public boolean userLevelSwitchOn;
	public int commonUserTrackViewLimit;
	/**
	 * Starts equal to the configured limit and is replaced by the saved limit when the saved date
	 * is today.
	 */
	public int commonUserTrackViewLimit_today;
	/**
	 * Only a count saved today is restored, so a new day starts from 0.
	 */
	public int trackviewcount = 0;
	public int gLatestviewcount = 0;
	public boolean adAllSwitchOn;
	public String adChapingPlat;
	public int chaping_showchance;
	public String adRefreshPlat;
	public int adRefreshEvery;
	public int adRefreshStartfrom;
	public String adTrackPlat;
	public int adTrackRewardAmount;
	public int adTrackClickRewardAmount;
	public String adGDMapBannerPlat;
	public String adBDMapBannerPlat;
	public String tencentADAPPID;
	public String tencentADChapingPosID;
	public String tencentADGDMapBannerPosID;
	public String tencentADBDMapBannerPosID;
	public String chuanshanjiaADChapingADType;
	public String chuanshanjiaADRefreshADType;
	public String chuanshanjiaADTrackADType;
	public String chuanshanjiaADChapingPosID;
	public String chuanshanjiaADFullVideoPosID;
	public String chuanshanjiaADTrackPosID;
	public String chuanshanjiaADGDMapBannerPosID;
	public String chuanshanjiaADBDMapBannerPosID;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// instance is already set here, so getDCWebaddr in the closing log line resolves the
		// resource address.
		readConfig();
		TTAdSdk.init(this);
		curMapSel = PreferenceManager.getDefaultSharedPreferences(this).getString("mapselect", "gaode");
		File dir = getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is unavailable; the internal files
		// dir is used then.
		updateApkPath = (dir != null ? dir : getFilesDir()).getAbsolutePath();
		readSysConfig();
		// Created and started once per process, after the saved config has been read.
		netdbThread = new NetDBHandlerThread(this);
		netdbThread.start();
		Log.i(TAG, "onCreate server " + getDCWebaddr() + ", map " + curMapSel);
	}

	private void readConfig() {
		Resources r = getResources();
		android_userguideurl = r.getString(R.string.cfg_userguide_url);
		phoneHoutaiURL = r.getString(R.string.cfg_phonehoutai_url);
		userLevelSwitchOn = r.getBoolean(R.bool.cfg_user_level_switch_on);
		commonUserTrackViewLimit = r.getInteger(R.integer.cfg_common_user_track_view_limit);
		// Today's limit starts as a copy of the configured one; readSysConfig may overwrite it.
		commonUserTrackViewLimit_today = commonUserTrackViewLimit;
		adAllSwitchOn = r.getBoolean(R.bool.cfg_ad_all_switch_on);
		adChapingPlat = r.getString(R.string.cfg_ad_chaping_plat);
		chaping_showchance = r.getInteger(R.integer.cfg_chaping_showchance);
		adRefreshPlat = r.getString(R.string.cfg_ad_refresh_plat);
		adRefreshEvery = r.getInteger(R.integer.cfg_ad_refresh_every);
		adRefreshStartfrom = r.getInteger(R.integer.cfg_ad_refresh_startfrom);
		adTrackPlat = r.getString(R.string.cfg_ad_track_plat);
		adTrackRewardAmount = r.getInteger(R.integer.cfg_ad_track_reward_amount);
		adTrackClickRewardAmount = r.getInteger(R.integer.cfg_ad_track_click_reward_amount);
		adGDMapBannerPlat = r.getString(R.string.cfg_ad_gdmap_banner_plat);
		adBDMapBannerPlat = r.getString(R.string.cfg_ad_bdmap_banner_plat);
		tencentADAPPID = r.getString(R.string.cfg_tencent_ad_appid);
		tencentADChapingPosID = r.getString(R.string.cfg_tencent_ad_chaping_posid);
		tencentADGDMapBannerPosID = r.getString(R.string.cfg_tencent_ad_gdmap_banner_posid);
		tencentADBDMapBannerPosID = r.getString(R.string.cfg_tencent_ad_bdmap_banner_posid);
		chuanshanjiaADChapingADType = r.getString(R.string.cfg_csj_ad_chaping_adtype);
		chuanshanjiaADRefreshADType = r.getString(R.string.cfg_csj_ad_refresh_adtype);
		chuanshanjiaADTrackADType = r.getString(R.string.cfg_csj_ad_track_adtype);
		chuanshanjiaADChapingPosID = r.getString(R.string.cfg_csj_ad_chaping_posid);
		chuanshanjiaADFullVideoPosID = r.getString(R.string.cfg_csj_ad_fullvideo_posid);
		chuanshanjiaADTrackPosID = r.getString(R.string.cfg_csj_ad_track_posid);
		chuanshanjiaADGDMapBannerPosID = r.getString(R.string.cfg_csj_ad_gdmap_banner_posid);
		chuanshanjiaADBDMapBannerPosID = r.getString(R.string.cfg_csj_ad_bdmap_banner_posid);
	}

	/** The prompt counters (msgs 59/60/61) and today's track-view count kept in t_sysconfig. */
	private void readSysConfig() {
		SysConfigDAO dao = new SysConfigDAO(this).open();
		// Missing or non-numeric values become 0 through parseInt.
		displayHoutaiCount = parseInt(dao.getConfigValue("displayHoutaiCount"));
		displayVerUpdateCount = parseInt(dao.getConfigValue("displayVerUpdateCount"));
		displayCommentCount = parseInt(dao.getConfigValue("displayCommentCount"));
		String value = dao.getConfigValue("trackviewcount");
		// With no saved value, the count stays 0 and today's limit stays the configured one.
		if (value == null || value.equals(""))
			return;
		try {
			JSONObject json = new JSONObject(value);
			// Only a record dated today is used. A record from yesterday, or one without a date
			// (optString gives ""), is ignored.
			if (new SimpleDateFormat("yyyy-MM-dd").format(new Date()).equals(json.optString("date"))) {
				// If "trackviewlimit" is missing, getInt throws after trackviewcount has already
				// been set, so the count is kept with the configured limit.
				trackviewcount = json.getInt("trackviewcount");
				commonUserTrackViewLimit_today = json.getInt("trackviewlimit");
			}
		} catch (Exception e) {
			Log.i(TAG, "trackviewcount unreadable: " + value);
		}
	}

	private static int parseInt(String s) {
		try {
			// Surrounding spaces are allowed: " 3 " gives 3, while "abc" or null gives 0.
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Server host:port: the override if set, else R.string.dc_webaddr. */
	public static String getDCWebaddr() {
		if (dcWebaddrOverride != null)
			return dcWebaddrOverride;
		// Before onCreate there is no instance, so a loopback address is returned.
		return instance != null ? instance.getString(R.string.dc_webaddr) : "127.0.0.1:8000";
	}

	public static void setDCWebaddr(String addr) {
		dcWebaddrOverride = addr;
	}

	/** True unless the user is VIP/SVIP with the expiry (epoch s) still ahead. */
	public boolean isUserExpired() {
		// Only VIP or SVIP with a future expiry count as not expired: VIP with expireTime 0 is
		// expired, and "Common" is always expired.
		boolean paid = "VIP".equals(userType) || "SVIP".equals(userType);
		return !(paid && expireTime > System.currentTimeMillis() / 1000);
	}

	public NetDBHandlerThread getNetdbThread() { return netdbThread; }
	public Activity getWelcomeActivity() { return welcomeActivity; }
	public void setWelcomeActivity(Activity a) { welcomeActivity = a; }

	public String getUsername() { return username; }
	public void setUsername(String s) { username = s; }
	public String getPass() { return pass; }
	public void setPass(String s) { pass = s; }
	public String getUserAlias() { return userAlias; }
	public void setUserAlias(String s) { userAlias = s; }
	public String getMobile() { return mobile; }
	public void setMobile(String s) { mobile = s; }
	public String getEMail() { return email; }
	public void setEMail(String s) { email = s; }
	public boolean getLogined() { return logined; }
	public void setLogined(boolean b) { logined = b; }
	public String getUserType() { return userType; }
	public void setUserType(String s) { userType = s; }
	public int getExpireTime() { return expireTime; }
	public void setExpireTime(int t) { expireTime = t; }
	public String getPaidChannel() { return paidChannel; }
	public void setPaidChannel(String s) { paidChannel = s; }
	public String getPaidProduct() { return paidProduct; }
	public void setPaidProduct(String s) { paidProduct = s; }
	public List<Cookie> getCookies() { return cookies; }
	public void setCookies(List<Cookie> c) { cookies = c; }
	public String getSessionid() { return sessionid; }
	public void setSessionid(String s) { sessionid = s; }

	/** The logged-in user's alias, else the username. */
	public String getUserDisplay() {
		// A null or empty alias falls back to the username; the default alias is non-empty, so it
		// shows until replaced.
		return (userAlias != null && !userAlias.equals("")) ? userAlias : username;
	}

	public String getCurFUsername() { return curFUsername; }
	public void setCurFUsername(String s) { curFUsername = s; }
	public void setCurUserAlias(String s) { curUserAlias = s; }

	/** The shown user's alias, else the username. */
	public String getCurUserDisplayName() {
		// The same fallback as getUserDisplay, applied to the shown user.
		return (curUserAlias != null && !curUserAlias.equals("")) ? curUserAlias : curFUsername;
	}

	public String getCurMapSel() { return curMapSel; }
	public void setCurMapSel(String s) { curMapSel = s; }
	public String getCurrentContentType() { return currentContentType; }
	public void setCurrentContentType(String s) { currentContentType = s; }
	public int getGroups() { return groups; }
	public void setGroups(int n) { groups = n; }

	public int getlatestversion() { return latestversion; }
	public void setlatestversion(int v) { latestversion = v; }
	public String getlatestversion_url() { return latestversion_url; }
	public void setlatestversion_url(String s) { latestversion_url = s; }
	public int getDisplayHoutaiCount() { return displayHoutaiCount; }
	public void setDisplayHoutaiCount(int n) { displayHoutaiCount = n; }
	public int getdisplayVerUpdateCount() { return displayVerUpdateCount; }
	public void setdisplayVerUpdateCount(int n) { displayVerUpdateCount = n; }
	public int getdisplayCommentCount() { return displayCommentCount; }
	public void setdisplayCommentCount(int n) { displayCommentCount = n; }

	public String getandroid_userguideurl() { return android_userguideurl; }
	public String getPhoneHoutaiURL() { return phoneHoutaiURL; }
}
