/*
 * Receives push-token updates from the Huawei push service and reports each non-empty token, with
 * the current username and a fixed device type, to the app server through an asynchronous
 * OkHttpUtils POST; the reply is parsed for its "retcode" and only logged.
 */
package com.obtavo.zainaerne.activity;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class HUAWEIPushReceiver extends HmsMessageService {

    private static final String TAG = "HUAWEIPushReceiver";
    private static final String CODELABS_ACTION = "com.huawei.codelabpush.action";

    /**
     * Called by the push service when a token is issued or refreshed; TextUtils.isEmpty also
     * treats null as empty, so such tokens are not sent.
     */
    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "received refresh token:" + token);

        // 判断token是否为空
        if (!TextUtils.isEmpty(token)) {
            // 发送token给应用服务器
            Log.i(TAG, "token is " + token);
            sendRegistrationTokenToServer(getApplicationContext(), token);
        }
    }

    /* 上传token */
    private void sendRegistrationTokenToServer(Context context, String token) {
        /* 上传token到服务器 */
        // 获取App Application
        LocApplication myApp = (LocApplication) context.getApplicationContext();

        // Final so the anonymous callback below can use it in its log message.
        final String uriAPI = "http://" + myApp.getDCWebaddr() + "/cell/devicetoken/";
        Log.i(TAG, "sendRegistrationTokenToServer: " + uriAPI + ", token is " + token);

        //传递用户名和token至服务器
        OkHttpUtils
                .post() // 选择POST方式请求
                .url(uriAPI) // 设置路径
                .addParams("username", myApp.getUsername()) // 设置参数
                .addParams("devicetype", "huaweipush") // 设置参数
                .addParams("devicetoken", token) // 设置参数
                .build()// 创建RequestCall
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.i(TAG, uriAPI + " 获取错误..");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "sendRegistrationTokenToServer return:" + response);
                        JSONObject jsonObject;
                        try {
                            // A reply that is not JSON, or has no "retcode", throws and is caught
                            // below.
                            jsonObject = new JSONObject(response);
                            String retcode = jsonObject.getString("retcode");
                            retcode.equals("OK");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
