/*
 * Shows the current user's alias, mobile number and email in locked fields, and lets a named,
 * non-anonymous user unlock each one with its icon and send the new value to the server. The
 * fragment also has buttons to change the password, switch user, clear local location data, rate
 * the app, go back and delete the account. A profile change runs attemptChangeProfile, then
 * ChangeProfileTask, then HandleChangeProfile, then sendChangeProfile. That last step is a
 * blocking Apache HttpClient POST built by getHttpclient; when the server answers with retcode OK,
 * the LocApplication object and the stored login row are rewritten. Account deletion posts through
 * OkHttpUtils and runs the local clean-up Runnable only after the server replies OK. Every path
 * shares the LocApplication instance, the two DAOs and the handler passed to newInstance, so
 * onCreateView must run first because it assigns them.
 */
package com.obtavo.zainaerne.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.BamToast;
import com.obtavo.zainaerne.activity.CustomDialog;
import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.activity.MapShowActivity;
import com.obtavo.zainaerne.activity.MyPaymentActivity;
import com.obtavo.zainaerne.activity.StartLoginActivity;
import com.obtavo.zainaerne.activity.WebViewActivity;
import com.obtavo.zainaerne.dao.LocationDataDAO;
import com.obtavo.zainaerne.dao.MyLoginDataDAO;
import com.obtavo.zainaerne.model.MyLoginData;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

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

/**
 * The host must be a MapShowActivity, because onCreateView casts getActivity() to it and calls its
 * switchContent and goToMarketComment.
 */
public class AccountManagementFragment extends Fragment {
	private static final String TAG = "AccountManagementFrag";
	/**
	 * Timeouts in milliseconds that getHttpclient applies to every profile-change request: 3000 ms
	 * to connect and 5000 ms waiting for data. They are static, so every instance of the fragment
	 * shares them.
	 */
	private static int timeoutConnection = 3000;
	private static int timeoutSocket = 5000;
    /**
     * Holds the running profile change and stays non-null until onPostExecute or onCancelled
     * clears it. While it is set, attemptChangeProfile ignores new requests, so one fragment never
     * has two changes in flight.
     */
    private ChangeProfileTask mChangeProfileTask = null;

    /**
     * Each icon is also a two-state toggle: its tag holds the drawable id it is showing, edit or
     * editok, and its click handler switches on that tag to decide whether to unlock the field or
     * submit it.
     */
    ImageView  editAlias;
    ImageView  editMobile;
    ImageView  editemail;

    TextView   myaccount;

    EditText  editTextAlias;
    EditText  editTextMobile;
    EditText  email;
    EditText  editTextEmail;

    MapShowActivity  mapAct = null;
    LocApplication  myApp = null;
    MyLoginDataDAO myLoginDataDAO;
    LocationDataDAO locDataDAO;

    private String mParam1;
    private String mParam2;

    /**
     * Set only through newInstance; the go-back, delete-account and alias-change paths all post
     * their Message codes to this handler.
     */
    Handler      mRightMenuHandler;
    private void setRightHandler(Handler rightMenuHandler) {
        mRightMenuHandler = rightMenuHandler;
    }

