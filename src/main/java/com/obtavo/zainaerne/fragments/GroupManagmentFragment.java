/*
 * Shows the current user's groups and their members in an expandable list, and turns group actions
 * such as creating, joining, inviting, quitting, dismissing, renaming, setting comments and name
 * cards, granting admin rights and removing members into Messages for the NetDBHandlerThread.
 * Groups are kept in myApp.childList_groups_gm, and each group's members in
 * myApp.groupMemberCollection_gm, keyed by group ID. A row's group position therefore leads to its
 * member list through getGroupID(). onCreateView resets both containers, gives mHandler to the
 * netdb thread and the list adapter, then requests the group data with what 7; mHandler later
 * picks a branch by msg.what, updates the shared lists and refreshes the adapter. Long-press menus
 * offer actions filtered by the auth values stored on groups and members, and most confirmed
 * dialogs send one request Message whose inputs travel in a Bundle.
 */
package com.obtavo.zainaerne.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.CustomDialog;
import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.activity.MapShowActivity;
import com.obtavo.zainaerne.activity.NetDBHandlerThread;
import com.obtavo.zainaerne.activity.Util;
import com.obtavo.zainaerne.model.GroupInfo;
import com.obtavo.zainaerne.model.GroupMemberInfo;
import com.obtavo.zainaerne.model.MCGroupInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Fragment for the group management screen. Its state is split between its own view fields and the
 * collections held on LocApplication, which the adapter and the netdb thread can also reach, so
 * any code that replaces those collections must run before anything holds a reference to them.
 */
public class GroupManagmentFragment extends Fragment {

    // Debugging variables
    private static final String TAG = "GroupManagmentFragment";

    /**
     * Connection timeout in milliseconds. It is applied only by getHttpclient.
     */
    private static int timeoutConnection = 3000;  // timeout for http connecition 3 seconds.
    /**
     * Socket read timeout (SO_TIMEOUT) in milliseconds. Like the connection timeout, only
     * getHttpclient uses it.
     */
    private static int timeoutSocket = 5000;      // http socket timeout 5 seconds.

    // Declare Variable
    Handler mRightMenuHandler;   // handler of right menu. This is from parent.

    List<MCGroupInfo> mcGroupsList; // groups of current user

    // Group menagment list
    ExpandableListView mGroupMemberListView;
    /**
     * Placeholder bar. It is made visible whenever the group list is empty and hidden otherwise,
     * both in onCreateView and after every message mHandler handles.
     */
    LinearLayout infobar;

    /**
     * Built in onCreateView and given mHandler. Every handler branch that changes the shared lists
     * calls refreshView on it so the expandable list redraws.
     */
    GroupManagmentListAdapter groupManagmentListAdapter;  // Group managment list adapter
    RightMenuAdapter mRightMenuListAdapter;     // right menu list adapter.

    /**
     * Application object that owns the shared group list, the member map and the scratch
     * member-list reference. onCreateView reassigns it from the host activity.
     */
    LocApplication myApp;  // Application for common resource.
    
    /**
     * Worker that receives every request Message built here. It is set by setNetdbThread but
     * replaced in onCreateView with the application's own thread.
     */
    private NetDBHandlerThread netdbThread=null;

    /**
     * Host activity, cast in onCreateView. It is used only to reach the LocApplication instance.
     */
    MapShowActivity mapAct=null;

    /**
     * Stores the parent's right-menu handler. The close button later sends it what 63, so it must
     * be set before that button is clicked.
     */
    private void setRightHandler(Handler h) {
        mRightMenuHandler = h;
    }

    /**
     * Creates a new fragment that reports to the given right menu handler.
     *
     * @return The newly constructed fragment
     */
    public static GroupManagmentFragment newInstance(String tag, Handler rightMenuhandler) {
        // Builds the fragment and stores the right-menu handler on it before returning. This is
        // the only place in this class where that handler is set.
        GroupManagmentFragment f = new GroupManagmentFragment();
        f.setRightHandler(rightMenuhandler);
        return f;
    }

    /**
     * Empty constructor is required for Fragments.
     */
    public GroupManagmentFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the right-menu adapter. The methods shown here do not read it again.
     */
    public void setRightMenuListAdapter(RightMenuAdapter rightMenuListAdapter) {
        this.mRightMenuListAdapter = rightMenuListAdapter;
    }


    /**
     * Sets the application reference. onCreateView overwrites it from the host activity, so a
     * value set here only matters before the view exists.
     */
    public void setMyApp(LocApplication myApp) {
        this.myApp = myApp;
    }

