/*
 * Drives the group-management screen the way a user would: through the right menu, its list rows,
 * long-press menus and dialogs. Each test signs up users and builds groups directly on the server,
 * then starts the app as one of them. It checks the results both on screen and in the server's own
 * group list. open stores the fragment and its expandable list in gm and gl, and rowText and act
 * read those fields, so open must run first in every test. Row coordinates use child -1 to mean
 * the group row itself.
 */
package com.obtavo.zainaerne.fragments;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;

import com.alibaba.fastjson.JSONObject;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.MapShowActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GroupManagmentFragmentTest extends GroupTestBase {

	/**
	 * Set by open; rowText and act read them and fail with a NullPointerException if open has not
	 * run.
	 */
	Fragment gm;
	ExpandableListView gl;

	/** Opens 群组管理 from the right menu's account rows. */
	void open(MapShowActivity map) {
		// Group 0, child 3 of the right menu opens this screen; tap also settles, so the content
		// frame already holds the new fragment when it is read next.
		tap(rightList(map), 0, 3);
		gm = content(map);
		assertTrue(gm instanceof GroupManagmentFragment);
		gl = list(gm, R.id.group);
	}

	String rowText(int group, int child) {
		// A group row (child < 0) is read from its R.id.groupname text, a member row from
		// R.id.myaccount_items; rows are built fresh by the adapter, so the text reflects the
		// latest data.
		return text(row(gl, group, child), child < 0 ? R.id.groupname : R.id.myaccount_items);
	}

	/** Chooses a menu item of a row and answers its dialog with text typed into a field (id 0: none). */
	void act(int group, int child, String item, int field, String value) {
		// longPress builds the same menu the fragment shows for that row, and choose matches by
		// title prefix, so "修改备注" still finds "修改备注（当前备注：…）"; the dialog that item opens is then
		// the latest shown one.
		choose(gm, longPress(gm, gl, group, child), item);
		Dialog d = dialog();
		// A field of 0 marks a plain confirmation dialog with nothing to type.
		if (field != 0)
			type(d, field, value);
		// ok settles after the click, so the server's answer and the list refresh have landed
		// before the caller asserts.
		ok(d);
	}

	@Test
	public void listsGroupsAndMembersRefreshesAndShowsMemberDetails() throws Exception {
		users("la", "lb");
		int gid = createGroup("la", "丁家");
		addMember("la", gid, "lb");
		open(startAs("la"));
		assertEquals(1, gl.getExpandableListAdapter().getGroupCount());
		// The group row shows the nickname with the group id in full-width parentheses; member
		// rows show the alias followed by "(ID: user)".
		assertEquals("丁家（" + gid + "）", rowText(0, -1));
		assertEquals("la的昵称(ID: la)", rowText(0, 0));
		assertEquals("lb的昵称(ID: lb)", rowText(0, 1));
		// The info bar is hidden once the user has a group; createAndJoinButtons checks it is
		// visible for a user with none.
		assertEquals(View.GONE, gm.getView().findViewById(R.id.infobar).getVisibility());

		// The name card is changed on the server only, so the app shows it after the refresh
		// button and a settle; once set, it replaces the alias in the member row.
		post("/cell/setnamecard/", "username", "lb", "groupID", "" + gid, "namecard", "小乙");
		gm.getView().findViewById(R.id.buttonRefresh).performClick();
		settle();
		assertEquals("小乙(ID: lb)", rowText(0, 1));

		// Tapping a member row opens a detail dialog with the username, the alias and the name
		// card.
		tap(gl, 0, 1);
		Dialog d = dialog();
		assertEquals("lb", text(d, R.id.memberusername));
		assertEquals("lb的昵称", text(d, R.id.memberalias));
		assertEquals("小乙", text(d, R.id.membernamecard));
	}

	@Test
	public void createAndJoinButtons() throws Exception {
		users("ca", "cb");
		int other = createGroup("cb", "戊家");
		open(startAs("ca"));
		assertEquals(View.VISIBLE, gm.getView().findViewById(R.id.infobar).getVisibility());
		gm.getView().findViewById(R.id.creategroup).performClick();
		// The create dialog is a platform AlertDialog, so its positive button is pressed directly
		// instead of through ok().
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		type(a, R.id.familynkname, "新家");
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(rowText(0, -1).startsWith("新家（"));
		assertEquals("ca的昵称(ID: ca)", rowText(0, 0));

		gm.getView().findViewById(R.id.joingroup).performClick();
		Dialog d = dialog();
		// The join dialog's comment field starts as "我是", and the typed text reaches the owner cb
		// as requestComment.
		assertEquals("我是", text(d, R.id.comment));
		type(d, R.id.groupid, "" + other);
		type(d, R.id.comment, "我是甲");
		ok(d);
		assertEquals("我是甲", lastReceived("cb").getString("requestComment"));
	}

	@Test
	public void ownerGroupMenuChangesReachServerAndList() throws Exception {
		users("oa", "ob", "oc");
		int gid = createGroup("oa", "己家");
		addMember("oa", gid, "ob");
		open(startAs("oa"));
		// The owner's group menu has seven items; 修改群名称 and 解散本群 are missing from a plain member's
		// menu in the next test.
		assertEquals("邀请亲友|修改群名称|修改我的群名片|修改我的备注|退出本群|本群资料|解散本群|", titles(longPress(gm, gl, 0, -1)));
		act(0, -1, "邀请亲友", R.id.invitee, "oc");
		assertEquals("邀请 oc 成功。 ", ShadowToast.getTextOfLatestToast());
		act(0, -1, "修改群名称", R.id.newNickname, "新名");
		assertEquals("新名（" + gid + "）", rowText(0, -1));
		act(0, -1, "修改我的群名片", R.id.newGroupNamecard, "老大");
		assertEquals("老大(ID: oa)", rowText(0, 0));
		// 修改我的备注 reuses the R.id.newGroupNamecard input field.
		act(0, -1, "修改我的备注", R.id.newGroupNamecard, "我的家");
		assertEquals("我的家（" + gid + "）", rowText(0, -1)); // my comment names the group for me
		// All three edits are also checked in the owner's group as the server returns it.
		JSONObject g = group("oa", gid);
		assertEquals("新名", g.getString("nickname"));
		assertEquals("老大", g.getString("myNameCard"));
		assertEquals("我的家", g.getString("myComment"));

		choose(gm, longPress(gm, gl, 0, -1), "本群资料");
		Dialog d = dialog();
		assertEquals("" + gid, text(d, R.id.groupID));
		assertEquals("新名", text(d, R.id.groupName));
		assertEquals("我的家", text(d, R.id.myComments));

		// Dismissing takes a comment; afterwards the owner's list is empty and the former member
		// ob no longer has the group either.
		act(0, -1, "解散本群", R.id.comment, "散了");
		assertEquals("解散 " + gid + " OK.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, gl.getExpandableListAdapter().getGroupCount());
		assertNull(group("ob", gid));
	}

	@Test
	public void memberMayQuitButNotRenameOrDismiss() throws Exception {
		users("pa", "pb");
		int g1 = createGroup("pa", "庚家"), g2 = createGroup("pa", "辛家");
		addMember("pa", g1, "pb");
		addMember("pa", g2, "pb");
		open(startAs("pb"));
		assertEquals("邀请亲友|修改我的群名片|修改我的备注|退出本群|本群资料|", titles(longPress(gm, gl, 0, -1)));
		Bundle b = new Bundle(); // a dismissal sent as the menu would: the server refuses
		b.putInt("groupID", g1);
		b.putString("comment", "");
		// The request is handed to the app's thread as if it came from the menu, and settle waits
		// for the server's refusal to produce its toast.
		send(23, "groupmenagment", b);
		settle();
		assertEquals("解散 " + g1 + " 失败，无权限", ShadowToast.getTextOfLatestToast());
		// The refused dismissal leaves the group on the server.
		assertNotNull(group("pa", g1));

		// Group 1 is 辛家 (g2); quitting it needs no typed input and leaves only g1 in the list.
		act(1, -1, "退出本群", 0, null);
		assertEquals(1, gl.getExpandableListAdapter().getGroupCount());
		assertNull(group("pb", g2));
		assertNotNull(group("pb", g1));

		// The owner removes pb on the server behind the app's back, so the app still lists g1.
		post("/cell/removemember/", "username", "pa", "groupID", "" + g1, "destusername", "pb", "comment", "");
		act(0, -1, "退出本群", 0, null); // the server refuses: pb is no longer in the group
		assertEquals("退出 " + g1 + " 失败  NOGROUP", ShadowToast.getTextOfLatestToast());
		// A failed quit keeps the group in the list.
		assertEquals(1, gl.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void memberMenuActsOnTheLongPressedMember() throws Exception {
		users("ma", "mb", "mc");
		int g1 = createGroup("ma", "壬家"), g2 = createGroup("mc", "癸家");
		addMember("ma", g1, "mb");
		addMember("mc", g2, "ma");
		open(startAs("ma"));
		ContextMenuBuilder m = longPress(gm, gl, 1, 0); // mc, owner of a group where ma is a plain member
		assertEquals("选择对mc的操作: ", m.getHeaderTitle().toString());
		// For the owner of a group where ma is only a member, just two items appear; in ma's own
		// group the next menu adds removal and admin rights.
		assertEquals("修改备注（当前备注：）|详细信息|", titles(m));

		m = longPress(gm, gl, 0, 1);
		assertEquals("选择对mb的操作: ", m.getHeaderTitle().toString());
		assertEquals("修改备注（当前备注：）|详细信息|移出本群|授予管理员权限|", titles(m));
		// Granting admin sets the member's auth to 1 on the server, and the menu then offers
		// 取消管理员权限, which sets it back to 0.
		act(0, 1, "授予管理员权限", 0, null);
		assertEquals(1, member("ma", g1, "mb").getIntValue("auth"));
		assertTrue(titles(longPress(gm, gl, 0, 1)).contains("取消管理员权限"));
		act(0, 1, "取消管理员权限", 0, null);
		assertEquals(0, member("ma", g1, "mb").getIntValue("auth"));

		act(0, 1, "修改备注", R.id.mycomment, "弟弟");
		assertEquals("弟弟", member("ma", g1, "mb").getString("myComment"));
		// My comment for a member replaces the alias in that member's row and appears in the
		// details dialog.
		assertEquals("弟弟(ID: mb)", rowText(0, 1));
		choose(gm, longPress(gm, gl, 0, 1), "详细信息");
		assertEquals("弟弟", text(dialog(), R.id.membermycomment));

		act(0, 1, "移出本群", 0, null);
		assertNull(member("ma", g1, "mb"));
		// After removal, group 0 keeps a single child row, ma herself.
		assertEquals(1, gl.getExpandableListAdapter().getChildrenCount(0));
	}
}
