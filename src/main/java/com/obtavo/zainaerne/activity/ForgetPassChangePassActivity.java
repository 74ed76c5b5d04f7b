/*
 * Lets a user who holds a verification code set a new password: it reads the user's details and
 * code from the launching intent, checks the two typed passwords, and sends the encrypted new
 * password with the code to the server on a background task. ChangePassTask runs HandleChangePass
 * off the UI thread, which checks connectivity, encrypts, posts through SendChangePassByVC and
 * reads the "retcode" field of the JSON reply. onPostExecute then, on "OK", stores the encrypted
 * password in the application object and the login database and opens the map screen. The task
 * field doubles as a guard so only one request runs at a time, and a listener set before execution
 * turns the return code into a toast.
 */
package com.obtavo.zainaerne.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.dao.MyLoginDataDAO;
import com.obtavo.zainaerne.model.MyLoginData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPassChangePassActivity extends Activity {

    /**
     * Callback that receives the server's return code once the task has finished; ChangePassTask
     * invokes it from onPostExecute, so it runs on the UI thread.
     */
    public interface OnDataFinishedListener {

        void onDataReturnCode(String retcode);
    }

    private static final String TAG = "ForgetPassChangePassA";

    // 对UI控件的引用
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private EditText mRePasswordView;
    private TextView mUsernameView;
    /**
     * Non-null while a request is in flight; attemptChangePass returns early while it is set, and
     * onPostExecute and onCancelled clear it so the user can try again.
     */
    private ChangePassTask mChangePassTask = null;
    private View mProgressView;
    private View mChangepass_FormView;
    /**
     * Both timeouts are in milliseconds and are applied to every client built by getHttpclient.
     */
    private static int timeoutConnection = 3000;
    private static int timeoutSocket = 5000;
    /**
     * Static and shared by every instance; getHttpclient copies each entry into each new client,
     * and when it is null no cookies are sent.
     */
    public static List<Cookie> cookies; // 使用相同的cookies进行交互
    // 要修改密码的用户名、邮箱、手机
    String sessionid;
    /**
     * Code received from the previous screen, which the server checks together with the username.
     */
    String mVerifyCode;
    String username;
    String email;
    String mobile;
    String alias;
    // App Application
    LocApplication myApp = null;
    MyLoginDataDAO myLoginDataDAO; // 对登录信息的操作
    // 获取上下文
    static Context mContext;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //获取通过intent传递过来的参数
        Bundle bundle = getIntent().getExtras();
        mVerifyCode = bundle.getString("verifycode");
        username = bundle.getString("username");
        email = bundle.getString("email");
        mobile = bundle.getString("mobile");
        alias = bundle.getString("alias");

        Log.i(TAG, "onCreate mVerifyCode: " + mVerifyCode);

        // 连接布局文件
        setContentView(R.layout.activity_forget_pass_change_pass);
        //绑定控件
        mPasswordView = (EditText) findViewById(R.id.password);
        mRePasswordView = (EditText) findViewById(R.id.repassword);

        mUsernameView = (TextView) findViewById(R.id.username);

        myApp = (LocApplication) this.getApplication(); // 获得Application全局变量
        mContext = this.getBaseContext();

        mUsernameView.setText(username);

        // 登录信息数据库
        myLoginDataDAO = new MyLoginDataDAO(mContext);
        // open() returns the DAO to use from here on, which is why the result is assigned back.
        myLoginDataDAO = myLoginDataDAO.open();
        Button mChangePassButton = (Button) findViewById(R.id.changepass);
        Button mCancelButton = (Button) findViewById(R.id.cancel);

        mChangePassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptChangePass(); // 尝试密码重置
            }
        });
        // Cancelling leaves without sending anything, goes to the map and closes this screen so
        // Back does not return to it.
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =
                        new Intent(getApplicationContext(), MapShowActivity.class);
                intent.putExtra("startup", "false"); // 标识非启动时进入地图
                startActivity(intent);
                // 转入下一activity后销毁本Activity
                finish();
            }
        });

        // These two views are swapped by showProgress while a request runs.
        mChangepass_FormView = findViewById(R.id.changepass_form);
        mProgressView = findViewById(R.id.changepass_progress);


    }

    private void attemptChangePass() {
        // A request is already running, so a second tap does nothing.
        if (mChangePassTask != null) {
            return;
        }

        // 复位错误
        mPasswordView.setError(null);
        // 取得控件的值
        String password = mPasswordView.getText().toString();
        String repassword = mRePasswordView.getText().toString();

        // The checks do not stop at the first failure, and each later one overwrites the error
        // text, so the last failing check wins: for "ab" and "" the mismatch, empty and length
        // checks all fail, and the length message is the one shown.
        boolean cancel = false; // 标记是否应该取消操作
        View focusView = null;
        // 验证password是否有效，是否输入
        // 一致、非空、密码位数
        if (!password.equals(repassword)) {
            mPasswordView.setError(getString(R.string.error_invalid_password_notequal));
            focusView = mPasswordView;
            cancel = true;
        }
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(repassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }
        // Length is counted in chars, so 5 to 20 inclusive passes: "abcd" fails and "abcde"
        // passes.
        if (password.length() < 5 || password.length() > 20) {
            mPasswordView.setError(getString(R.string.error_invalid_password_length));
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            //此处为信息不可用，无须发送修改密码请求，需要使获得焦点
            focusView.requestFocus();
        } else {
            // 密码合法且可用，发送修改密码请求
            try {

                mChangePassTask = new ChangePassTask(mVerifyCode, mPasswordView.getText().toString());
                // The listener must be set before execute, because onPostExecute calls it without
                // a null check.
                mChangePassTask.setOnDataFinishedListener(new OnDataFinishedListener() {
                    @Override
                    public void onDataReturnCode(String code) {
                        // Runs after onPostExecute has already stored the data and opened the map
                        // on success; any code not listed here gets the same message as a
                        // decryption error.
                        if (code.equals("OK")) {
                            // 密码修改成功
                            BamToast.show(getApplicationContext(), "用户：" + username + " 修改密码成功！", 11);
                        } else if (code.equals("CODE_NOTEXIST")) {
                            //验证码过期或错误，需重新获取验证码
                            BamToast.show(getApplicationContext(), "用户：" + username + " 验证码错误，请重新获取验证码！", 4);
                        } else if (code.equals("NOTEXIST")) {
                            // 用户不存在
                            BamToast.show(getApplicationContext(), "用户：" + username + " 不存在！", 4);
                        } else if (code.equals("PASSdecrypt_ERROR")) {
                            // 密码解密错误
                            BamToast.show(getApplicationContext(), "用户：" + username + " 新密码错误，请重新输入！", 4);
                        } else if (code.equals("NOK")) {
                            // 网络不可用或服务器无应答
                            BamToast.show(getApplicationContext(), "用户：" + username + " 修改密码失败，请检查网络！", 4);
                        } else {
                            // 密码错误
                            BamToast.show(getApplicationContext(), "用户：" + username + " 新密码错误，请重新输入！", 4);
                        }
                    }
                });
                // An AsyncTask can run only once, so a new task is created for each attempt.
                mChangePassTask.execute((Void) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // 在Android 3.2及以上使用动画效果
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The system's short animation duration, in milliseconds, is used for both fades.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and again when the fade ends, so the final state holds
            // even if the animation is cut short.
            mChangepass_FormView.setVisibility(show ? View.GONE : View.VISIBLE);
            mChangepass_FormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mChangepass_FormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // 老版本使用显示/隐藏控制（不支持动画）
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mChangepass_FormView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Carries the verify code and new password to a background thread and handles the outcome back
     * on the UI thread.
     */
    public class ChangePassTask extends AsyncTask<Void, Void, String> {

        private final String mPassword;
        private final String mVerifyCode;
        OnDataFinishedListener onDataFinishedListener;

        ChangePassTask(String verifyCode, String password) {
            mPassword = password;
            mVerifyCode = verifyCode;
        }

        public void setOnDataFinishedListener(OnDataFinishedListener onDataFinishedListener) {
            this.onDataFinishedListener = onDataFinishedListener;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread; it reads the activity's username field rather than a copy
            // taken at creation.
            return HandleChangePass(username, mPassword, mVerifyCode);
        }

        @Override
        protected void onPostExecute(final String retcode) {
            // 任务结束，允许再次尝试
            mChangePassTask = null;
            // The form becomes visible again whatever the outcome.
            showProgress(false);

            // retcode is never null, because HandleChangePass returns either "NOK" or the JSON
            // string field, and getString throws rather than returning null.
            if (retcode.equals("OK")) {
                String spass = null;
                // The password is encrypted again in the same way as for the request, so the
                // stored value matches what the server received.
                try {
                    // 加密
                    spass = AESOperator.Encrypt(mPassword, "YOUR_AES_KEY_16B", "0000000000000000");
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning here also skips the listener, so the user sees no toast when this
                    // encryption fails.
                    return;
                }

                // 写全局属性
                myApp.setUsername(username);
                myApp.setEMail(email);
                myApp.setMobile(mobile);
                myApp.setUserAlias(alias);
                myApp.setPass(spass);

                // 删除所有记录
                myLoginDataDAO.deleteAllEntry();
                // 插入一条记录 只能有一条
                myLoginDataDAO.updateEntry(username, spass, alias, mobile, email, System.currentTimeMillis(), 1);
                // 写入过期时间和用户类型
                myLoginDataDAO.updateExpireTime(myApp.getUsername(), myApp.getExpireTime());
                myLoginDataDAO.updateUserType(myApp.getUsername(), myApp.getUserType());

                // 转入地图页面
                Intent intent = new Intent(getApplicationContext(), MapShowActivity.class);
                // Unlike the cancel path, no "startup" extra is added here.
                startActivity(intent);
                // 转入下一activity后销毁本Activity
                finish();
            } else {
                // 修改密码失败
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                mPasswordView.requestFocus();
            }
            // Still runs after finish() on success, because finish() only schedules the activity's
            // end.
            onDataFinishedListener.onDataReturnCode(retcode);
        }

        @Override
        protected void onCancelled() {
            // Clears only the guard; the progress view is not touched here.
            mChangePassTask = null;
        }
    }

    /* Handle Change Pass ,返回retcode */
    String HandleChangePass(String username, String password, String verifycode) {
        // "NOK" is the result of every failure path: no network, a failed encryption, or a reply
        // that is not JSON with a "retcode" field.
        String rescode = "NOK";
        // 网络可用
        if (isNetworkAvailable()) {
            String spass = null;
            // 加密算法
            try {
                // 加密
                spass = AESOperator.Encrypt(password, "YOUR_AES_KEY_16B", "0000000000000000");
            } catch (Exception e) {
                e.printStackTrace();
                // A failed encryption never reaches the network.
                return rescode;
            }

            // 向服务器发送修改密码请求
            String rtninfo = SendChangePassByVC(username, spass, mVerifyCode);
            Log.i(TAG, "SendChangePassByVC return: " + rtninfo);

            try {
                // 创建JsonObject对象
                JSONObject jsonObject = new JSONObject(rtninfo);

                // 取得返回码
                return jsonObject.getString("retcode");
            } catch (JSONException e) {
                e.printStackTrace();
                return rescode;
            }
        } else {
            // 网络不可用，直接返回NOK
            return rescode;
        }
    }

    /**
     * Posts username, the already encrypted password and vc as a UTF-8 form and returns the
     * response body on HTTP 200, or a plain failure string otherwise.
     */
    private String SendChangePassByVC(String username, String password, String verifycode) {
        // The host part comes from the application object at the time of each call.
        String webaddr = "http://" + myApp.getDCWebaddr() + "/cell/changepassbyvc/";
        Log.i(TAG, "SendChangePassByVC " + webaddr + ", " + username);
        HttpPost httpPost = new HttpPost(webaddr);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("vc", verifycode));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            // Each request uses a new client carrying the shared cookies and both timeouts.
            HttpResponse response = getHttpclient().execute(httpPost);
            if (response != null) {
                // Only 200 counts as success; any other status gives the failure string, not the
                // body.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return EntityUtils.toString(response.getEntity());
                } else {
                    return "SendChangePassByVC failed!";
                }
            } else {
                return "SendChangePassByVC failed1.";
            }
        } catch (ClientProtocolException e) {
            // HTTP协议错误
            return "SendChangePassByVC failed. ClientProtocolException";
        } catch (UnsupportedEncodingException e) {
            // HTTP编码不支持
            return "SendChangePassByVC failed. UnsupportedEncodingException";
        } catch (IOException e) {
            // Socket错误
            return "SendChangePassByVC failed. IOException";
        }
    }

    /* 判断网络是否可用 */
    public static boolean isNetworkAvailable() {
        // Reads the static mContext, so it depends on onCreate having run.
        ConnectivityManager conn = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Either mobile or Wi-Fi being CONNECTED is enough; a network type the device lacks
        // returns null info and stays UNKNOWN, and a NullPointerException inside the try maps to
        // false.
        try {
            NetworkInfo.State mobile = NetworkInfo.State.UNKNOWN; // 移动网络
            NetworkInfo.State wifi = NetworkInfo.State.UNKNOWN; // WiFi网络
            // 判断此时此刻使用的是否是3G / 4G
            if (conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
                mobile = conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                        .getState();
            }
            if (conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
                wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                        .getState();
            }

            // 任一网络已连接即可用
            return (mobile == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTED);

        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }

    }

    // 使用相同的会话
    public DefaultHttpClient getHttpclient() {
        // A fresh client is built on every call with a 3000 ms connect timeout and a 5000 ms read
        // timeout.
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);

        DefaultHttpClient httpclient = new DefaultHttpClient(params);
        // Cookies are copied one by one into the new client's store, so the client never holds the
        // shared list itself.
        if (cookies != null) {
            int cookieCount = cookies.size();
            for (int i = 0; i < cookieCount; i++) { // 简单的cookie设置方式
                httpclient.getCookieStore().addCookie(cookies.get(i));
            }
        }
        return httpclient;
    }

}
