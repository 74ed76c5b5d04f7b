/*
 * Bridges a WebView map page and the app. Page scripts call locationNavCmd or showToast, which
 * turn command strings into Message objects posted to the application's netdb thread (what 4 for
 * trail queries, what 51 for guide requests) or to the map Handler (what 56). In the other
 * direction, setMapSize, updateNote and sendLoc2Web push data into the page by loading javascript:
 * URLs that call InitMap, updateNote and newlocation. sendLoc2Web also stores the last location
 * sent, and its start time becomes the paging anchor for the "next" and "previous" commands.
 */
package com.obtavo.zainaerne.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.activity.MarkerInfo;
import com.obtavo.zainaerne.model.MyLocationData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSInterface {

    private static final String TAG = "JSInterface";
    /**
     * Set only by sendLoc2Web. While it is still null, "next" and "previous" send a starttime of
     * 0.
     */
    MyLocationData mLocData = null;
    Handler mapHandler = null;
    LocApplication myApp;
    private Context mContext;
    private WebView mMapWebView;

    //构造函数
    public JSInterface(LocApplication application, Context context, WebView mMapWebView, Handler mapHandler) {
        myApp = application;
        this.mContext = context;
        this.mMapWebView = mMapWebView;
        this.mapHandler = mapHandler;
    }

    /**
     * A null cmd throws on the first equals call. Unmatched commands, including "baidumap", send
     * nothing to the netdb thread.
     */
    @JavascriptInterface
    public void locationNavCmd(String cmd) {
        Log.e(TAG, cmd + " reveived from js");
        // The message is built before the command is known. An unmatched command nulls it so that
        // nothing is posted.
        Message m = new Message();
        // 4: trail query for the map; arg1 selects the query mode
        m.what = 4;
        // Every branch keeps this username as obj, including the what 51 guide requests.
        m.obj = myApp.getCurFUsername();

        if (cmd.equals("latest")) {
            // The arg1 query modes are previous 0, next 1, latest 2, today 3, yesterday 4 and
            // byesterday 5.
            m.arg1 = 2;
            Log.i(TAG, "get latest location: " + m.obj);
        } else if (cmd.equals("next")) {
            m.arg1 = 1;
            Bundle data = new Bundle();
            if (null != mLocData) {
                // The start time of the last pushed location is the anchor that the netdb thread
                // pages forward or back from.
                data.putLong("starttime", mLocData.getStartTime());
            } else {
                data.putLong("starttime", 0);
            }
            m.setData(data);
        } else if (cmd.equals("previous")) {
            m.arg1 = 0;
            Bundle data = new Bundle();
            if (null != mLocData) {
                data.putLong("starttime", mLocData.getStartTime());
            } else {
                data.putLong("starttime", 0);
            }
            m.setData(data);

        } else if (cmd.equals("today")) {
            m.arg1 = 3;
            Log.i(TAG, "getToday for : " + m.obj);
        } else if (cmd.equals("yesterday")) {
            m.arg1 = 4;
            Log.i(TAG, "yesterday for : " + m.obj);
        } else if (cmd.equals("byesterday")) {
            m.arg1 = 5;
            Log.i(TAG, "byesterday for : " + m.obj);
        } else if (cmd.equals("\u5feb\u901f\u6ce8\u518c")) {
            // 51: quick guide request
            m.what = 51;
            m.arg1 = 1;
            Log.i(TAG, "QUICK_GUIDE_HTML_SIGNUP");
        } else if (cmd.equals("\u52a0\u5165\u5bb6\u5ead\u7fa4\u7ec4")) {
            m.what = 51;
            m.arg1 = 2;
            Log.i(TAG, "QUICK_GUIDE_HTML_GROUP");
        } else {
            // The command that posts message 56 also falls through to here, so it reaches only the
            // check below.
            m = null;
        }

        if (m != null)
            myApp.getNetdbThread().sendMessage(m);

        // This runs after the netdb dispatch and separately from it, so a matching command sends
        // only the mapHandler message.
        if (cmd.equals("baidumap")) {
            Message msg = new Message();
            // Message 56 goes to mapHandler, not to the netdb thread.
            msg.what = 56;
            mapHandler.sendMessage(msg);
        }
    }

    @JavascriptInterface
    public void showToast(String cmd) {
        Log.e(TAG, cmd + " reveived from js");
        // The text from the page is ignored. The result is always the same query as "latest" (what
        // 4, arg1 2).
        Message m = new Message();
        m.what = 4;
        m.arg1 = 2;
        m.obj = myApp.getCurFUsername();
        Log.i(TAG, "get latest location: " + m.obj);
        myApp.getNetdbThread().sendMessage(m);
    }

    public void setMapSize(int mapWidth, int mapHeight) {
        // The integers are pasted straight into the call, so 320 and 480 give
        // javascript:InitMap(320, 480).
        mMapWebView.loadUrl("javascript:InitMap(" + Integer.toString(mapWidth) + ", " + Integer.toString(mapHeight) + ")");
    }

    public void updateNote(JSONObject note) {
        // escape for a single-quoted JavaScript string literal
        String escaped = String.valueOf(note).replace("\\", "\\\\").replace("'", "\\'");
        String jsFunc = "javascript:updateNote('" + escaped + "')";
        mMapWebView.loadUrl(jsFunc);
    }

    public void sendLoc2Web(MyLocationData data) {
        // The location is stored before the JSON is built, so paging uses it even if the push
        // below fails.
        mLocData = data;
        JSONObject jsonLoc = new JSONObject();
        try {
            // Coordinates go to the page as decimal strings of the integers stored in the location
            // data.
            jsonLoc.put("lat", Integer.toString(mLocData.getLatitude()));
            jsonLoc.put("lng", Integer.toString(mLocData.getLongitude()));
            jsonLoc.put("infobox", MarkerInfo.getInfoString(mLocData.getStartTime(), mLocData.getEndTime(), mLocData.getTimeZone()));

            // escape for a single-quoted JavaScript string literal
            String escaped = jsonLoc.toString().replace("\\", "\\\\").replace("'", "\\'");
            String locString = "javascript:newlocation('" + escaped + "')";
            mMapWebView.loadUrl(locString);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Returns a fixed sample array of three objects, and only the third has a phone key. A
     * JSONException is printed, and the objects added before it are still returned.
     */
    public String jsontohtml() {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsons1 = new JSONObject();
            jsons1.put("name", "aaron");
            jsons1.put("age", 25);
            jsons1.put("address", "中国上海");
            jsonArray.put(jsons1);

            JSONObject jsons2 = new JSONObject();
            jsons2.put("name", "jacky");
            jsons2.put("age", 22);
            jsons2.put("address", "中国北京");
            jsonArray.put(jsons2);

            JSONObject jsons3 = new JSONObject();
            jsons3.put("name", "vans");
            jsons3.put("age", 26);
            jsons3.put("address", "中国深圳");
            jsons3.put("phone", "13888888888");
            jsonArray.put(jsons3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    public int sum(int a, int b) {
        // This is plain int addition, so a result past Integer.MAX_VALUE wraps to a negative
        // value.
        return a + b;
    }
}