    /**
     * Sets the netdb thread. onCreateView replaces it with myApp.getNetdbThread(), so the value
     * set here is used only until the view is created.
     */
    public void setNetdbThread(NetDBHandlerThread t){
        this.netdbThread = t;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView... ");

        // The host must be a MapShowActivity; any other activity makes this cast throw
        // ClassCastException.
        mapAct = (MapShowActivity)getActivity();
        myApp = ((LocApplication) mapAct.getApplication());
        // Takes the worker from the application so that this fragment and other users of the
        // application send to the same thread.
        netdbThread = myApp.getNetdbThread();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view= inflater.inflate(R.layout.fragment_group_managment, container, false);

        // expandable list view
        mGroupMemberListView = (ExpandableListView) view.findViewById(R.id.group);

        // Runs before the adapter is built and before the load request goes out, so the adapter
        // and the handler branches work on the fresh empty group list and member map rather than
        // on old ones.
        createGroupList();

        // Kept as a field so that mHandler can toggle it after each update.
        infobar = (LinearLayout)view.findViewById(R.id.infobar);

        // initialize the group managment list adapter
        groupManagmentListAdapter = new GroupManagmentListAdapter(getActivity(), netdbThread, mHandler);

        // Binds the expandable list to the adapter. The adapter was given the netdb thread and
        // mHandler, so it can reach the same worker and handler.
        mGroupMemberListView.setAdapter(groupManagmentListAdapter);

        // TextView for cloase group managment fragment.
        TextView close = (TextView) view.findViewById(R.id.close);
        // Close action. Two messages go out: one to the netdb worker and one to the parent's
        // right-menu handler.
        close.setClickable(true);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Message msg = new Message();     // Message for send to netdb thread
                msg.obj = "rightmenu";
                // Code 100 is shared with the refresh button; the obj string "rightmenu" is what
                // separates this request from the refresh's "groupmenagment".
                msg.what = 100;
                netdbThread.sendMessage(msg);     // send netdb thread

                // handler to disable right group managment.  This handler is from parents.
                Message msg2 = mRightMenuHandler.obtainMessage();
                // Code 63 to the parent's handler; the existing comment says it shows the right
                // menu again.
                msg2.what = 63;
                mRightMenuHandler.sendMessage(msg2);   // send right menu handler to show right menu

            }
        });

        // TextView for refesh group data.
        TextView refresh = (TextView)view.findViewById(R.id.buttonRefresh);
        // Refresh action. It sends a request only when NetDBHandlerThread reports a network;
        // otherwise it only shows a no-network toast.
        refresh.setClickable(true);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NetDBHandlerThread.isNetworkAvailable()) {

                    Message msg = new Message();     // Message for send to netdb thread
                    // Same what 100 as the close button; here obj is "groupmenagment", which tells
                    // the two requests apart.
                    msg.what = 100;
                    msg.obj = "groupmenagment";
                    netdbThread.sendMessage(msg);     // send netdb thread

                } else {
                    // The toast text reads "no network connection". The same toast appears for
                    // create and join when offline.
                    Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "无网络连接！", Toast.LENGTH_LONG).show();
                }
            }
        });

        // TextView for create group.
        TextView creategroup = (TextView)view.findViewById(R.id.creategroup);
        creategroup.setClickable(true);
        creategroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create is gated on the network check, so the dialog never opens while offline.
                if(NetDBHandlerThread.isNetworkAvailable()) {
                    showCreateGroup();
                } else {
                    Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "无网络连接！", Toast.LENGTH_LONG).show();
                }
            }
        });

        // TextView for join group.
        TextView joingroup = (TextView)view.findViewById(R.id.joingroup);
        joingroup.setClickable(true);
        joingroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Join is gated the same way; offline, only the toast appears.
                if(NetDBHandlerThread.isNetworkAvailable()) {
                    showJoinGroup();
                } else {
                    Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "无网络连接！", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Listview Group click listener
        ExpandableListView.OnChildClickListener myOnChildClickListener = new ExpandableListView.OnChildClickListener() {
            // A tap on a member row opens the member detail dialog directly, without going through
            // the context menu.
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Log.i(TAG, "onContextItemSelected: child Position " + groupPosition + ", " + childPosition);

                // Resolves the member in two steps: the group position gives a GroupInfo, whose
                // getGroupID() keys groupMemberCollection_gm, and childPosition indexes that
                // member list. For example, group position 0 holding group ID 42 with child 3
                // gives groupMemberCollection_gm.get(42).get(3).
                GroupMemberInfo g = myApp.groupMemberCollection_gm.get(myApp.childList_groups_gm.get(groupPosition).getGroupID()).get(childPosition);

                showGroupMemberDetail(g);

                // Returning true marks the click as handled, so the list does not run its default
                // child-click handling.
                return true;
            }
        };

        mGroupMemberListView.setOnChildClickListener(myOnChildClickListener);
        // A long press on any row now builds a menu in onCreateContextMenu and routes the chosen
        // item to onContextItemSelected.
        registerForContextMenu(mGroupMemberListView);


         // The handler is registered before the load request below, so results from that request
         // can be delivered to mHandler.
         netdbThread.setGroupManagmentHandler(mHandler);

        Message msg = new Message();     // Message for send to netdb thread
        msg.obj = "groupmenagment";
        // Code 7 with obj "groupmenagment" starts loading the user's groups.
        msg.what = 7;
        netdbThread.sendMessage(msg);     // send netdb thread

        // Sets the empty-state bar from the current group count. The list was replaced by an empty
        // one in createGroupList, so it reflects whatever has been added since.
        if (myApp.childList_groups_gm.size() == 0){
            infobar.setVisibility(View.VISIBLE);
        } else {
            infobar.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * 创建群组。
     */
    void showCreateGroup(){
        // Builds a plain AlertDialog with the createfamily layout. A confirmed name goes to the
        // netdb thread as what 16 with the name under the "nickname" key.
        Log.i(TAG, "创建群组。。。");

        // 创建AlertDialog AlertDialog Builder
        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(getContext()); // dialog builder

        // 获取布局
        final View view = View.inflate(getContext(), R.layout.createfamily, null) ;

        dialogbuilder.setTitle("创建群组");
        //    Set the view for alert dialog
        dialogbuilder.setView(view);

        dialogbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The field is looked up only when OK is pressed, so it reads whatever the user
                // typed.
                EditText mETfamilyNkname = (EditText)view.findViewById(R.id.familynkname);

                Message msg = new Message();     // Message for send to netdb thread
                msg.obj = "groupmenagment";
                msg.what = 16;
                Bundle b = new Bundle();
                // An empty name is replaced with a fixed default name; whitespace-only text is not
                // empty and is sent as typed.
                if (mETfamilyNkname.getText().toString().length() == 0){
                    b.putString("nickname", "温馨小家");
                } else {
                    b.putString("nickname", mETfamilyNkname.getText().toString());
                }
                msg.setData(b);
                // Bundle keys are the contract with the worker: "nickname" is the only value sent
                // for a create request.
                netdbThread.sendMessage(msg);     // send netdb thread

                dialog.dismiss();

            }
        });

        dialogbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        dialogbuilder.create().show();
    }

    /**
     * 加群
     */
    void showJoinGroup(){
        // Opens a CustomDialog that asks for a group number and a greeting. The greeting field is
        // pre-filled before the dialog shows.
        Log.i(TAG, "join group");

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.joingroup_dialog, null);
        ((EditText) view.findViewById(R.id.comment)).setText("我是");

        // Unlike the create dialog, this one uses CustomDialog.Builder with setContentView instead
        // of AlertDialog.Builder with setView.
        CustomDialog.Builder dialogbuilder = new CustomDialog.Builder(getContext()); // dialog builder
        dialogbuilder.setTitle("申请加入群组");
        //    Set the view for alert dialog
        dialogbuilder.setContentView(view);

        dialogbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Both fields are read at click time from the inflated dialog view captured as
                // final.
                EditText groupidEdit = (EditText) view.findViewById(R.id.groupid);
                EditText commentEdit = (EditText) view.findViewById(R.id.comment);

                Message msg = new Message();     // Message for send to netdb thread
                msg.obj = "groupmenagment";
                msg.what = 50;
                Bundle b = new Bundle();

                try {
                    // The group number must parse as an int. Empty text, letters, or a value
                    // beyond Integer.MAX_VALUE throw NumberFormatException and go to the catch.
                    b.putInt("groupID", Integer.parseInt(groupidEdit.getText().toString()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    groupidEdit.setHint("群号不合法，请重新输入！");
                    // Returns before sendMessage and dismiss, so a group number that cannot be
                    // parsed sends no request; the only feedback is the hint on the field.
                    return;
                }

                // The greeting is sent as typed, including the pre-filled text if the user left it
                // unchanged.
                b.putString("comment", commentEdit.getText().toString());

                msg.setData(b);
                netdbThread.sendMessage(msg);     // send netdb thread

                dialog.dismiss();

            }
        });

        dialogbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dialogbuilder.create().show();
    }


    /**
     * Check is network available
     * @return true if the mobile or the wifi network is connected
     */
    public static boolean isNetworkAvailable(Context context) {
        // Reports connectivity from the two legacy network types: true if either the mobile or the
        // Wi-Fi NetworkInfo is in state CONNECTED.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Starts from UNKNOWN so that a missing NetworkInfo, which getNetworkInfo returns as
            // null when the device lacks that network type, counts as not connected.
            NetworkInfo.State mobile = NetworkInfo.State.UNKNOWN;
            if (mobileInfo != null) {
                mobile = mobileInfo.getState();
            }
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State wifi = NetworkInfo.State.UNKNOWN;
            if (wifiInfo != null) {
                wifi = wifiInfo.getState();
            }

            // Any other state, such as CONNECTING or DISCONNECTED, counts as unavailable for both
            // types.
            return (mobile == NetworkInfo.State.CONNECTED
                    || wifi == NetworkInfo.State.CONNECTED);

        }catch(NullPointerException e){
            // A null ConnectivityManager makes the getNetworkInfo call throw NullPointerException;
            // that case is reported as no network.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a new Apache DefaultHttpClient with the class timeouts and the cookies held by the
     * application. Each call returns a separate client.
     */
    public DefaultHttpClient getHttpclient(){

        BasicHttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // The params object carries both timeouts into the client, so every request made with it
        // uses 3000 ms to connect and 5000 ms per read.
        DefaultHttpClient mHttpClient = new DefaultHttpClient(httpParameters);

        // Copies each cookie from the application into this client's cookie store. A null list
        // leaves the store empty.
        List<Cookie> cookies = myApp.getCookies();
        if (cookies != null) {
            int size = cookies.size();
            for(int i=0; i<size; i++){
                mHttpClient.getCookieStore().addCookie(cookies.get(i));
            }
        }

        return mHttpClient;
    }

    /**
     * get group member's display name:
     * alias (else group alias, else group id), then " > ",
     * then mycomment > namecard > phone > username, whichever is set first.
     *
     */
    public String getGroupMemDisplay(int dbgroupid, String groupAlias, String alias, String phone,
                                     String namecard, String mycomment, String username){

        // Builds "group > member" text from two fallback chains. For example, alias "", groupAlias
        // "Home", id 42, mycomment null, namecard "Bob" gives "Home > Bob". If both alias and
        // groupAlias are empty or null it gives "42 > Bob".
        String displayname;

        if (alias != null && !alias.equals("")){
            displayname = alias;
        } else if (groupAlias != null && !groupAlias.equals("")){
            displayname = groupAlias;
        } else {
            displayname = Integer.toString(dbgroupid);
        }
        // The separator is always added, so the result always contains " > " even when the member
        // part falls back to username.
        displayname +=  " > ";

        if (mycomment != null && !mycomment.equals("")){
            displayname += mycomment;
        } else if (namecard != null && !namecard.equals("")){
            displayname += namecard;
        } else if (phone != null && !phone.equals("")){
            displayname += phone;
        } else {
            // Last fallback. If username is also null, Java string concatenation appends the text
            // "null".
            displayname += username;
        }

        return displayname;

    }

    /**
     * Empties only the group list and redraws. Member lists in groupMemberCollection_gm are left
     * as they are.
     */
    public void clearGroups(){
        myApp.childList_groups_gm.clear();
        groupManagmentListAdapter.refreshView();
    }

    // reset the group list and the group member collection
    private void createGroupList() {

        // Replaces the shared containers with new objects rather than clearing them. Anything that
        // kept a reference to the old list or map still sees the old contents, which is why this
        // runs before the adapter is created.
        myApp.childList_groups_gm = new ArrayList<>();
        myApp.groupMemberCollection_gm = new LinkedHashMap<>();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // For an ExpandableListView the menu info is an ExpandableListContextMenuInfo, whose
        // packedPosition encodes both the row type and the positions.
        ExpandableListView.ExpandableListContextMenuInfo info = ( ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        final int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        // For a group row getPackedPositionChild gives -1, so childPos is meaningful only in the
        // child branch.
        final int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

        // Group-row menu: the items depend on the user's own auth value stored on the GroupInfo.
        if ( type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            // check is there children in this mcgroup
            if (myApp.childList_groups_gm.size() > 0 && groupPos < myApp.childList_groups_gm.size()+1) {
                // The user's own level in this group. Values 1 and 2 unlock renaming, and only 2
                // unlocks dismissing.
                final int myAuth = myApp.childList_groups_gm.get(groupPos).getAuth();
                menu.setHeaderTitle(myApp.childList_groups_gm.get(groupPos).getDisplayName());

                // Item IDs such as 106 are matched by number in onContextItemSelected, so each ID
                // here must stay in step with its branch there.
                menu.add(0, 106, 1, "邀请亲友"); // MENU_INVITE_USER
                // For example, auth 1 gets invite, rename, name card, comment, quit and detail;
                // auth 2 also gets dismiss; any other value gets the same list without rename.
                if (myAuth == 2 || myAuth == 1) {
                    menu.add(0, 119, 1, "修改群名称");
                }
                menu.add(0, 113, 1, "修改我的群名片");
                menu.add(0, 114, 1, "修改我的备注");
                menu.add(0, 107, 1, "退出本群");
                menu.add(0, 108, 1, "本群资料");
                // Dismiss is offered only at auth 2, and the matching 109 branch sends what 23.
                if (myAuth == 2) {
                    menu.add(0, 109, 1, "解散本群");
                }

            }
        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD){

            // A stale position from a list that changed since the row was drawn would otherwise
            // throw IndexOutOfBoundsException in the lookups below.
            if (groupPos < 0 || groupPos >= myApp.childList_groups_gm.size()) {  // 防止异常

                return;
            }


            // The user's own level in the group, used to decide which admin actions to show
            // against this member.
            final int myAuth = myApp.childList_groups_gm.get(groupPos).getAuth();

            // Points the shared childList_groupMember_gm at this group's members as a side effect;
            // mHandler reassigns the same field in its branches.
            myApp.childList_groupMember_gm = myApp.groupMemberCollection_gm.get(myApp.childList_groups_gm.get(groupPos).getGroupID());

            // The member under the long press; its username titles the menu and its auth controls
            // the admin items.
            GroupMemberInfo gmem = myApp.childList_groupMember_gm.get(childPos);
            int auth = myApp.childList_groupMember_gm.get(childPos).getAuth();
            menu.setHeaderTitle("选择对"+ gmem.getUsername()+"的操作: ");
            // A member with no comment gets a title variant saying there is none, instead of
            // showing the text null.
            if (gmem.getMyComment() == null){
                menu.add(0, 100, 1, "修改备注（当前备注：无）");
            } else {
                menu.add(0, 100, 1, "修改备注（当前备注："+gmem.getMyComment()+"）");
            }
            menu.add(0, 102, 1, "详细信息");

            // remove member from group
            Log.i(TAG, "contextmenu: groupPos "+  groupPos + ", childPosition = " + childPos + ", myAuth = "+myAuth+", auth = "+auth);
            // Removing a member (110) is offered to users whose level in the group is 1 or 2,
            // whatever the target's level.
            if (myApp.childList_groups_gm.get(groupPos).getAuth() == 2 ||
                    myApp.childList_groups_gm.get(groupPos).getAuth() == 1){
                menu.add(0, 110, 1, "移出本群");
            }

            // 管理组内成员权限
            if (myAuth == 2 || myAuth == 1) {
                // Grant (111) appears only when the caller is 1 or 2 and the target is neither.
                // For example, caller 1 and target 0 shows grant; caller 1 and target 1 does not.
                if (auth != 2 && auth != 1) {
                    menu.add(0, 111, 1, "授予管理员权限");
                }
            }

            // Revoke (112) appears only when a level-2 caller targets a level-1 member; branch 30
            // later sets that member to 0, so the next menu offers grant instead.
            if (myAuth == 2 && auth == 1) {
                menu.add(0, 112, 1, "取消管理员权限");
            }

        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The chosen item carries the same menu info as the long press, so positions are decoded
        // the same way as in onCreateContextMenu.
        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

        int type = ExpandableListView.getPackedPositionType(info.packedPosition);
        final int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        final int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

        // Group-level actions. Each branch reads its data from the group at groupPos at the moment
        // the item is chosen.
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {

            // Captured as final before any dialog opens, so the request targets this group ID even
            // if the list changes while the dialog is shown.
            final int groupid = myApp.childList_groups_gm.get(groupPos).getGroupID();
            // Invite is delegated to showInviteUser, which builds its own dialog.
            if (item.getItemId() == 106) {
                showInviteUser(groupPos);
            } else if (item.getItemId() == 114) {
                // Item 114 sets the user's own comment on the group. The dialog reuses the
                // setgroupnamecard layout, so the text is read from newGroupNamecard.
                Log.i(TAG, "MENU_SET_GROUPCOMMENT");
                LayoutInflater inflater = (LayoutInflater)GroupManagmentFragment.this.getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = inflater.inflate(R.layout.setgroupnamecard, null);

                CustomDialog.Builder dialogbuilder = new CustomDialog.Builder(getActivity()); // dialog builder
                // With no comment yet, the title stays bare instead of ending in the text null.
                if (myApp.childList_groups_gm.get(groupPos).getMyComment() == null) {
                    dialogbuilder.setTitle("修改我的群备注: ");
                } else {
                    dialogbuilder.setTitle("修改我的群备注: " + myApp.childList_groups_gm.get(groupPos).getMyComment());
                }
                //    Set the view for alert dialog
                dialogbuilder.setContentView(view);

                dialogbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TextView newNamecard = (TextView)view.findViewById(R.id.newGroupNamecard);

                        Message msg = new Message();
                        msg.obj = "groupmenagment";
                        // Code 33 carries the text under "comment" and the group under "groupID".
                        // Branch 34 of mHandler applies a comment to the matching GroupInfo only
                        // when its return is "OK".
                        msg.what = 33;
                        Bundle b = new Bundle();
                        b.putString("comment", newNamecard.getText().toString());
                        b.putInt("groupID", groupid);
                        msg.setData(b);
                        netdbThread.sendMessage(msg);     // send netdb thread

                        dialog.dismiss();

                    }
                });

                dialogbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                dialogbuilder.create().show();
            }
            //修改群名称
            else if (item.getItemId() == 119) {

                // Item 119 renames the group. It is only offered to users at auth 1 or 2.
                Log.i(TAG, "MENU_GROUP_CHANGE_NICKNAME_gm");

                LayoutInflater inflater = (LayoutInflater)GroupManagmentFragment.this.getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = inflater.inflate(R.layout.change_groupnickname, null);

                CustomDialog.Builder dialogbuilder = new CustomDialog.Builder(getActivity()); // dialog builder

                if (myApp.childList_groups_gm.get(groupPos).getNickname() == null) {
                    dialogbuilder.setTitle("修改群名称: ");
                } else {
                    dialogbuilder.setTitle("修改群名称: " + myApp.childList_groups_gm.get(groupPos).getNickname());
                }
                //    Set the view for alert dialog
                dialogbuilder.setContentView(view);

                dialogbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TextView tv = (TextView) view.findViewById(R.id.newNickname);
                        Message msg = new Message();
                        msg.obj = "groupmenagment";
                        // Code 48 sends the new name under "nickname". Branch 49 updates the
                        // GroupInfo nickname only when its return is "OK".
                        msg.what = 48;
                        Bundle b = new Bundle();
                        b.putString("nickname", tv.getText().toString());
                        b.putInt("groupID", groupid);
                        msg.setData(b);
                        netdbThread.sendMessage(msg);     // send netdb thread

                        dialog.dismiss();

                    }
                });

                dialogbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                dialogbuilder.create().show();
            } //设置我的群名片
            else if (item.getItemId() == 113) {

                // Item 113 sets the user's own name card in the group, using the same layout and
                // field as item 114.
                Log.i(TAG, "MENU_SET_GROUPNAMECARD");
                LayoutInflater inflater = (LayoutInflater)GroupManagmentFragment.this.getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = inflater.inflate(R.layout.setgroupnamecard, null);

                CustomDialog.Builder dialogbuilder = new CustomDialog.Builder(getActivity()); // dialog builder
                if (myApp.childList_groups_gm.get(groupPos).getMyNameCard() == null) {
                    dialogbuilder.setTitle("修改我的群名片: ");
                } else {
                    dialogbuilder.setTitle("修改我的群名片: " + myApp.childList_groups_gm.get(groupPos).getMyNameCard());
                }
                //    Set the view for alert dialog
                dialogbuilder.setContentView(view);

                dialogbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TextView newNamecard = (TextView)view.findViewById(R.id.newGroupNamecard);

                        Message msg = new Message();
                        msg.obj = "groupmenagment";
                        // Code 31 carries the text under "namecard". Branch 32 of mHandler applies
                        // a name card to the member whose username it receives.
                        msg.what = 31;
                        Bundle b = new Bundle();
                        b.putString("namecard", newNamecard.getText().toString());
                        b.putInt("groupID", groupid);
                        msg.setData(b);
                        netdbThread.sendMessage(msg);     // send netdb thread

                        dialog.dismiss();

                    }
                });

                dialogbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                dialogbuilder.create().show();
            } else if (item.getItemId() == 109) {
                // Item 109 dismisses the group. The dialog collects a comment that goes out with
                // the request.
                Log.i(TAG, "MENU_GROUP_DISMISS");
                LayoutInflater inflater = (LayoutInflater)GroupManagmentFragment.this.getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = inflater.inflate(R.layout.dismissgroup, null);

                CustomDialog.Builder dialogbuilder = new CustomDialog.Builder(getActivity()); // dialog builder

                dialogbuilder.setTitle("解散 " + myApp.childList_groups_gm.get(groupPos).getDisplayName());
                //    Set the view for alert dialog
                dialogbuilder.setContentView(view);

                dialogbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        TextView myComment = (TextView)view.findViewById(R.id.comment);

                        Message msg = new Message();
                        msg.obj = "groupmenagment";
                        // Code 23 sends the group and comment. Branch 24 of mHandler removes the
                        // group locally only when its return is "SUCCESS".
                        msg.what = 23;
                        Bundle b = new Bundle();
                        b.putInt("groupID", groupid);
                        b.putString("comment", myComment.getText().toString());
                        msg.setData(b);
                        netdbThread.sendMessage(msg);     // send netdb thread

                        dialog.dismiss();

                    }
                });

                dialogbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                dialogbuilder.create().show();
            }
            // 退出本群
            else if (item.getItemId() == 107) {
                // Quitting is delegated to showQuitGroup, which builds its own confirmation
                // dialog.
                showQuitGroup(groupPos);
            }
            else if (item.getItemId() == 108) {
                // Item 108 only displays the group's stored values; it sends no request.
                Log.i(TAG, "MENU_GROUP_DETAIL");
                LayoutInflater inflater = (LayoutInflater)GroupManagmentFragment.this.getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View groupDetailView = inflater.inflate(R.layout.groupdetail, null);

                CustomDialog.Builder dialogbuilder = new CustomDialog.Builder(getActivity()); // dialog builder
                dialogbuilder.setTitle("群详情");
                //    Set the view for alert dialog
                dialogbuilder.setContentView(groupDetailView);

                TextView groupidTV = (TextView)groupDetailView.findViewById(R.id.groupID);
                TextView groupnicknameTV = (TextView)groupDetailView.findViewById(R.id.groupName);
                TextView mygroupcommentTV = (TextView)groupDetailView.findViewById(R.id.myComments);
                TextView mygroupnamecardTV = (TextView)groupDetailView.findViewById(R.id.myNamecard);

                // The ID is converted to text, because setText with an int would be looked up as a
                // string resource ID.
                groupidTV.setText(Integer.toString(myApp.childList_groups_gm.get(groupPos).getGroupID()));
                groupnicknameTV.setText(myApp.childList_groups_gm.get(groupPos).getNickname());
                // The comment and name card may be null; TextView.setText then shows an empty
                // field.
                mygroupcommentTV.setText(myApp.childList_groups_gm.get(groupPos).getMyComment());
                mygroupnamecardTV.setText(myApp.childList_groups_gm.get(groupPos).getMyNameCard());

                dialogbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                dialogbuilder.create().show();
            }
            else if (item.getItemId() == 117) {
                Log.i(TAG, "MENU_GROUP_INVISIBLE");
                CustomDialog.Builder dialogbuilder = new CustomDialog.Builder(getActivity()); // dialog builder
                dialogbuilder.setTitle("确认不在群："+myApp.childList_groups_gm.get(groupPos).getDisplayName()+"分享我的位置");

                dialogbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Message msg = new Message();
                        msg.what = 37;
                        Bundle b = new Bundle();
                        b.putInt("groupID", myApp.childList_groups_gm.get(groupPos).getGroupID());
                        msg.setData(b);
                        netdbThread.sendMessage(msg);     // send netdb thread

                        dialog.dismiss();
                    }
                });

                dialogbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                dialogbuilder.create().show();
            }
            else if (item.getItemId() == 118) {
                Log.i(TAG, "MENU_GROUP_VISIBLE");
                CustomDialog.Builder dialogbuilder = new CustomDialog.Builder(getActivity()); // dialog builder
                dialogbuilder.setTitle("确认在群："+myApp.childList_groups_gm.get(groupPos).getDisplayName()+"分享我的位置");
                dialogbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Message msg = new Message();
                        msg.what = 39;
                        Bundle b = new Bundle();
                        b.putInt("groupID", myApp.childList_groups_gm.get(groupPos).getGroupID());
                        msg.setData(b);
                        netdbThread.sendMessage(msg);     // send netdb thread

                        dialog.dismiss();
                    }
                });

                dialogbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                dialogbuilder.create().show();
            }
        } else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD){
            // Member-level actions. The member is resolved the same way as in the child-click
            // listener.
            Log.i(TAG, "onContextItemSelected: child Position " + groupPos + ", " + childPos);

            GroupMemberInfo g = myApp.groupMemberCollection_gm.get(myApp.childList_groups_gm.get(groupPos).getGroupID()).get(childPos);

            // These three values are captured as final so the dialog callbacks below can use them
            // after this method returns.
            final int dbgroupid = myApp.childList_groups_gm.get(groupPos).getGroupID();
            final String destusername = g.getUsername();
            final String oldmyalias = g.getAlias();

            // Item 100 sets the user's private comment for this member.
            if (item.getItemId() == 100) {
                LayoutInflater inflater = (LayoutInflater)GroupManagmentFragment.this.getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View view = inflater.inflate(R.layout.modmembercomment, null);

                CustomDialog.Builder dialogbuilder = new CustomDialog.Builder(getActivity()); // dialog builder

                if (g.getMyComment() == null) {
                    dialogbuilder.setTitle("修改备注");
                } else {
                    dialogbuilder.setTitle("修改备注：" + g.getMyComment());
                }
                //    Set the view for alert dialog
                dialogbuilder.setContentView(view);

                dialogbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        EditText mETmycomment = (EditText)view.findViewById(R.id.mycomment);

                        Message msg = new Message();
                        msg.obj = "groupmenagment";
                        // Code 10 sends the comment, the target username, the group ID and the
                        // member's current alias as "oldaliasname". Branch 3 applies the comment
                        // only when its return is "OK".
                        msg.what = 10;
                        Bundle b = new Bundle();
                        b.putString("comment", mETmycomment.getText().toString());
                        b.putString("destusername", destusername);
                        b.putInt("groupID", dbgroupid);
                        b.putString("oldaliasname", oldmyalias);
                        msg.setData(b);
                        netdbThread.sendMessage(msg);     // send netdb thread

                        dialog.dismiss();

                    }
                });

                dialogbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                dialogbuilder.create().show();
            }
            // 显示详细信息
            else if (item.getItemId() == 102) {

                // Same detail dialog that a plain tap on the member row opens.
                showGroupMemberDetail(g);

            }
            else if (item.getItemId() ==  110){

                // Removing a member is delegated to showaskout with both positions.
                showaskout(groupPos, childPos);
            }
            else if (item.getItemId() == 111) {
                // Item 111 grants admin rights after a confirmation.
                Log.i(TAG, "MENU_GRANT_ADMIN");
                // Copied into a final local so the click callback can reach the member.
                final GroupMemberInfo member = g;
                CustomDialog.Builder dialogbuilder = new CustomDialog.Builder(getActivity()); // dialog builder

                dialogbuilder.setTitle("将用户" + g.getPrintname() + "加为管理员");

                dialogbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Message msg2 = new Message();
                        msg2.obj = "groupmenagment";
                        // Code 27 sends the target username and the group ID taken from the member
                        // itself. Branch 28 of mHandler sets that member's auth to 1 when the
                        // return is "OK".
                        msg2.what = 27;
                        Bundle b = new Bundle();
                        b.putString("destusername", member.getUsername());
                        b.putInt("groupID", member.getGroupID());
                        msg2.setData(b);
                        netdbThread.sendMessage(msg2);     // send netdb thread
                        dialog.dismiss();
                    }
                });

                dialogbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                dialogbuilder.create().show();
            }
            else if (item.getItemId() == 112) {
                // Item 112 revokes admin rights. It is offered only to a level-2 user looking at a
                // level-1 member.
                Log.i(TAG, "MENU_UNGRANT_ADMIN");
                final GroupMemberInfo member = g;
                CustomDialog.Builder dialogbuilder = new CustomDialog.Builder(getActivity()); // dialog builder

                dialogbuilder.setTitle("取消用户: " + g.getPrintname() + " 管理员权限");
                dialogbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Message msg2 = new Message();
                        msg2.obj = "groupmenagment";
                        // Code 29 uses the same keys as the grant request. Branch 30 sets the
                        // member's auth to 0 when the return is "OK".
                        msg2.what = 29;
                        Bundle b = new Bundle();
                        b.putString("destusername", member.getUsername());
                        b.putInt("groupID", member.getGroupID());
                        msg2.setData(b);
                        netdbThread.sendMessage(msg2);     // send netdb thread
                        dialog.dismiss();
                    }
                });

                dialogbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                dialogbuilder.create().show();
            }
            else if (item.getItemId() == 115) {
                Log.i(TAG, "MENU_CALLMEMBER");

                Intent callIntent = new Intent( Intent.ACTION_CALL, Uri.parse("tel:"+g.getPhone()));
                startActivity(callIntent);
            }
            else if (item.getItemId() == 116) {
                Log.i(TAG, "MENU_SMSMEMBER");

                Intent i = new Intent( Intent.ACTION_SENDTO);
                i.setData(Uri.parse("smsto:" +g.getPhone()));
                i.putExtra("sms_body",  g.getMyComment()+", ");
                startActivity(i);
            }

        }

        // The selection has already been handled above; the value returned is the one from the
        // Fragment base method.
        return super.onContextItemSelected(item);
    }

    /**
     * Confirms removing the member at (groupPos, childPos) and sends the request with an optional
     * comment.
     */
    void showaskout(int groupPos, int childPos){
        Log.i(TAG, "MENU_ASK_OUT");
        // The member is resolved and captured before the dialog shows, so the request targets this
        // member even if the list changes meanwhile.
        final GroupMemberInfo member = myApp.groupMemberCollection_gm.get(myApp.childList_groups_gm.get(groupPos).getGroupID()).get(childPos);

        LayoutInflater inflater = (LayoutInflater)GroupManagmentFragment.this.getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.userout, null);  // 加载移出用户界面
        TextView tv = (TextView)view.findViewById(R.id.outuserinfo);
        // Shows the member's print name and the group's display name so the user can confirm the
        // target.
        tv.setText("将用户"+member.getPrintname()+"移出" +myApp.childList_groups_gm.get(groupPos).getDisplayName()) ;

        CustomDialog.Builder dialogbuilder = new CustomDialog.Builder(getActivity()); // dialog builder
        dialogbuilder.setTitle("移出用户");
        //    Set the view for alert dialog
        dialogbuilder.setContentView(view);

        dialogbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The comment field is read when OK is pressed, not when the dialog is built.
                TextView tv = (TextView)view.findViewById(R.id.comment);
                Message msg2 = new Message();
                msg2.obj = "groupmenagment";
                // Code 25 sends the comment, username and the member's group ID. Branch 26 removes
                // the member from the local list only when its return is "OK".
                msg2.what = 25;
                Bundle b = new Bundle();
                b.putString("comment", tv.getText().toString());
                b.putString("destusername", member.getUsername());
                b.putInt("groupID", member.getGroupID());
                msg2.setData(b);
                netdbThread.sendMessage(msg2);     // send netdb thread
                dialog.dismiss();
            }
        });

        dialogbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dialogbuilder.create().show();
    }

    // 邀请用户
    void showInviteUser(int groupPos){

        // The group ID is read once and captured for the OK callback.
        final int groupid = myApp.childList_groups_gm.get(groupPos).getGroupID();
        // inviteing user to join the group
        Log.i(TAG, "MENU_INVITE_USER");
        LayoutInflater inflater = (LayoutInflater)GroupManagmentFragment.this.getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.inviteuser, null);  // 加载邀请用户界面
        // Both fields are final so the callback can read them when OK is pressed.
        final TextView tv_mycomment = (TextView)view.findViewById(R.id.comment);
        final TextView tv_invitee = (TextView)view.findViewById(R.id.invitee);

        final TextView tv_groupname = (TextView)view.findViewById(R.id.groupname);

        CustomDialog.Builder dialogbuilder = new CustomDialog.Builder(getActivity()); // dialog builder
        // The target group's display name is shown in blue so the user can check which group the
        // invitation is for.
        tv_groupname.setText(myApp.childList_groups_gm.get(groupPos).getDisplayName());
        tv_groupname.setTextColor(Color.BLUE);
        dialogbuilder.setTitle("邀请加入");
        //    Set the view for alert dialog
        dialogbuilder.setContentView(view);
        // Pre-fills the greeting, the same way as the join dialog.
        tv_mycomment.setText("我是");

        dialogbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Message msg = new Message();
                msg.obj = "groupmenagment";
                // Code 19 sends the invitee text, the greeting and the group ID. Branch 20 of
                // mHandler shows a toast for each return value and leaves the lists unchanged.
                msg.what = 19;
                Bundle b = new Bundle();
                b.putString("invitee", tv_invitee.getText().toString());
                b.putString("comment", tv_mycomment.getText().toString());
                b.putInt("groupID", groupid);
                msg.setData(b);

                netdbThread.sendMessage(msg);     // send netdb thread
                dialog.dismiss();
            }
        });

        dialogbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dialogbuilder.create().show();
    }

    // 退群
    void showQuitGroup(int groupPos){
        Log.i(TAG, "MENU_QUIT_GROUP");
        // Group ID captured at menu time, like the other group actions.
        final int groupid = myApp.childList_groups_gm.get(groupPos).getGroupID(); // the group shown in the dialog
        LayoutInflater inflater = (LayoutInflater)GroupManagmentFragment.this.getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.quitgroup, null);
        TextView tv = (TextView)view.findViewById(R.id.groupinfo) ;
        tv.setText(myApp.childList_groups_gm.get(groupPos).getDisplayName());

        CustomDialog.Builder dialogbuilder = new CustomDialog.Builder(getActivity()); // dialog builder
        dialogbuilder.setTitle("退群");
        //    Set the view for alert dialog
        dialogbuilder.setContentView(view);

        dialogbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Message msg = new Message();
                msg.obj = "groupmenagment";
                // Code 21 sends only the group ID. Branch 22 removes the group locally only when
                // its return is "SUCCESS".
                msg.what = 21;
                Bundle b = new Bundle();
                b.putInt("groupID", groupid);
                msg.setData(b);
                netdbThread.sendMessage(msg);     // send netdb thread

                dialog.dismiss();
            }
        });

        dialogbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        dialogbuilder.create().show();
    }

    // 显示群成员详细信息
    void showGroupMemberDetail(GroupMemberInfo g){
        // Read-only dialog showing five member fields, each replaced by a placeholder word when
        // missing.
        LayoutInflater inflater = (LayoutInflater)GroupManagmentFragment.this.getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.memberdetails, null);

        CustomDialog.Builder dialogbuilder = new CustomDialog.Builder(getActivity()); // dialog builder
        dialogbuilder.setTitle("详细信息");
        //    Set the view for alert dialog
        dialogbuilder.setContentView(view);

        TextView myusernameTV = (TextView)view.findViewById(R.id.memberusername);
        TextView memaliasTV = (TextView)view.findViewById(R.id.memberalias);
        TextView namecardTV = (TextView)view.findViewById(R.id.membernamecard);
        TextView mycommentTV = (TextView)view.findViewById(R.id.membermycomment);
        TextView memberphoneTV = (TextView)view.findViewById(R.id.memberphone);


        String memalias = g.getAlias();
        String myusername = g.getUsername();
        String mycomment = g.getMyComment();
        String namecard = g.getNameCard();
        String phone = g.getPhone();

        // A value counts as missing if it is null or the literal text "null". An empty string is
        // shown as an empty field. For example, phone "null" shows the placeholder, while phone ""
        // shows nothing.
        if (myusername != null && !myusername.equals("null")){
            myusernameTV.setText(myusername);
        } else {
            myusernameTV.setText("无");
        }

        if (memalias != null && !memalias.equals("null")){
            memaliasTV.setText(memalias);
        } else {
            memaliasTV.setText("无");
        }

        if (mycomment != null && !mycomment.equals("null")){
            mycommentTV.setText(mycomment);
        } else {
            mycommentTV.setText("无");
        }

        if (namecard != null && !namecard.equals("null")){
            namecardTV.setText(namecard);
        } else {
            namecardTV.setText("无");
        }

        if (phone != null && !phone.equals("null")){
            memberphoneTV.setText(phone);
        } else {
            memberphoneTV.setText("无");
        }

        dialogbuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        dialogbuilder.create().show();
    }

    // Handler for the responses of the netdb thread
    final Handler mHandler = new Handler() {
        // Dispatches on msg.what. Each branch reads its fields from the Bundle, updates the shared
        // lists on myApp and refreshes the adapter, then the common tail below adjusts the empty
        // bar. Branches that return early skip that tail.
        public void handleMessage(Message msg) {  // handle message

            // The base Handler.handleMessage does nothing, so the dispatch below does all the
            // work.
            super.handleMessage(msg);

            // Code 16 empties both the group list and the member map. Later 12 and 13 messages can
            // then rebuild them from scratch.
            if (msg.what == 16){
                myApp.childList_groups_gm.clear();
                myApp.groupMemberCollection_gm.clear();
                groupManagmentListAdapter.refreshView();

            } else if(msg.what == 12) {
                String response = (String)msg.obj;
                Bundle b=msg.getData();
                // getInt and getLong return 0 for missing keys, so a missing group ID becomes
                // group 0.
                int dbgroupid = b.getInt("groupID");
                int grouptype = b.getInt("type");
                int groupauth = b.getInt("auth");
                int groupvisible = b.getInt("visible");
                String nickname = b.getString("nickname");
                long begintime = b.getLong("createTime");
                long validuntil = b.getLong("validUntil");
                long lastactive = b.getLong("lastActive");
                // Comment and name card start as null and stay null when absent. The update below
                // then leaves any existing values in place.
                String mycomment = null;
                try {
                    mycomment = b.getString("myComment");
                } catch (Exception e){}
                String mynamecard = null;
                try {
                    mynamecard = b.getString("myNameCard");
                }catch (Exception e){}

                Log.i(TAG, "update right menu group: " + dbgroupid + ", " + grouptype + ", " + nickname + ", " + begintime + ", " + validuntil);

                // Upsert by group ID. A match updates type, visibility, nickname, expiry and
                // last-active time. Auth and creation time are set only when the group is first
                // added, so later 12 messages do not change them.
                boolean exist = false;
                for(GroupInfo g : myApp.childList_groups_gm) {
                    if(g.getGroupID()==dbgroupid) {
                        g.setType(grouptype);
                        g.setVisible(groupvisible);
                        g.setNickname(nickname);
                        g.setValidUntil(validuntil);
                        g.setLastActive(lastactive);
                        if (mycomment != null) {
                            g.setMyComment(mycomment);
                        }

                        if (mynamecard != null) {
                            g.setMyNameCard(mynamecard);
                        }
                        exist = true;
                        break;
                    }
                }

                // A new group is appended together with an empty member list stored under its ID.
                // Later 13 messages for that group then find a list to add to.
                if (!exist) {
                    GroupInfo g = new GroupInfo(dbgroupid, grouptype, groupvisible, groupauth, nickname, begintime, validuntil, lastactive);
                    if (mycomment != null) {
                        g.setMyComment(mycomment);
                    }
                    if (mynamecard != null) {
                        g.setMyNameCard(mynamecard);
                    }
                    myApp.childList_groups_gm.add(g);  // add group
                    Log.i(TAG, "update right menu group: new GroupMemberInfo");
                    // Also points the shared childList_groupMember_gm at the new, empty list.
                    myApp.childList_groupMember_gm = new ArrayList<>();
                    myApp.groupMemberCollection_gm.put(dbgroupid, myApp.childList_groupMember_gm);
                }

                // Passes the group count to the application. Zero means the user is in no group.
                myApp.setGroups(myApp.childList_groups_gm.size());  // user is in some groups.
                groupManagmentListAdapter.refreshView();
            } else if (msg.what == 13) {
                String response = (String)msg.obj;
                Bundle b = msg.getData();
                // Code 13 upserts one member of one group. The member is matched by username
                // inside the list for this group ID.
                int dbgroupid = b.getInt("groupID");
                String mem_username = b.getString("username");   // group member name
                String mem_useralias = b.getString("useralias");  // group member alias
                int auth = b.getInt("auth");
                int visible = b.getInt("visible");
                long jointime = b.getLong("joinTime");
                long lastactive = b.getLong("lastActive");
                String timezone = b.getString("timezone");
                String namecard = null;
                try{
                    namecard = b.getString("nameCard");
                }catch (Exception e){}
                String mycomment = null;
                try {
                    mycomment = b.getString("myComment");
                } catch (Exception e){}
                String groupmycomment = null;
                try{
                    groupmycomment = b.getString("groupMyComment");
                } catch (Exception e) {}

                String phone = b.getString("phone");

                Log.i(TAG, "update right menu groupmember: " + dbgroupid + ", " + mem_username +", "+mem_useralias+", "+lastactive + ", "+
                        jointime+", "+timezone + ", groupMyComment "+groupmycomment + ", myComment "+mycomment);


                // Fetches this group's member list. A member whose group was not added by an
                // earlier 12 message finds no list here.
                myApp.childList_groupMember_gm = myApp.groupMemberCollection_gm.get(dbgroupid);   // group members
                if (myApp.childList_groupMember_gm == null){
                    // Returns before the refresh and the empty-bar tail, so a member for an
                    // unknown group is dropped without changing the view.
                    return;
                }

                boolean exist = false;
                // For a match, visibility, alias, join time, last-active time, auth, phone and
                // timezone are overwritten. Comment and name card change only when the message
                // carries them.
                for(GroupMemberInfo member : myApp.childList_groupMember_gm) {
                    if(member.getUsername().equals(mem_username)) {
                        member.setVisible(visible);
                        member.setAlias(mem_useralias);
                        member.setJoinTime(jointime);

                        Log.e(TAG, "setLastActive "+ lastactive);
                        member.setLastActive(lastactive);
                        member.setAuth(auth);
                        member.setJoinTime(jointime);
                        member.setPhone(phone);
                        member.setTimezone(timezone);
                        if (mycomment != null) {
                            member.setMyComment(mycomment);
                        }
                        if (namecard != null) {
                            member.setNameCard(namecard);
                        }

                        exist = true;
                        break;
                    }
                }

                // An unmatched username is appended as a new member with the values from this
                // message.
                if (!exist) {
                    GroupMemberInfo member =new GroupMemberInfo( dbgroupid, mem_username,visible, mem_useralias, namecard, auth, lastactive, jointime, timezone);
                    member.setPhone(phone);
                    if (mycomment != null) {
                        member.setMyComment(mycomment);
                    }
                    if (namecard != null) {
                        member.setNameCard(namecard);
                    }
                    myApp.childList_groupMember_gm.add(member);
                    Log.i(TAG, "update right menu groupmember: add success!");
                }

                //  更新我的群备注
                if (groupmycomment != null && mem_username.equals(myApp.getUsername())){
                    // When the member is the current user, the group-level comment carried with
                    // the message is copied onto the GroupInfo, which is what the group menus and
                    // detail dialog read.
                    for (GroupInfo g: myApp.childList_groups_gm){
                        if (g.getGroupID() == dbgroupid) {
                            g.setMyComment(groupmycomment);
                            break;
                        }
                    }
                }

                if (namecard != null && mem_username.equals(myApp.getUsername())){
                    // Likewise, the current user's own name card is mirrored onto the GroupInfo so
                    // the group detail dialog shows it.
                    for (GroupInfo g: myApp.childList_groups_gm){
                        if (g.getGroupID() == dbgroupid) {
                            g.setMyNameCard(namecard);
                            break;
                        }
                    }
                }
                groupManagmentListAdapter.refreshView();

            } else if (msg.what == 2) {  // Message for add new group member
                String response = (String)msg.obj;
                Bundle b = msg.getData();
                // Code 2 reports adding a member, using different key names ("mem_username",
                // "mem_alias") from code 13.
                String mem_username = b.getString("mem_username");   // group member name
                String mem_useralias = b.getString("mem_alias");  // group member alias
                int dbgroupid = b.getInt("groupID");   // groupid
                String groupalias = b.getString("groupnickname");

                String namecard = b.getString("namecard");
                String phone = b.getString("phone");
                int auth = b.getInt("auth");

                Long lastactive = b.getLong("lastActive");
                Long jointime = b.getLong("joinTime");
                String timezone = b.getString("timezone");

                // An empty alias is stored as null, so null checks elsewhere treat it as absent.
                if (mem_useralias != null && mem_useralias.equals("")){
                    mem_useralias = null;
                }

                String followmyalias = b.getString("followmyalias");


                Log.i(TAG, "add follow response: " + mem_username + ", " + groupalias + ", " + response);
                // The check is a substring test, so any response containing OK counts as success.
                if (response.contains("OK")) {
                    // The result toast appears only while the app is in the foreground; the list
                    // update below runs either way.
                    if(Util.isAppForeground(GroupManagmentFragment.this.getActivity().getBaseContext())) {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "往 " + groupalias + " 添加 " + mem_useralias + " 成功", Toast.LENGTH_LONG).show();
                    }

                    myApp.childList_groupMember_gm = myApp.groupMemberCollection_gm.get(dbgroupid);
                    // The new member is created with visible 1 and the auth from the message.
                    GroupMemberInfo gm = new GroupMemberInfo(dbgroupid, mem_username, 1, mem_useralias, namecard,auth, lastactive, jointime, timezone);
                    gm.setPhone(phone);
                    // Appends to the list stored under this group ID. That list must already exist
                    // in the member map for this to work.
                    myApp.childList_groupMember_gm.add(gm);
                    groupManagmentListAdapter.refreshView();
                } else {
                    if(Util.isAppForeground(GroupManagmentFragment.this.getActivity().getBaseContext())) {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "往 " + groupalias + " 添加 " + mem_useralias + " 失败！请检查网络", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (msg.what== 3) {  // Message for change member comment
                String response = (String)msg.obj;
                Bundle b = msg.getData();

                int dbgroupid = b.getInt("groupID");
                // Code 3 reports a member comment change. The comment is applied only when
                // "return" equals "OK".
                String destusername = b.getString("destusername");
                String myComment = b.getString("comment");
                String rtn = b.getString("return");
                Log.i(TAG, "modify member mycomment: " + destusername + ", " + myComment + ", " + rtn);

                myApp.childList_groupMember_gm = myApp.groupMemberCollection_gm.get(dbgroupid);
                if (rtn.equals("OK")){
                    if(Util.isAppForeground(GroupManagmentFragment.this.getActivity().getBaseContext())) {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "修改 "+destusername+" 备注为 "+myComment + " 成功"  , Toast.LENGTH_LONG).show();
                    }

                    // Updates the first member with a matching username, then stops.
                    for (GroupMemberInfo m : myApp.childList_groupMember_gm) {
                        if (m.getUsername().equals(destusername)) {
                            m.setMyComment(myComment);
                            break;
                        }
                    }
                    groupManagmentListAdapter.refreshView();
                } else {
                    if(Util.isAppForeground(GroupManagmentFragment.this.getActivity().getBaseContext())) {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "修改 "+destusername+" 名称为 "+myComment + " 失败！请检查网络"  , Toast.LENGTH_LONG).show();
                    }
                }
            } else if (msg.what==15) {  // Message for member comment update
                String response = (String)msg.obj;
                Bundle b=msg.getData();
                int dbgroupid = b.getInt("groupID");
                String destusername = b.getString("username");
                String myComment=b.getString("myComment");

                myApp.childList_groupMember_gm = myApp.groupMemberCollection_gm.get(dbgroupid);
                Log.e(TAG, "update right menu groupmember username: " + destusername + ", myComment" + myComment);
                // Code 15 applies the comment without a return check, then redraws.
                for (GroupMemberInfo m : myApp.childList_groupMember_gm) {
                    if (m.getUsername().equals(destusername)){
                        m.setMyComment(myComment);
                        break;
                    }
                }
                groupManagmentListAdapter.refreshView();
            }else if (msg.what== 20) {  // Message for invite user response
                String response = (String)msg.obj;
                Bundle b = msg.getData();
                String invitee = b.getString("invitee");
                String mycomment = b.getString("comment");
                String rtn = b.getString("return");
                int groupid = b.getInt("groupID");


                // All invite outcomes are reported only through toasts shown in the foreground;
                // nothing in the lists changes for code 20.
                if(Util.isAppForeground(GroupManagmentFragment.this.getActivity().getBaseContext())) {
                    // The known return values each get their own message. Any other value is shown
                    // as raw text after a generic failure message.
                    if (rtn.equals("SUCCESS")){
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "邀请 " + invitee + " 成功。 ", Toast.LENGTH_LONG).show();
                    } else if(rtn.equals("NOUSER")) {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "无此用户"+invitee+", 请该用户注册本APP。", Toast.LENGTH_LONG).show();
                    } else if (rtn.equals("MULTI_USER")){
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "邀请 " + invitee + " 失败, 请输入用户名。 ", Toast.LENGTH_LONG).show();
                    } else if (rtn.equals("ALREADYIN")){
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), invitee + " 已经在群里面了！", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "邀请 " + invitee + " 失败 " + rtn, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (msg.what== 22) {  // Message for quit group response
                String response = (String)msg.obj;
                Bundle b = msg.getData();
                String rtn = b.getString("return");
                int groupid = b.getInt("groupID");

                // The quit result toast includes the raw return value whether or not it succeeded.
                if(Util.isAppForeground(GroupManagmentFragment.this.getActivity().getBaseContext())) {
                    Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "退出 "+groupid+(rtn.equals("SUCCESS") ? " 成功  " : " 失败  ")+rtn , Toast.LENGTH_LONG).show();
                }

                // Only a quit the server accepted (SUCCESS) drops the group from the local list.
                // Removing inside a for-each is only valid because break follows at once.
                // Iterating on after a remove throws ConcurrentModificationException.
                for(GroupInfo g : myApp.childList_groups_gm) {
                    if(rtn.equals("SUCCESS") && g.getGroupID()==groupid) {
                        myApp.childList_groups_gm.remove(g);  // remove group
                        groupManagmentListAdapter.refreshView();
                        break;
                    }
                }

            } else if(msg.what == 24){  // 解散群组

                String response = (String)msg.obj;
                Bundle b = msg.getData();
                String rtn = b.getString("return");
                int groupid = b.getInt("groupID");

                // Code 24: the group is removed from the list only on "SUCCESS". "NOAUTH" and
                // every other value only toast.
                if (rtn.equals("SUCCESS")){
                    if(Util.isAppForeground(GroupManagmentFragment.this.getActivity().getBaseContext())) {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "解散 "+groupid+" OK.", Toast.LENGTH_LONG).show();
                    }

                    // remove group
                    for(GroupInfo g : myApp.childList_groups_gm) {
                        if(g.getGroupID()==groupid) {
                            myApp.childList_groups_gm.remove(g);  // remove group
                            groupManagmentListAdapter.refreshView();
                            break;
                        }
                    }

                } else if (rtn.equals("NOAUTH")){
                    if(Util.isAppForeground(GroupManagmentFragment.this.getActivity().getBaseContext())) {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "解散 "+groupid+" 失败，无权限", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if(Util.isAppForeground(GroupManagmentFragment.this.getActivity().getBaseContext())) {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "解散 "+groupid+" 失败.", Toast.LENGTH_LONG).show();
                    }
                }

            } else if (msg.what == 26){  // 將用戶移出本群

                String response = (String)msg.obj;
                Bundle b = msg.getData();
                String rtn = b.getString("return");
                int groupid = b.getInt("groupID");
                // Code 26 reports removing a member. The toast runs before the list lookup, so it
                // still appears when the group has no member list.
                final String destsuername = b.getString("destusername");

                if(Util.isAppForeground(GroupManagmentFragment.this.getActivity().getBaseContext())) {
                    if (rtn.equals("OK")) {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "从" + groupid + "移出 " + destsuername + "成功", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "从" + groupid + "移出 " + destsuername + "失败", Toast.LENGTH_LONG).show();
                    }
                }

                // A missing list returns early and skips the refresh and the empty-bar tail.
                myApp.childList_groupMember_gm = myApp.groupMemberCollection_gm.get(groupid);
                if (myApp.childList_groupMember_gm == null){
                    return;
                }

                // Removes the matching member only when the return is "OK"; break right after
                // remove keeps the for-each iteration valid.
                for(GroupMemberInfo member : myApp.childList_groupMember_gm) {
                    if(rtn.equals("OK") && member.getUsername().equals(destsuername)) {
                        myApp.childList_groupMember_gm.remove(member);
                        Log.i(TAG, "remove from group. " + destsuername);
                        break;
                    }
                }
                groupManagmentListAdapter.refreshView();

            } else if (msg.what == 28){  // 授予管理员权限

                String response = (String)msg.obj;
                Bundle b = msg.getData();
                String rtn = b.getString("return");
                int groupid = b.getInt("groupID");
                final String destusername = b.getString("destusername");

                if(Util.isAppForeground(GroupManagmentFragment.this.getActivity().getBaseContext())) {
                    if (rtn.equals("OK")) {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "授予群" + groupid + "中用户" + destusername + "管理员权限成功！", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "授予群" + groupid + "中用户" + destusername + "管理员权限失败！", Toast.LENGTH_LONG).show();
                    }
                }

                // Code 28: on "OK" the target's auth becomes 1, so onCreateContextMenu then shows
                // revoke to level-2 users instead of grant.
                myApp.childList_groupMember_gm = myApp.groupMemberCollection_gm.get(groupid);
                if (myApp.childList_groupMember_gm == null){
                    return;
                }

                for(GroupMemberInfo member : myApp.childList_groupMember_gm) {
                    if(rtn.equals("OK") && member.getUsername().equals(destusername)) {
                        // 1 is the level both menus treat as admin.
                        member.setAuth(1);
                        Log.i(TAG, "setAuth " + destusername);
                        break;
                    }
                }
                groupManagmentListAdapter.refreshView();

            } else if (msg.what == 30){  // 取消管理员权限

                String response = (String)msg.obj;
                Bundle b = msg.getData();
                String rtn = b.getString("return");
                int groupid = b.getInt("groupID");
                final String destusername = b.getString("destusername");

                if(Util.isAppForeground(GroupManagmentFragment.this.getActivity().getBaseContext())) {
                    if (rtn.equals("OK")) {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "取消群" + groupid + "中用户" + destusername + "管理员权限成功！", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "取消群" + groupid + "中用户" + destusername + "管理员权限失败！", Toast.LENGTH_LONG).show();
                    }
                }

                myApp.childList_groupMember_gm = myApp.groupMemberCollection_gm.get(groupid);
                if (myApp.childList_groupMember_gm == null){
                    return;
                }

                for(GroupMemberInfo member : myApp.childList_groupMember_gm) {
                    if(rtn.equals("OK") && member.getUsername().equals(destusername)) {
                        // Back to 0, so the member again qualifies for the grant item.
                        member.setAuth(0);
                        Log.i(TAG, "setAuth " + destusername);
                        break;
                    }
                }
                groupManagmentListAdapter.refreshView();

            } else if ( msg.what == 32 ) {  // Info for change namecard in group
                String response = (String)msg.obj;
                Bundle b = msg.getData();
                String rtn = b.getString("return");
                int groupid = b.getInt("groupID");
                final String namecard = b.getString("namecard");
                String username = b.getString("username");

                if(Util.isAppForeground(GroupManagmentFragment.this.getActivity().getBaseContext())) {

                    if (rtn.equals("OK")) {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "设置群" + groupid + "名片为" + namecard + "成功！", Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "设置群" + groupid + "名片为" + namecard + "失败 , 请检查网络！", Toast.LENGTH_LONG).show();
                    }
                }
                // Code 32 updates the name card of the member whose username the message carries,
                // not the group-level name card set by branch 13.
                myApp.childList_groupMember_gm = myApp.groupMemberCollection_gm.get(groupid);
                if (myApp.childList_groupMember_gm == null){
                    return;
                }
                for(GroupMemberInfo member : myApp.childList_groupMember_gm) {
                    // Username is matched with equals on the member's stored name, so a null
                    // stored name would throw here.
                    if(rtn.equals("OK") && member.getUsername().equals(username)) {
                        member.setNameCard(namecard);
                        Log.i(TAG, "setNamecard "+ namecard);
                        break;
                    }
                }

                groupManagmentListAdapter.refreshView();

            } else if (msg.what == 49) {  // Info for change nickname in group
                String response = (String)msg.obj;
                Bundle b = msg.getData();
                String rtn = b.getString("return");
                int groupid = b.getInt("groupID");
                final String nickname = b.getString("nickname");
                String username = b.getString("username");

                if(Util.isAppForeground(GroupManagmentFragment.this.getActivity().getBaseContext())) {
                    if (rtn.equals("OK")) {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "设置群" + groupid + "名称为" + nickname + "成功！", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "设置群" + groupid + "名称为" + nickname + "失败 , 请检查网络！", Toast.LENGTH_LONG).show();
                    }
                }
                // Code 49 renames the group in the list on "OK"; the adapter redraw then shows the
                // new name.
                for (GroupInfo g : myApp.childList_groups_gm){
                    if (rtn.equals("OK") && g.getGroupID() == groupid){
                        g.setNickname(nickname);
                        break;
                    }
                }

                groupManagmentListAdapter.refreshView();

            } else if (msg.what == 34){  // 设置用户本群备注

                String response = (String)msg.obj;
                Bundle b = msg.getData();
                String rtn = b.getString("return");
                int groupid = b.getInt("groupID");
                final String mycomment = b.getString("comment");
                String username = b.getString("username");

                if(Util.isAppForeground(GroupManagmentFragment.this.getActivity().getBaseContext())) {
                    if (rtn.equals("OK")) {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "设置群" + groupid + "备注为" + mycomment + "成功！", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(GroupManagmentFragment.this.getActivity().getBaseContext(), "设置群" + groupid + "备注为" + mycomment + "失败！请检查网络", Toast.LENGTH_LONG).show();
                    }
                }
                // Code 34 sets the user's own comment on the matching GroupInfo on "OK". The 114
                // dialog title and the group detail dialog read this value.
                for (GroupInfo g : myApp.childList_groups_gm){
                    if (rtn.equals("OK") && g.getGroupID() == groupid){
                        g.setMyComment(mycomment);
                        break;
                    }
                }

                groupManagmentListAdapter.refreshView();
            } else {
                // Codes not listed above are only logged; the tail below still runs for them.
                Log.i(TAG, "msg.what" + msg.what);
            }


            // Common tail for every branch that does not return early: the empty bar follows the
            // group count.
            if (myApp.childList_groups_gm.size() == 0){
                infobar.setVisibility(View.VISIBLE);
            } else {
                infobar.setVisibility(View.GONE);
                // With at least one group, the first one is expanded after each update so its
                // members stay visible.
                mGroupMemberListView.expandGroup(0);
            }
        }

    };
}// end of Fragment
