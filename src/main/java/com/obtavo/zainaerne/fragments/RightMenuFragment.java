/*
 * Builds the right slide menu and keeps its group and member data in LocApplication's
 * childList_groups_rm and groupMemberCollection_rm, which the click and expand code index into.
 * onAttach registers mRightMenuHandler with NetDBHandlerThread, so the thread's answers arrive on
 * the main looper and change those lists through putGroup, putMember, aliasChanged and
 * clearGroups, each ending in refresh. Clicks open a map or an account screen through
 * MapShowActivity.switchContent, and screens opened from here get the same handler. Because the
 * data lives in LocApplication, a re-created view shows what was gathered before.
 */
package com.obtavo.zainaerne.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.activity.MapShowActivity;
import com.obtavo.zainaerne.activity.NetDBHandlerThread;
import com.obtavo.zainaerne.dao.GrpmemberLocDataDAO;
import com.obtavo.zainaerne.model.GroupInfo;
import com.obtavo.zainaerne.model.GroupMemberInfo;
import com.obtavo.zainaerne.model.MyAccountMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * The right menu: RightMenuAdapter on an ExpandableListView. Group 0 is the account menu (我的足迹,
 * 账号管理, 消息中心, 群组管理); a group row opens that group's map, a member row that member's map.
 * mRightMenuHandler takes 63 (back to the map and this menu), 16 (clear) / 14 (ask for the group
 * list again), 6 (alias changed), the thread's group-list answers 16, 12 (group), 13 (member) and
 * 20 (the invite row's answer).
 */
public class RightMenuFragment extends Fragment {
	private static final String TAG = "RightMenuFragment";

	private LocApplication myApp;
	private NetDBHandlerThread netdbThread;
	private GrpmemberLocDataDAO locDAO;
	private RightMenuAdapter adapter;
	private ExpandableListView listView;
	private TextView accountView;

	public final Handler mRightMenuHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "handleMessage " + msg.what);
			// Until onAttach has set myApp, every message is dropped.
			if (myApp == null)
				return;
			Bundle b = msg.getData();
			// Other what values are ignored; 14 for no account or the anonymous one ends in
			// clearing, the same as 16.
			switch (msg.what) {
			case 63:
				backToMenu();
				break;
			case 16:
				clearGroups();
				break;
			case 14:
				requestGroups();
				break;
			case 6:
				aliasChanged(b.getString("username"), b.getString("alias"));
				break;
			case 12:
				putGroup(b);
				break;
			case 13:
				putMember(b);
				break;
			case 20:
				inviteAnswer(b.getString("invitee"), b.getString("return"));
				break;
			}
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		myApp = (LocApplication) context.getApplicationContext();
		netdbThread = myApp.getNetdbThread();
		// The DAO is opened here for the new-location counts putMember reads.
		locDAO = new GrpmemberLocDataDAO(myApp).open();
		// Registration comes before the view exists, so messages can arrive while adapter and the
		// views are null; refresh and showAccount check for that.
		netdbThread.setRightMenuHandler(mRightMenuHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ui_rightmenu, container, false);
		accountView = (TextView) view.findViewById(R.id.ui_rightmenu_account);
		listView = (ExpandableListView) view.findViewById(R.id.ui_rightmenu_list);
		List<MyAccountMenu> items = new ArrayList<>();
		for (String s : getResources().getStringArray(R.array.ui_rightmenu_account_items))
			items.add(new MyAccountMenu(s));
		// The adapter gets the thread and this handler, so requests sent from its rows can be
		// answered back here.
		adapter = new RightMenuAdapter(getActivity(), items, netdbThread, mRightMenuHandler, 0);
		listView.setAdapter(adapter);
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int pos, long id) {
				// Group rows are offset by one for the account group: position 1 is
				// childList_groups_rm[0]. E.g. with two groups, positions 1 and 2 open group maps
				// and 0 folds.
				if (pos >= 1 && pos <= myApp.childList_groups_rm.size()) {
					GroupInfo g = myApp.childList_groups_rm.get(pos - 1);
					showMap(myApp.getUsername(), g.getDisplayNameSimple(), g.getGroupID());
					return true;
				}
				return pos != 0; // the account group folds; the fixed rows act through their own views
			}
		});
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int gpos, int cpos, long id) {
				// Group 0's children are the account items, handled by position in
				// openAccountItem.
				if (gpos == 0) {
					openAccountItem(cpos);
					return true;
				}
				Object child = adapter.getChild(gpos, cpos);
				// Returning false for a child that is not a member lets the list handle the click
				// itself.
				if (!(child instanceof GroupMemberInfo))
					return false;
				GroupMemberInfo m = (GroupMemberInfo) child;
				String name = RightMenuAdapter.getMemDisplayName(m.getUsername(), m.getAlias(), m.getMyComment(), m.getNameCard());
				// The chosen member becomes the current user in LocApplication before the map
				// opens; backToMenu reads this back later.
				myApp.setCurFUsername(m.getUsername());
				myApp.setCurUserAlias(name);
				showMap(m.getUsername(), name, 0);
				return true;
			}
		});
		showAccount();
		refresh();
		return view;
	}

	private void openAccountItem(int pos) {
		Log.i(TAG, "account item " + pos);
		MapShowActivity act = (MapShowActivity) getActivity();
		switch (pos) {
		case 0:
			myApp.setCurFUsername(myApp.getUsername());
			myApp.setCurUserAlias(myApp.getUserAlias());
			showMap(myApp.getUsername(), myApp.getUserDisplay(), 0);
			break;
		case 1:
			// Each screen opened from here gets mRightMenuHandler, the handler through which 63
			// brings back the map and this menu.
			act.switchContent(AccountManagementFragment.newInstance(mRightMenuHandler), "account");
			break;
		case 2:
			MessageCenterFragment mc = MessageCenterFragment.newInstance("", mRightMenuHandler);
			// Message center and group management also get the adapter, LocApplication and the
			// thread through setters before the switch.
			mc.setRightMenuListAdapter(adapter);
			mc.setMyApp(myApp);
			mc.setNetdbThread(netdbThread);
			act.switchContent(mc, "messagecenter");
			break;
		case 3:
			GroupManagmentFragment gm = GroupManagmentFragment.newInstance("", mRightMenuHandler);
			gm.setRightMenuListAdapter(adapter);
			gm.setMyApp(myApp);
			gm.setNetdbThread(netdbThread);
			act.switchContent(gm, "groupmanagment");
			break;
		}
	}

	/** A user's map (groupID 0) or a group's map, in the chosen map kind. */
	private void showMap(String username, String displayName, int groupID) {
		MapShowActivity act = (MapShowActivity) getActivity();
		if (act == null)
			return;
		// Any choice other than "baidu", null included, opens the other map kind.
		if ("baidu".equals(myApp.getCurMapSel()))
			act.switchContent(new BDMapShowFragment(username, displayName, groupID), "baidu_map");
		else
			act.switchContent(new GDMapShowFragment(username, displayName, groupID), "gaode_map");
	}

	/** 63: a screen opened from this menu closed: the shown user's map comes back, then this menu. */
	private void backToMenu() {
		showMap(myApp.getCurFUsername(), myApp.getCurUserDisplayName(), 0);
		mRightMenuHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The fragment may have been detached during the 100 ms; then nothing happens.
				if (getActivity() != null)
					((MapShowActivity) getActivity()).getSlidingMenu().showSecondaryMenu(true);
			}
		}, 100); // after switchContent's own showContent (50 ms)
	}

	/** 20: the answer to the invite row's request, told as group management tells it. */
	private void inviteAnswer(String invitee, String rtn) {
		// Unknown codes fall to the last branch, which shows the raw code.
		String text = rtn.equals("SUCCESS") ? "邀请 " + invitee + " 成功。 "
				: rtn.equals("NOUSER") ? "无此用户" + invitee + ", 请该用户注册本APP。"
				: rtn.equals("MULTI_USER") ? "邀请 " + invitee + " 失败, 请输入用户名。 "
				: rtn.equals("ALREADYIN") ? invitee + " 已经在群里面了！" : "邀请 " + invitee + " 失败 " + rtn;
		Toast.makeText(myApp, text, Toast.LENGTH_LONG).show();
	}

	private void requestGroups() {
		String me = myApp.getUsername();
		// No account, or the anonymous one, has no groups to ask for, so the lists are cleared
		// instead.
		if (me == null || me.equals("anonymous")) {
			clearGroups();
			return;
		}
		Message msg = new Message();
		msg.what = 100;
		// obj marks the request as this menu's.
		msg.obj = "rightmenu";
		Bundle data = new Bundle();
		data.putString("username", me);
		msg.setData(data);
		netdbThread.sendMessage(msg);
	}

	private void aliasChanged(String username, String alias) {
		if (username != null && username.equals(myApp.getUsername())) {
			myApp.setUserAlias(alias); // AccountManagementFragment sets it too, maybe after this arrives
			showAccount();
		}
		// Every group's entry for the user is renamed, since one user can be in several groups.
		for (List<GroupMemberInfo> members : myApp.groupMemberCollection_rm.values())
			for (GroupMemberInfo m : members)
				if (m.getUsername().equals(username))
					m.setAlias(alias);
		refresh();
	}

	/** 12: one group, added or updated by groupID (a new one gets an empty member list). */
	private void putGroup(Bundle b) {
		int id = b.getInt("groupID");
		GroupInfo g = null;
		// Linear search by id; putGroup never adds an id that is already present, so at most one
		// matches.
		for (GroupInfo x : myApp.childList_groups_rm)
			if (x.getGroupID() == id)
				g = x;
		// A new group gets an empty member list at once, so putMember finds a list for it; members
		// of an unknown group are dropped.
		if (g == null) {
			g = new GroupInfo(id, b.getInt("type"), b.getInt("visible"), b.getInt("auth"), b.getString("nickname"),
					b.getLong("createTime"), b.getLong("validUntil"), b.getLong("lastActive"));
			myApp.childList_groups_rm.add(g);
			myApp.groupMemberCollection_rm.put(id, new ArrayList<GroupMemberInfo>());
		} else {
			// An update leaves auth and createTime as first received.
			g.setType(b.getInt("type"));
			g.setVisible(b.getInt("visible"));
			g.setNickname(b.getString("nickname"));
			g.setValidUntil(b.getLong("validUntil"));
			g.setLastActive(b.getLong("lastActive"));
		}
		// Comment and name card change only when the message carries them, so a message without
		// them keeps the earlier values.
		if (b.getString("myComment") != null)
			g.setMyComment(b.getString("myComment"));
		if (b.getString("myNameCard") != null)
			g.setMyNameCard(b.getString("myNameCard"));
		// The group count in LocApplication follows the list size after every change.
		myApp.setGroups(myApp.childList_groups_rm.size());
		refresh();
	}

	/** 13: one member of a known group, added or updated by username. */
	private void putMember(Bundle b) {
		List<GroupMemberInfo> members = myApp.groupMemberCollection_rm.get(b.getInt("groupID"));
		if (members == null)
			return;
		String username = b.getString("username");
		GroupMemberInfo m = null;
		for (GroupMemberInfo x : members)
			if (x.getUsername().equals(username))
				m = x;
		if (m == null) {
			m = new GroupMemberInfo(b.getInt("groupID"), username, b.getInt("visible"), b.getString("useralias"),
					b.getString("nameCard"), b.getInt("auth"), b.getLong("lastActive"), b.getLong("joinTime"),
					b.getString("timezone"));
			members.add(m);
		} else {
			// An update leaves the name card to the check below; phone is set on every message,
			// even to null.
			m.setVisible(b.getInt("visible"));
			m.setAlias(b.getString("useralias"));
			m.setAuth(b.getInt("auth"));
			m.setJoinTime(b.getLong("joinTime"));
			m.setLastActive(b.getLong("lastActive"));
			m.setTimezone(b.getString("timezone"));
		}
		m.setPhone(b.getString("phone"));
		if (b.getString("myComment") != null)
			m.setMyComment(b.getString("myComment"));
		if (b.getString("nameCard") != null)
			m.setNameCard(b.getString("nameCard"));
		// The unread location count is read from the local database on each add or update.
		m.setNewLocCount(locDAO.getNewLocCount(username));
		refresh();
	}

	private void refresh() {
		if (adapter == null)
			return;
		adapter.refreshView();
		// Indexes 0 to size expand the account group plus every group; e.g. 3 groups expand 0
		// through 3.
		for (int i = 0; i <= myApp.childList_groups_rm.size(); i++)
			listView.expandGroup(i);
	}

	/** The account line: 未注册, or the username with its alias (as LocApplication holds them). */
	private void showAccount() {
		if (accountView == null || myApp == null)
			return;
		String me = myApp.getUsername();
		String alias = myApp.getUserAlias();
		if (me == null || me.equals("anonymous"))
			accountView.setText("未注册");
		else
			accountView.setText(alias == null || alias.equals("") ? me : me + "（" + alias + "）");
	}

	public void clearGroups() {
		Log.i(TAG, "clearGroups");
		if (myApp == null)
			return;
		// Both lists are cleared together so the groups and their member lists stay matched.
		myApp.childList_groups_rm.clear();
		myApp.groupMemberCollection_rm.clear();
		myApp.setGroups(0);
		showAccount(); // after 注销账号 the account line says 未注册
		refresh();
	}

	/** The account changed (`display` is its username, or 未注册): the menu redraws from LocApplication. */
	public void setMyAccountDisplay(String display) {
		Log.i(TAG, "setMyAccountDisplay " + display);
		// `display` is only logged, so LocApplication must already hold the new account before
		// this call.
		showAccount();
		if (myApp != null)
			refresh();
	}

	/** The account's alias changed: the menu redraws from LocApplication. */
	public void setMyAccountAlias(String alias) {
		Log.i(TAG, "setMyAccountAlias " + alias);
		// `alias` is only logged, so LocApplication must already hold the new alias before this
		// call.
		showAccount();
		if (myApp != null)
			refresh();
	}
}