    /**
     * Builds the fragment with the menu handler and an empty arguments Bundle; the handler is kept
     * only in the field, not in the Bundle.
     */
    public static AccountManagementFragment newInstance(Handler rightMenuHandler) {
        AccountManagementFragment fragment = new AccountManagementFragment();
        fragment.setRightHandler(rightMenuHandler);
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.i(TAG, "onCreateView");
        // Fails with a ClassCastException if the fragment is attached to any other activity type.
        mapAct = (MapShowActivity)getActivity();
        myApp = (LocApplication)mapAct.getApplication();

        // Both DAOs are opened with the application context, and open() returns the DAO that is
        // kept. The listeners and HandleChangeProfile below use these instances.
        myLoginDataDAO = new MyLoginDataDAO(mapAct.getApplicationContext());
        myLoginDataDAO = myLoginDataDAO.open();
        locDataDAO = new LocationDataDAO(mapAct.getApplicationContext());
        locDataDAO = locDataDAO.open();

        View   rootView  = inflater.inflate(R.layout.fragment_user_account_management, container, false);
        // This local TextView, not the myaccount field, is the label that the login-status branch
        // and the delete-account callback below update.
        TextView   myaccount = (TextView)rootView.findViewById(R.id.myaccount);
        editAlias = (ImageView)rootView.findViewById(R.id.editAlias);
        editAlias.setImageResource(R.drawable.edit);
        // Starting with the edit tag means the first click unlocks the field; the mobile and email
        // icons start the same way.
        editAlias.setTag(R.drawable.edit);
        editMobile = (ImageView)rootView.findViewById(R.id.editMobile);
        editMobile.setImageResource(R.drawable.edit);
        editMobile.setTag(R.drawable.edit);
        editemail  = (ImageView)rootView.findViewById(R.id.editemail);
        editemail.setImageResource(R.drawable.edit);
        editemail.setTag(R.drawable.edit);

        editTextAlias = (EditText)rootView.findViewById(R.id.editTextAlias);
        // All three fields start with the values held by the application object and stay disabled
        // until their icon is clicked.
        editTextAlias.setText(myApp.getUserAlias());
        editTextAlias.setEnabled(false);
        editTextMobile = (EditText)rootView.findViewById(R.id.editTextMobile);
        editTextMobile.setText(myApp.getMobile());
        editTextMobile.setEnabled(false);
        editTextEmail = (EditText)rootView.findViewById(R.id.editTextEmail);
        editTextEmail.setText(myApp.getEMail());
        editTextEmail.setEnabled(false);

        Button   deleteAccountB = (Button)rootView.findViewById(R.id.deleteAccount);
        // An anonymous session gets no delete button, because there is no server account to
        // remove.
        if (myApp.getUsername().equals("anonymous")) {
            deleteAccountB.setVisibility(View.GONE);
        }

        Button   btn_goback = (Button)rootView.findViewById(R.id.goback);
        Button   btn_changepass = (Button)rootView.findViewById(R.id.changepass);
        Button   btn_emptylocal = (Button)rootView.findViewById(R.id.emptylocal_locationdb);
        Button   btn_switchuser = (Button)rootView.findViewById(R.id.switchuser);
        Button  btn_appcomment  = (Button)rootView.findViewById(R.id.appcomment);

        // Two clicks on the alias icon make one edit. The first click sees the edit tag, shows
        // editok, and unlocks and focuses the field. The second click sees editok, restores the
        // edit icon, locks the field and submits the text. Users whose name is null, empty or
        // "anonymous" only get a toast asking them to log in, and the icon keeps its state.
        editAlias.setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "editAlias.setOnClickListener");

