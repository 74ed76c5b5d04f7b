/*
 * Shows the user's message-center entries in an expandable list with two groups, received and
 * sent, and loads them on a background task. onCreateView opens the message DAO, builds empty
 * group lists, binds the adapter and starts GetMessageCenterDataTask. The task first merges rows
 * from the local message table, then, when a network is up, messages fetched as JSON over HTTP. It
 * writes into mcFetchedCollection off the UI thread, and onPostExecute copies those lists into the
 * displayed ones and refreshes both adapters. The host must hand in the right-menu handler, app,
 * worker thread and right-menu adapter before the view is created.
 */
package com.obtavo.zainaerne.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.CustomDialog;
import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.activity.NetDBHandlerThread;
import com.obtavo.zainaerne.dao.MessageCenterDAO;
import com.obtavo.zainaerne.model.MCGroupInfo;
import com.obtavo.zainaerne.model.MCMessageInfo;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the message center panel; the close button and new-message flags report back to the
 * right menu through the handler and adapter the host supplies.
 */
public class MessageCenterFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "MessageCenterFragment";
    /**
     * Both values are in milliseconds and feed getHttpclient: 3000 caps connection setup and 5000
     * caps each wait for socket data.
     */
    private static int timeoutConnection = 3000;
    private static int timeoutSocket = 5000;

    /**
     * Holds exactly two groups, indices 0 and 1, whose positions match the keys of both message
     * maps.
     */
    List<MCGroupInfo> mcGroupsList;
    Map<Integer, List<MCMessageInfo>> mcMessagesCollection;    //key:mc group ID in list mcGroupsList
    Map<Integer, List<MCMessageInfo>> mcFetchedCollection;     // the same, as the fetch fills it off the UI thread
    ExpandableListView messageCenterListView;
    MessageCenterListAdapter messageCenterListAdapter;

    /**
     * Static, so every instance shares it; onCreateView sets it and the static isNetworkAvailable
     * reads it, so that check only works once a view has been created.
     */
    static Context mContext;
    /**
     * Receives the close request from the close button; it comes only through newInstance, so a
     * fragment built any other way has none.
     */
    Handler mRightMenuHandler;
    RightMenuAdapter mRightMenuListAdapter;

    /**
     * Opened in onCreateView and read and written by the background task; it must be open before
     * attemptGetMessageCenterData runs.
     */
    MessageCenterDAO messageCenterDAO;

    /**
     * Non-null only while a fetch is in flight; onPostExecute and onCancelled reset it to null.
     */
    GetMessageCenterDataTask mGetMessageCenterDataTask = null;

    LocApplication myApp;
    private NetDBHandlerThread netdbThread = null;

    private void setRightHandler(Handler rightMenuHandler) {
        this.mRightMenuHandler = rightMenuHandler;
    }

    /**
     * Only the handler is kept on the new fragment; param1 is not stored anywhere.
     */
    public static MessageCenterFragment newInstance(String param1, Handler rightMenuHandler) {
        MessageCenterFragment fragment = new MessageCenterFragment();
        fragment.setRightHandler(rightMenuHandler);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * These three setters must be called before onCreateView, which passes myApp and netdbThread
     * to the adapter and starts a task that uses all three.
     */
    public void setRightMenuListAdapter(RightMenuAdapter rightMenuListAdapter) {
        mRightMenuListAdapter = rightMenuListAdapter;
    }

    public void setMyApp(LocApplication myApp) {
        this.myApp = myApp;
    }

    public void setNetdbThread(NetDBHandlerThread netdbThread) {
        this.netdbThread = netdbThread;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_message_center, container, false);

        Log.i(TAG, "onCreateView... ");
        mContext = getActivity().getBaseContext();

        // open() returns the DAO to use, so its result replaces the reference before any query.
        messageCenterDAO = new MessageCenterDAO(mContext);
        messageCenterDAO = messageCenterDAO.open();

        messageCenterListView = (ExpandableListView) view.findViewById(R.id.messagecenter);

        // Must run before the adapter is built, because the adapter gets the very list and map
        // objects created here and later sees every message added to them.
        createMCGroupList();

        messageCenterListAdapter = new MessageCenterListAdapter(getActivity(), mcGroupsList, mcMessagesCollection, netdbThread, myApp);

        messageCenterListView.setAdapter(messageCenterListAdapter);
        // Both group indices exist because createMCGroupList always adds two groups.
        messageCenterListView.expandGroup(0); //收到的消息
        messageCenterListView.expandGroup(1); //发出的消息

        // Starts the load only after the adapter is attached, so the refresh in onPostExecute
        // reaches a bound list.
        attemptGetMessageCenterData();

        Button closeButton = (Button)view.findViewById(R.id.close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Code 63 goes to the host's handler, which decides what closing means; this
                // fragment does nothing else on close.
                Message msg = mRightMenuHandler.obtainMessage();
                msg.what = 63;
                mRightMenuHandler.sendMessage(msg);
            }

        });

        return view;
    }


    /**
     * Rebuilds both group headers and fresh empty lists for keys 0 and 1 in the shown and fetched
     * maps, so every later get(0) and get(1) finds a list.
     */
    void createMCGroupList(){
        MCGroupInfo grp = null;
        mcGroupsList = new ArrayList<MCGroupInfo>();

        // 收到的消息
        grp = new MCGroupInfo(0, "收到的消息");
        mcGroupsList.add(grp);

        // 发出的消息
        grp = new MCGroupInfo(1, "发出的消息");
        mcGroupsList.add(grp);

        mcMessagesCollection = new LinkedHashMap<Integer, List<MCMessageInfo>>();

        //收到的消息
        List<MCMessageInfo> recvList = new ArrayList<MCMessageInfo>();
        mcMessagesCollection.put(0, recvList);

        //发出的消息
        List<MCMessageInfo> sentList = new ArrayList<MCMessageInfo>();
        mcMessagesCollection.put(1, sentList);

        // The fetch writes here instead of into the shown lists, so the adapter never sees a list
        // changing while the worker thread is adding to it.
        mcFetchedCollection = new LinkedHashMap<Integer, List<MCMessageInfo>>();
        mcFetchedCollection.put(0, new ArrayList<MCMessageInfo>());
        mcFetchedCollection.put(1, new ArrayList<MCMessageInfo>());
    }

    /**
     * Any exception thrown while building or starting the task is printed and swallowed, so the
     * list just stays empty.
     */
    void attemptGetMessageCenterData(){
        try {
            mGetMessageCenterDataTask = new GetMessageCenterDataTask(myApp.getUsername());
            mGetMessageCenterDataTask.setOnDataFinishedListener(new OnDataFinishedListener() {
                @Override
                public void onDataSuccessfully() {
                    messageCenterListAdapter.refreshView();
                    mRightMenuListAdapter.refreshView();
                }

                @Override
                public void onDataFailed() {

                }
            });
            // AsyncTask.execute may be called only once per task object, which is why a new task
            // is created on each attempt.
            mGetMessageCenterDataTask.execute((Void) null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for the end of a fetch; only onDataSuccessfully is called in this file.
     */
    public interface OnDataFinishedListener {
        public void onDataSuccessfully();
        public void onDataFailed();
    }

    /**
     * Inner class, so it reads and writes the fragment's maps, DAO and app directly.
     */
    public class GetMessageCenterDataTask extends AsyncTask<Void, Void, Boolean> {

        private final String mUsername;
        OnDataFinishedListener onDataFinishedListener;

        GetMessageCenterDataTask(String username) {
            mUsername = username;
        }
        public void setOnDataFinishedListener(OnDataFinishedListener onDataFinishedListener){
            this.onDataFinishedListener = onDataFinishedListener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on the worker thread; the Boolean returned is the value onPostExecute receives.
            return HandleGetMessageCenterData(myApp.getUsername());
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the reference first marks the fetch as finished before the lists change.
            mGetMessageCenterDataTask = null;
            // Index 0 is received and 1 is sent; the two loops match the two keys
            // createMCGroupList creates.
            for (int i = 0; i < 2; i++) // the fetched messages reach the list here, on the UI thread
                mcMessagesCollection.get(i).addAll(mcFetchedCollection.get(i));
            // refresh the adapters
            onDataFinishedListener.onDataSuccessfully();
        }

        @Override
        protected void onCancelled() {
            mGetMessageCenterDataTask = null;
        }
    }

    /**
     * Merges two sources into the fetch lists: every local row, then, when a network is up, every
     * message from the web reply. Each message is routed by its initiator: if initUser differs
     * from the current username it goes to group 0, otherwise to group 1. An entry with the same
     * web ID is updated in place; otherwise a new MCMessageInfo is appended. Returns false on a
     * JSON error or when the second network check fails, and true otherwise, including when the
     * first check finds no network.
     */
    public boolean HandleGetMessageCenterData(String username){
        // Runs off the UI thread: it fills the fetch's own lists, not those the list view shows.
        Map<Integer, List<MCMessageInfo>> mcMessagesCollection = mcFetchedCollection;
        // Reads the DAO before any network call, so stored messages load even offline.
        Cursor allCursor = messageCenterDAO.getAllMsg();

        Log.i(TAG, "messageCenter getAll local database number: " + allCursor.getCount());
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop below
        // runs zero times.
        allCursor.moveToFirst();
        boolean foundMessage = false;
        // foundMessage is reset per row so a match on one row can't stop a new entry being added
        // for the next.
        while (!allCursor.isAfterLast()) {
            foundMessage = false;

            int id = allCursor.getInt(allCursor.getColumnIndex("messagewebID"));
            String actionCode = allCursor.getString(allCursor.getColumnIndex("actionCode"));
            String initUser = allCursor.getString(allCursor.getColumnIndex("initUser"));
            String initAlias = allCursor.getString(allCursor.getColumnIndex("initAlias"));
            String destUser = allCursor.getString(allCursor.getColumnIndex("destUser"));
            String destAlias = allCursor.getString(allCursor.getColumnIndex("destAlias"));

            int groupID = allCursor.getInt(allCursor.getColumnIndex("groupID"));
            String groupAlias = allCursor.getString(allCursor.getColumnIndex("groupAlias"));
            String requestComment = allCursor.getString(allCursor.getColumnIndex("requestComment"));
            Long createTime = allCursor.getLong(allCursor.getColumnIndex("createTime"));

            String responseCode = allCursor.getString(allCursor.getColumnIndex("responseCode"));
            String responseComment = allCursor.getString(allCursor.getColumnIndex("responseComment"));
            Long responseTime = allCursor.getLong(allCursor.getColumnIndex("responseTime"));

            // The column name "new" is the stored unread flag; 1 marks a message not yet seen.
            int newMsg = allCursor.getInt(allCursor.getColumnIndex("new"));

            // Only a value of 1 sets the right-menu flag, and nothing here clears it, so one
            // unread row keeps it set.
            if (newMsg == 1){
                mRightMenuListAdapter.setMyAccountNewMsg(newMsg);
            }
            Log.i(TAG, "Database record. messagewebID: "+ id + ", initUser " + initUser + ", new = " + newMsg + ", createTime " + createTime + ", username " + myApp.getUsername());

            // Example: with current user "amy", a row whose initUser is "bob" is put in group 0
            // (received), while a row from "amy" is put in group 1 (sent).
            if (!initUser.equals(myApp.getUsername())){
                //「收到的消息」
                if (mcMessagesCollection.get(0) != null) {
                    for (MCMessageInfo tmp : mcMessagesCollection.get(0)) {
                        if (tmp.getWebID() == id) {
                            foundMessage = true;
                            tmp.setResponseCode(responseCode);
                            tmp.setResponseComment(responseComment);
                            tmp.setResponseTime(responseTime);
                            tmp.setCreateTime(createTime);
                            tmp.setNewMsg(newMsg);
                            break;
                        }
                    }
                }
                // The constructor gets the response fields and create time, and they are set again
                // below, along with the unread flag the constructor does not take.
                if (!foundMessage) {
                    MCMessageInfo message = new MCMessageInfo(id, initUser, initAlias, actionCode, destUser, destAlias, requestComment, groupID,groupAlias, createTime, responseCode, responseTime, responseComment);
                    message.setResponseCode(responseCode);
                    message.setResponseComment(responseComment);
                    message.setResponseTime(responseTime);
                    message.setNewMsg(newMsg);
                    message.setCreateTime(createTime);
                    mcMessagesCollection.get(0).add(message);

                    Log.i(TAG, "update mcMessagesCollection received success!" + actionCode);
                }
            } else {
              //「发出的消息」
                if (mcMessagesCollection.get(0) != null) {
                    for (MCMessageInfo tmp : mcMessagesCollection.get(1)) {
                        if (tmp.getWebID() == id) {
                            foundMessage = true;
                            tmp.setResponseCode(responseCode);
                            tmp.setResponseComment(responseComment);
                            tmp.setResponseTime(responseTime);
                            tmp.setNewMsg(newMsg);
                            tmp.setCreateTime(createTime);
                            break;
                        }
                    }
                }
                if (!foundMessage) {
                    MCMessageInfo message = new MCMessageInfo(id, initUser, initAlias, actionCode, destUser, destAlias, requestComment, groupID,groupAlias, createTime, responseCode, responseTime, responseComment);
                    message.setResponseCode(responseCode);
                    message.setResponseComment(responseComment);
                    message.setResponseTime(responseTime);
                    message.setNewMsg(newMsg);
                    message.setCreateTime(createTime);
                    mcMessagesCollection.get(1).add(message);

                    Log.i(TAG, "update mcMessagesCollection sent success!" + actionCode);
                }
            }

            allCursor.moveToNext();
        }
        allCursor.close();


        // The network branch is skipped entirely when neither mobile nor Wi-Fi reports connected;
        // the method then returns true with only local data.
        if (isNetworkAvailable()) {
            String retjson = getwebmc(username);
            if (retjson != null){
                Log.i(TAG, "getwebmc of " + username + ", ret: " + retjson);
                try {
                    // A null reply from getwebmc skips parsing, yet the rest of the branch below
                    // still runs.
                    JSONObject retobj = new JSONObject(retjson);

                    if (retobj.getString("retcode").equals("OK")){

                        JSONArray send = null;
                        // "sent" and "received" are read as strings and parsed again, so the
                        // server sends each list as JSON text nested inside the outer object.
                        send = new JSONArray(retobj.getString("sent"));
                        JSONArray received = null;
                        received = new JSONArray(retobj.getString("received"));

                        // Pass 0 walks the "sent" array and pass 1 the "received" array, but the
                        // target group is still chosen by initUser below, not by which array a
                        // message came from.
                        for (int tag=0; tag < 2; tag++){
                            JSONArray messagelist = null;
                            if (tag==0){
                                messagelist = send;
                            } else if (tag==1){
                                messagelist = received;
                            }
                            if (messagelist != null){
                                Log.i(TAG, "sent message number: " + messagelist.length());
                                // Each element carries the web ID in "pk" and the message data in
                                // "fields", which is itself JSON text parsed again on the next
                                // line.
                                for (int i = 0; i < messagelist.length(); i++){
                                    JSONObject msgobj = messagelist.getJSONObject(i);
                                    int messageID = msgobj.getInt("pk");
                                    JSONObject fieldobj = new JSONObject(msgobj.getString("fields"));
                                    String initUser = fieldobj.getString("initUser");
                                    String initAlias = fieldobj.getString("initAlias");
                                    String actionCode = fieldobj.getString("actionCode");
                                    String destUser = fieldobj.getString("destUser");
                                    String destAlias = fieldobj.getString("destAlias");
                                    String requestComment = fieldobj.getString("requestComment");
                                    int groupID = fieldobj.getInt("groupID");
                                    String groupAlias = fieldobj.getString("groupAlias");
                                    Long mcCreateTime = fieldobj.getLong("createTime");
                                    String mcResponseCode = fieldobj.getString("responseCode");
                                    Long mcResponseTime = fieldobj.getLong("responseTime");
                                    String mcResponseComment = fieldobj.getString("responseComment");

                                    Log.i(TAG, "NETDB_FETCH_MC_REQ get message: " + messageID + ", " + initUser + ", " + initAlias + ", " + actionCode + ", "  + destUser + ", " + destAlias + ", " + requestComment + ", " + groupID + ", " + groupAlias + ", mcCreateTime " + mcCreateTime + ", " + mcResponseCode + ", " + mcResponseTime + ", " + mcResponseComment);

                                    // Every fetched message is written to the local table before
                                    // it is merged, so it is there on the next load even if a
                                    // later element fails to parse.
                                    messageCenterDAO.addMessage(messageID, initUser, initAlias, actionCode, destUser, destAlias, requestComment, groupID, groupAlias, mcCreateTime, mcResponseCode, mcResponseTime, mcResponseComment);

                                    // The invite dialog appears only for "inviteuser" actions that
                                    // someone else started; one dialog is built per such message.
                                    if (actionCode.equals("inviteuser") && !myApp.getUsername().equals(initUser)){
                                        String NewMsgNotify = initAlias + "("+ initUser + ")" + "邀请您加入群: " + groupAlias +"(群号：" + groupID + ")，请在右菜单中查看！";
                                        Log.i(TAG, "NETDB_NOTIFY_BASEACTIVITY_NEWINVITE !!!!!!!!!!!!!!!!!!!!!");
                                        final CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                                        builder.setMessage(NewMsgNotify);
                                        builder.setTitle("收到亲友邀请");

                                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });

                                        // The dialog is posted to the list view so that it is
                                        // created and shown on the UI thread, not on this worker
                                        // thread.
                                        messageCenterListView.post(() -> builder.create().show());
                                    }

                                    // Unlike local rows, every fetched message sets the flag to 1
                                    // and is merged below with the unread flag 1.
                                    mRightMenuListAdapter.setMyAccountNewMsg(1);

                                    Log.i(TAG, "NETDB_FETCH_MC_RSP received. messagewebID: "+ messageID + ", initUser " + initUser + ", new = 1, createTime " + mcCreateTime + ", username " + myApp.getUsername());

                                    // Same routing and match-by-web-ID rule as the local loop, so
                                    // a message already loaded from the table is updated rather
                                    // than added twice.
                                    if (!initUser.equals(myApp.getUsername())){
                                        //「收到的消息」
                                        foundMessage = false;
                                        if (mcMessagesCollection.get(0) != null) {
                                            for (MCMessageInfo tmp : mcMessagesCollection.get(0)) {
                                                if (tmp.getWebID() == messageID) {
                                                    foundMessage = true;
                                                    tmp.setResponseCode(mcResponseCode);
                                                    tmp.setResponseComment(mcResponseComment);
                                                    tmp.setResponseTime(mcResponseTime);
                                                    tmp.setCreateTime(mcCreateTime);
                                                    tmp.setNewMsg(1);
                                                    break;
                                                }
                                            }
                                        }
                                        if (!foundMessage) {
                                            MCMessageInfo message = new MCMessageInfo(messageID, initUser, initAlias, actionCode, destUser, destAlias, requestComment, groupID,groupAlias, mcCreateTime, mcResponseCode, mcResponseTime, mcResponseComment);
                                            message.setResponseCode(mcResponseCode);
                                            message.setResponseComment(mcResponseComment);
                                            message.setResponseTime(mcResponseTime);
                                            message.setNewMsg(1);
                                            message.setCreateTime(mcCreateTime);
                                            mcMessagesCollection.get(0).add(message);

                                            Log.i(TAG, "update mcMessagesCollection received success!" + actionCode);
                                        }
                                    } else {
                                        //「发出的消息」
                                        foundMessage = false;
                                        if (mcMessagesCollection.get(0) != null) {
                                            for (MCMessageInfo tmp : mcMessagesCollection.get(1)) {
                                                if (tmp.getWebID() == messageID) {
                                                    foundMessage = true;
                                                    tmp.setResponseCode(mcResponseCode);
                                                    tmp.setResponseComment(mcResponseComment);
                                                    tmp.setResponseTime(mcResponseTime);
                                                    tmp.setNewMsg(1);
                                                    tmp.setCreateTime(mcCreateTime);
                                                    break;
                                                }
                                            }
                                        }
                                        if (!foundMessage) {
                                            MCMessageInfo message = new MCMessageInfo(messageID, initUser, initAlias, actionCode, destUser, destAlias, requestComment, groupID,groupAlias, mcCreateTime, mcResponseCode, mcResponseTime, mcResponseComment);
                                            message.setResponseCode(mcResponseCode);
                                            message.setResponseComment(mcResponseComment);
                                            message.setResponseTime(mcResponseTime);
                                            message.setNewMsg(1);
                                            message.setCreateTime(mcCreateTime);
                                            mcMessagesCollection.get(1).add(message);

                                            Log.i(TAG, "update mcMessagesCollection sent success!" + actionCode);
                                        }
                                    }

                                }
                            }
                        }

                    }

                } catch (JSONException e) {
                    // A parse error ends the method with false, but messages stored and merged
                    // before the error stay in the table and the fetch lists.
                    e.printStackTrace();
                    return false;
                }
            }

            // A second check, done by the worker thread class, runs after the fetch whether or not
            // the reply parsed.
            if (!NetDBHandlerThread.isNetworkAvailable()){
                // A Toast must be shown from the UI thread, hence the post to the list view.
                messageCenterListView.post(() -> Toast.makeText(mContext, "无网络连接！", Toast.LENGTH_LONG).show());
                return false;
            } else {
                // A message with code 100 and object "rightmenu" goes to the worker thread; its
                // handling lives in NetDBHandlerThread.
                Message msg = new Message();
                msg.obj = "rightmenu";
                msg.what = 100;
                netdbThread.sendMessage(msg);
            }
        }
        return true;

    }


    /**
     * Returns true when either the mobile or the Wi-Fi network reports CONNECTED; a missing
     * NetworkInfo counts as UNKNOWN, so one absent radio doesn't hide the other.
     */
    public static boolean isNetworkAvailable() {
        // mContext is dereferenced before the try block, so a null context throws here instead of
        // returning false.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            State mobile = State.UNKNOWN;
            if (mobileInfo != null) {
                mobile = mobileInfo.getState();
            }
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            State wifi = State.UNKNOWN;
            if (wifiInfo != null) {
                wifi = wifiInfo.getState();
            }
            return (mobile == State.CONNECTED || wifi == State.CONNECTED);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Fetches the user's messages from the app's web address and returns the decoded body, or null
     * when the request throws or the status is not 200 OK.
     */
    private String getwebmc(String username) {
        HttpGet request;
        HttpResponse response = null;
        String jsonContent = null;

        String DATA_VERIFY_URL = "http://" + myApp.getDCWebaddr() +
                "/ajax/getwebmc/?" + "user=" + username;

        // Only spaces are escaped; other characters in the address or username go into the URL as
        // they are.
        DATA_VERIFY_URL = DATA_VERIFY_URL.replaceAll(" ", "%20");

        Log.i(TAG, "getwebmc " + DATA_VERIFY_URL);


        request = new HttpGet(DATA_VERIFY_URL);
        // With no session id the request is still sent, just without the Cookie header; the client
        // also carries the app's stored cookies.
        if (myApp.getSessionid() != null) {
            Log.d(TAG, "Setting Cookie");
            request.setHeader("Cookie", "sessionid=" + myApp.getSessionid());
        } else {
            Log.i(TAG, "Null session request get()");
        }
        try {
            // Request errors are only printed; response stays null and the status check below
            // makes the method return null.
            response = this.getHttpclient().execute(request);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            try {

                jsonContent = EntityUtils.toString(response.getEntity());
                // URLDecoder also turns each '+' into a space, so "a+b%2Cc" becomes "a b,c". If
                // decoding throws, jsonContent keeps the raw body read on the line above, and that
                // is returned.
                jsonContent = URLDecoder.decode(jsonContent, "utf-8");
                Log.i(TAG, "getwebmc: " + jsonContent);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return jsonContent;
    }

    /**
     * Builds a new client on each call with the class timeouts and a copy of the app's cookies, so
     * no connection or cookie state carries over between calls.
     */
    public DefaultHttpClient getHttpclient() {

        //设置连接超时和 Socket 超时
        BasicHttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

        // Each cookie is added to this client's own store; a null list just leaves the store
        // empty.
        List<Cookie> cookies = myApp.getCookies();
        if (cookies != null) {
            int size = cookies.size();
            for (int i = 0; i < size; i++) {
                httpClient.getCookieStore().addCookie(cookies.get(i));
            }
        }

        return httpClient;
    }
}