                    if (myApp.getUsername() != null && !myApp.getUsername().equals("") && !myApp.getUsername().equals("anonymous")) {
                        Integer tag = (Integer) editAlias.getTag();
                        // A missing tag becomes 0, which matches neither case, so the click
                        // changes nothing.
                        int i_select = tag == null ? 0 : tag;
                        switch (i_select) {
                            case R.drawable.edit:
                                editAlias.setImageResource(R.drawable.editok);
                                editAlias.setTag(R.drawable.editok);
                                editTextAlias.setEnabled(true);
                                editTextAlias.requestFocus();
                                break;
                            case R.drawable.editok:
                                editAlias.setImageResource(R.drawable.edit);
                                editAlias.setTag(R.drawable.edit);
                                editTextAlias.setEnabled(false);
                                // handle editAlias
                                String destAlias = editTextAlias.getText().toString();
                                // The field is locked before the request runs, and it keeps the
                                // typed text whether or not the server accepts it; only the toast
                                // from attemptChangeProfile tells the two outcomes apart.
                                attemptChangeProfile("alias", destAlias);
                                break;
                        }
                        System.out.print("image click");
                    }
                    else {
                        BamToast.show(mapAct.getApplicationContext(), "请先登录", 11);
                        return;
                    }
                }
        }) ;
        // Same two-click toggle for the mobile number; no format check is applied before
        // submission.
        editMobile.setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "editMobile.setOnClickListener");

                    if (myApp.getUsername() != null && !myApp.getUsername().equals("") && !myApp.getUsername().equals("anonymous")) {

                        Integer tag = (Integer) editMobile.getTag();
                        int i_select = tag == null ? 0 : tag;
                        switch (i_select) {
                            case R.drawable.edit:
                                editMobile.setImageResource(R.drawable.editok);
                                editMobile.setTag(R.drawable.editok);
                                editTextMobile.setEnabled(true);
                                editTextMobile.requestFocus();
                                break;
                            case R.drawable.editok:
                                editMobile.setImageResource(R.drawable.edit);
                                editMobile.setTag(R.drawable.edit);
                                editTextMobile.setEnabled(false);
                                // handle editMobile
                                String destMobile = editTextMobile.getText().toString();
                                attemptChangeProfile("mobile", destMobile);
                                break;
                        }
                    }
                    else {
                        BamToast.show(mapAct.getApplicationContext(), "请先登录", 11);
                        return;
                    }
                }
        }) ;
        // Same two-click toggle for email. attemptChangeProfile rejects a value without "@" and
        // marks the field, even though the field is already locked again by then.
        editemail.setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "editemail.setOnClickListener");

                    if (myApp.getUsername() != null && !myApp.getUsername().equals("") && !myApp.getUsername().equals("anonymous")) {

                        Integer tag = (Integer) editemail.getTag();
                        int i_select = tag == null ? 0 : tag;
                        switch (i_select) {
                            case R.drawable.edit:
                                editemail.setImageResource(R.drawable.editok);
                                editemail.setTag(R.drawable.editok);
                                editTextEmail.setEnabled(true);
                                editTextEmail.requestFocus();
                                break;
                            case R.drawable.editok:
                                editemail.setImageResource(R.drawable.edit);
                                editemail.setTag(R.drawable.edit);
                                editTextEmail.setEnabled(false);

                                // handle editEmail
                                String destEmail = editTextEmail.getText().toString();
                                attemptChangeProfile("email", destEmail);
                                break;
                        }
                    }
                    else {
                        BamToast.show(mapAct.getApplicationContext(), "请先登录", 11);
                        return;
                    }
                }
        }) ;

        // Clears only local data, with no server call and no confirmation: the current user's rows
        // through delmyLocDataButAnonymousNull, then the whole t_grpmemberLocData table.
        btn_emptylocal.setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View v) {
                    locDataDAO.delmyLocDataButAnonymousNull(myApp.getUsername());
                    locDataDAO.deleteAllData("t_grpmemberLocData");
                    BamToast.show(mapAct.getApplicationContext(), "成功清除本地位置数据！", 11);
                }
        }) ;

        // Passes this app's own package name to the activity's store-rating helper.
        btn_appcomment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // 打评论。
                mapAct.goToMarketComment(mapAct.getApplicationContext(), mapAct.getApplicationContext().getPackageName());
            }
        }) ;

        // The status label has three states. A named user who is logged in gets blue text, and the
        // label opens MyPaymentActivity only when userLevelSwitchOn is set. A named user whose
        // login failed gets red text that opens the login screen. A null, empty or anonymous name
        // gets red text with the same login action.
        if (myApp.getUsername() != null && !myApp.getUsername().equals("") && !myApp.getUsername().equals("anonymous")) {
            if (myApp.getLogined()) {
                myaccount.setText(Html.fromHtml("<font color=\"#0000ff\">" + myApp.getUsername() + " 已登陆</font>"));
                if (myApp.userLevelSwitchOn)
                {
                    myaccount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getContext(), MyPaymentActivity.class);
                            startActivity(intent);
                        }
                    });
                }
            } else {
                myaccount.setText(Html.fromHtml("<font color=\"#f00000\">" + "登陆失败，点击重新登陆" + "</font>"));
                myaccount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent loginIntent = new Intent(getContext(), StartLoginActivity.class);
                        // Every login launch in this fragment passes the same "startup" string
                        // extra with the text value "false".
                        loginIntent.putExtra("startup", "false");
                        startActivity(loginIntent);
                    }
                });
            }
        }
        else
        {
            myaccount.setText(Html.fromHtml("<font color=\"#f00000\">" + "未登陆，点击登陆" + "</font>"));
            myaccount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent loginIntent = new Intent(getContext(), StartLoginActivity.class);
                    loginIntent.putExtra("startup", "false");
                    startActivity(loginIntent);
                }
            });
        }

        // This fragment does no navigation itself; it posts code 63 to the menu handler and leaves
        // the transition to whoever handles it.
        btn_goback.setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View v) {

                    Message msg = mRightMenuHandler.obtainMessage();
                    msg.what = 63;
                    mRightMenuHandler.sendMessage(msg);

                }
        }) ;

        // A confirmation dialog guards account deletion. Its positive button starts the server
        // request and closes the dialog at once. All local data is wiped later, inside the
        // Runnable, and only if the server confirms.
        deleteAccountB.setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View v) {
                    CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                    builder.setMessage("注销账号将会删除该账号: " + myApp.getUsername() + "相关信息，包括位置，群组信息。");
                    builder.setTitle("注销账号");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // 先发网络注销请求到服务器，服务器注销成功后再清除本地信息

                            sendDeleteUserRequestToServer(new Runnable() {
                                public void run() {
                                    // The clean-up runs in a fixed order: this user's location
                                    // rows, then the three group tables, then the login store,
                                    // then the application state, then the two menu messages, then
                                    // this fragment's own views. The menus are told to refresh
                                    // only after the data behind them is gone.
                                    if (myApp.getUsername() != null) {
                                        locDataDAO.delmyLocDataButAnonymousNull(myApp.getUsername());
                                    }
                                    locDataDAO.deleteAllData("t_grpmemberLocData");
                                    locDataDAO.deleteAllData("t_groupMember");
                                    locDataDAO.deleteAllData("t_group");

                                    myLoginDataDAO.deleteAllEntry();
                                    // The login table is emptied first, then an anonymous entry
                                    // with empty mobile and email is written. It matches the
                                    // application fields reset just below.
                                    myLoginDataDAO.updateEntry("anonymous", "anonymous", "匿名用户",  "", "", System.currentTimeMillis(), 0);

                                    myApp.setCurFUsername("anonymous");
                                    myApp.setUsername("anonymous");
                                    myApp.setUserAlias("匿名用户");
                                    myApp.setCurUserAlias("匿名用户");
                                    myApp.setLogined(false);
                                    myApp.setUserType("Common");
                                    myApp.setExpireTime(0);
                                    // 更新图钉列表
                                    Message msg = mRightMenuHandler.obtainMessage();
                                    msg.what = 16;
                                    msg.obj = "OK";
                                    mRightMenuHandler.sendMessage(msg);
                                    // 更新群列表
                                    Message msg2 = mRightMenuHandler.obtainMessage();
                                    msg2.what = 14;
                                    msg2.obj="OK";
                                    mRightMenuHandler.sendMessage(msg2);

                                    // The fragment's own views are brought in line with the
                                    // anonymous state: the fields are refilled from the
                                    // application object and locked, the delete button is hidden,
                                    // and the label is switched to the login prompt.
                                    editTextAlias.setText(myApp.getUserAlias());
                                    editTextAlias.setEnabled(false);
                                    editTextMobile.setText(myApp.getMobile());
                                    editTextMobile.setEnabled(false);
                                    editTextEmail.setText(myApp.getEMail());
                                    editTextEmail.setEnabled(false);
                                    deleteAccountB.setVisibility(View.GONE);
                                    myaccount.setText(Html.fromHtml("<font color=\"#f00000\">" + "未登陆，点击登陆" + "</font>"));
                                    myaccount.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent loginIntent = new Intent(getContext(), StartLoginActivity.class);
                                            loginIntent.putExtra("startup", "false");
                                            startActivity(loginIntent);
                                        }
                                    });
                                    //延迟1秒显示信息框。
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            showInfoDialog("成功", "注销账号成功");
                                        }
                                    }, 1000);
                                }
                            });
                            // The dialog closes as soon as the request is queued; the result
                            // arrives later through the callback and is shown with showInfoDialog.
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("取消",
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
        }) ;

        btn_changepass.setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View v) {

                    if (myApp.getUsername() != null && !myApp.getUsername().equals("") && !myApp.getUsername().equals("anonymous") && myApp.getLogined()) {
                        ChangePassFragment changePassFragment = ChangePassFragment.newInstance();
                        mapAct.switchContent(changePassFragment, "account");
                    } else {
                        Toast.makeText(mapAct.getApplicationContext(), "尚未登陆", Toast.LENGTH_LONG).show();
                    }
                    System.out.print("image click");
                }
        }) ;

        btn_switchuser.setOnClickListener(new View.OnClickListener()
        {
                @Override
                public void onClick(View v) {

                    Intent loginIntent = new Intent(getContext(), StartLoginActivity.class);
                    loginIntent.putExtra("startup", "false");
                    startActivity(loginIntent);
                }
        }) ;

        TextView  showservice = (TextView)rootView.findViewById(R.id.showservice);
        TextView  showprivacy = (TextView)rootView.findViewById(R.id.showprivacy);
        //使得链接有效，可点击.
        showservice.setClickable(true);
        showprivacy.setClickable(true);
        showservice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String my_homepage = "http://app-vendor.example/officialweb/appservicepolicy.html" ;
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("homepage",my_homepage);
                intent.putExtra("homepagetype","servicepolicy");
                startActivity(intent);
            }
        });
        showprivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String my_homepage = "http://app-vendor.example/officialweb/appprivacy.html" ;
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("homepage",my_homepage);
                intent.putExtra("homepagetype","privacy");
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * Shows a dialog with a single button that only dismisses it; the account-deletion code uses
     * it for both the success and the failure message.
     */
    private void showInfoDialog(String title, String content) {
        Log.i(TAG, "showInfoDialog title is " + title + ", content is " + content);
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setMessage(content);
        builder.setTitle(title);

        builder.setPositiveButton("OK",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
    /**
     * Posts the username and password stored in the login-data row, not the application object,
     * and waits for an asynchronous reply. The callback runs only when the body is JSON whose
     * retcode equals "OK". A network error, a body that is not JSON, a missing retcode or any
     * other value shows the failure dialog. For example, {"retcode":"OK"} runs the clean-up, while
     * {"retcode":"NO"} falls through to the dialog.
     */
    private void sendDeleteUserRequestToServer(final Runnable onDeleted) {
        String uriAPI = "http://" + myApp.getDCWebaddr() + "/cell/daccount/";
        MyLoginData ld = myLoginDataDAO.getLoginInfo();
        Log.i(TAG, "sendDeleteUserRequestToServer: " + uriAPI);

        OkHttpUtils
                .post()
                .url(uriAPI)
                .addParams("username", ld.getUsername())
                .addParams("pass", ld.getPass())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.i(TAG, uriAPI + " 获取错误..");
                        showInfoDialog("失败", "注销账号失败");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.i(TAG, "sendDeleteUserRequestToServer return:" + response);
                        JSONObject jsonObv;
                        try {
                            jsonObv = new JSONObject(response);
                            String retV = jsonObv.getString("retcode");
                            if (retV.equals("OK")) {
                                Log.i(TAG, "delete account success.");
                                onDeleted.run();
                                // Returning here keeps the failure dialog further down from
                                // appearing after a successful deletion.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        showInfoDialog("失败", "注销账号失败");

                    }
                });
    }

    /**
     * Runs on the AsyncTask's background thread and blocks on the network. It returns true only
     * when the reply is JSON with retcode "OK". Every failure string from sendChangeProfile, such
     * as "sendChangeProfile failed. IOException", is not JSON, so parsing throws and false is
     * returned. On success, the matching branch updates the application object and rewrites the
     * login row with one field replaced. A change type outside the three known ones still returns
     * true but changes nothing locally.
     */
    private boolean HandleChangeProfile(String username, String ChangeType, String destValue) {
        // 发送资料修改请求到服务器，成功后更新本地记录。
        boolean retV = false;
        String retjson = sendChangeProfile(username, ChangeType, destValue);
        Log.i(TAG, "HandleChangeProfile return: " + retjson);
        JSONObject jsonObv;
        try {
            jsonObv = new JSONObject(retjson);
            String retcode = jsonObv.getString("retcode");
            if (retcode.equals("OK")) {
                Log.i(TAG, username + " HandleChangeProfile OK.");
                retV = true;

                // Only an alias change tells the menu handler: code 6 carries the username and the
                // new alias in its Bundle. The current alias is also updated, but only when the
                // edited username equals getCurFUsername().
                if (ChangeType.equals("alias")) {
                    //  更新图钉列表， 图钉的名字
                    Message msg = mRightMenuHandler.obtainMessage();
                    msg.what = 6;
                    msg.obj = "OK";
                    Bundle bd = new Bundle();
                    bd.putString("username", username);
                    bd.putString("alias", destValue);
                    msg.setData(bd);
                    mRightMenuHandler.sendMessage(msg);
                    //本地储存信息
                    myApp.setUserAlias(destValue);
                    if (username.equals(myApp.getCurFUsername())) {
                        myApp.setCurUserAlias(destValue);
                    }
                    // Each branch uses the same rewrite pattern: read the stored row, delete all
                    // entries, write the row back with the edited field replaced and a fresh
                    // timestamp, then write the expire time and user type back from the
                    // application object in separate calls.
                    MyLoginData ld = myLoginDataDAO.getLoginInfo();
                    myLoginDataDAO.deleteAllEntry();
                    myLoginDataDAO.updateEntry(ld.getUsername(), ld.getPass(),  destValue, ld.getMobile(), ld.getEMail(), System.currentTimeMillis(), 1);
                    myLoginDataDAO.updateExpireTime(myApp.getUsername(), myApp.getExpireTime());
                    myLoginDataDAO.updateUserType(myApp.getUsername(), myApp.getUserType());

                } else if (ChangeType.equals("mobile")) {
                    myApp.setMobile(destValue);
                    MyLoginData ld = myLoginDataDAO.getLoginInfo();
                    myLoginDataDAO.deleteAllEntry();
                    myLoginDataDAO.updateEntry(ld.getUsername(), ld.getPass(),  ld.getAlias(), destValue, ld.getEMail(), System.currentTimeMillis(), 1);
                    myLoginDataDAO.updateExpireTime(myApp.getUsername(), myApp.getExpireTime());
                    myLoginDataDAO.updateUserType(myApp.getUsername(), myApp.getUserType());
                } else if (ChangeType.equals("email")) {
                    myApp.setEMail(destValue);
                    MyLoginData ld = myLoginDataDAO.getLoginInfo();
                    myLoginDataDAO.deleteAllEntry();
                    myLoginDataDAO.updateEntry(ld.getUsername(), ld.getPass(),  ld.getAlias(), ld.getMobile(), destValue, System.currentTimeMillis(), 1);
                    myLoginDataDAO.updateExpireTime(myApp.getUsername(), myApp.getExpireTime());
                    myLoginDataDAO.updateUserType(myApp.getUsername(), myApp.getUserType());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retV;
    }

    /**
     * Sends a UTF-8 form POST with username, type and value, and returns the response body only on
     * HTTP 200. A response with any other status falls through to the default failure text. Each
     * exception returns its own text naming the exception. None of these failure texts is JSON, so
     * HandleChangeProfile always reads them as failure.
     */
    private String sendChangeProfile(String username, String ChangeType, String destValue) {
        String uriAPI = "http://" + myApp.getDCWebaddr() + "/cell/changeprofile/";
        HttpPost httpRequest = null;
        String retV = "sendChangeProfile failed";
        //ChangeType == alias, destValue meaning is changed alias.
        //ChangeType == mobile, destValue meaning is changed mobile number.
        //ChangeType == email, destValue meaning is changed email address.

        Log.i(TAG, "sendChangeProfile: " + uriAPI + ", " + username + ", type: " + ChangeType + ", dest: " + destValue);
        httpRequest = new HttpPost(uriAPI);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("type", ChangeType));
        params.add(new BasicNameValuePair("value", destValue));

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpResponse httpResponse = getHttpclient().execute(httpRequest);
            if (httpResponse != null) {
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    retV = EntityUtils.toString(httpResponse.getEntity());
                    Log.i(TAG, "sendChangeProfile ret: " + retV);
                    return retV;
                } else {
                    String strResult = EntityUtils.toString(httpResponse.getEntity());
                    Log.i(TAG, "sendChangeProfile httpResponse StatusCode " + httpResponse.getStatusLine().getStatusCode() + ", " + strResult);
                }
            }
            Log.i(TAG, "httpResponse is null. sendChangeProfile failed.");

        } catch (ClientProtocolException e) {
            return "sendChangeProfile failed. ClientProtocolException";
        } catch (UnsupportedEncodingException e1) {
            return "sendChangeProfile failed. UnsupportedEncodingException";
        } catch (IOException e) {
            return "sendChangeProfile failed. IOException";
        }

        return retV;
    }

    /**
     * Builds a new client for each request with the class timeouts, then copies every cookie held
     * by the application into the client's cookie store, so the request carries them. If the
     * application has no cookie list, the request goes out without cookies.
     */
    public DefaultHttpClient getHttpclient() {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

        List<Cookie> cookies = myApp.getCookies();
        if (cookies != null) {
            for (int i = 0, size = cookies.size(); i < size; i++)
                httpClient.getCookieStore().addCookie(cookies.get(i));
        }

        return httpClient;
    }

    /**
     * The callback ChangeProfileTask calls from onPostExecute, on the main thread, with the
     * outcome of one profile change.
     */
    public interface OnDataFinishedListener {
        void onDataSuccessfully();

        void onDataFailed();
    }

    /**
     * An inner class, so it reads myApp and clears the fragment's mChangeProfileTask directly. The
     * username is read when doInBackground starts, not when the task is created.
     */
    public class ChangeProfileTask extends AsyncTask<Void, Void, Boolean> {
        OnDataFinishedListener onDataFinishedListener;
        private final String mChangeType;
        private final String mValue;

        ChangeProfileTask(String type, String val) {
            mChangeType = type;
            mValue = val;
        }

        public void setOnDataFinishedListener(OnDataFinishedListener onDataFinishedListener) {
            this.onDataFinishedListener = onDataFinishedListener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return HandleChangeProfile(myApp.getUsername(), mChangeType, mValue);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the reference before calling the listener lets the next click start a new
            // change. The listener must already be set; attemptChangeProfile always sets it before
            // execute.
            mChangeProfileTask = null;
            if (success) {
                onDataFinishedListener.onDataSuccessfully();
            } else {
                onDataFinishedListener.onDataFailed();
            }
        }

        @Override
        protected void onCancelled() {
            mChangeProfileTask = null;
        }
    }

    /**
     * Starts one profile change, or drops the request if one is already running. It clears the
     * error marks on all three fields, then checks only an email value, which must contain "@".
     * For example, "a@b" passes, while "ab" puts an error on the email field and focuses it
     * without sending anything. A valid value starts a ChangeProfileTask whose listener shows a
     * success or failure toast naming the user.
     */
    private void attemptChangeProfile(String changeType, String value) {
        if (mChangeProfileTask != null) {
            // A click made while a change is in flight is dropped without notice, even though the
            // icon has already reverted and the field is locked.
            return;
        }

        // Reset errors.
        editTextAlias.setError(null);
        editTextMobile.setError(null);
        editTextEmail.setError(null);

        boolean cancel = false;
        View focusView = null;
        // Check for a valid email address.
        if (changeType.equals("email")) {
            if (!value.contains("@")) {
                editTextEmail.setError(getString(R.string.error_field_email_format));
                focusView = editTextEmail;
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; don't attempt the change and focus the
            // form field with an error.
            focusView.requestFocus();
        }
        else {
            try {
                // Kick off a background task to perform the profile change.
                mChangeProfileTask = new ChangeProfileTask(changeType, value);
                mChangeProfileTask.setOnDataFinishedListener(new OnDataFinishedListener() {
                    @Override
                    public void onDataSuccessfully() {
                        BamToast.show(mapAct.getApplicationContext(), myApp.getUsername() + " 修改成功！", 11);
                    }
                    @Override
                    public void onDataFailed() {
                        BamToast.show(mapAct.getApplicationContext(), myApp.getUsername() + " 修改失败！", 4);
                    }
                });
                // The single null argument is passed to doInBackground, which ignores it.
                mChangeProfileTask.execute((Void) null);
            } catch (Exception e) {
                // An exception while creating or starting the task is only printed; the user sees
                // no toast.
                e.printStackTrace();
            }
        }
    }
}
