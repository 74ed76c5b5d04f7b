/*
 * Opens the message center from the right menu and checks how received invitations and sent join
 * requests are fetched, listed, answered, deleted and announced. Each test sets up messages
 * through the server's endpoints before logging in. open waits for the fetch task's background
 * part, then for its UI-thread part, then for the app's thread, before counting rows. It leaves
 * the list in ml for received and row lookups. notices counts the 收到亲友邀请 dialogs shown so far,
 * which tells whether a fetch announced a message again.
 */
package com.obtavo.zainaerne.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.MapShowActivity;
import com.obtavo.zainaerne.dao.MessageCenterDAO;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class MessageCenterFragmentTest extends GroupTestBase {

	ExpandableListView ml;

	/** Opens 消息中心 from the right menu, waits for its fetch and checks the numbers of received and sent rows. */
	void open(MapShowActivity map, int received, int sent) throws Exception {
		ExpandableListView rl = rightList(map);
		// Group 0, child 2 of the right menu; executePendingTransactions makes the content frame
		// hold the message center at once.
		rl.performItemClick(null, rl.getFlatListPosition(packed(0, 2)), 0);
		map.getSupportFragmentManager().executePendingTransactions();
		MessageCenterFragment mc = (MessageCenterFragment) content(map);
		ml = list(mc, R.id.messagecenter);
		mc.mGetMessageCenterDataTask.get(30, TimeUnit.SECONDS); // the fetch's background part is done ...
		// Until the UI-thread part runs, both lists are still empty, which shows the rows arrive
		// only there.
		assertEquals(0, ml.getExpandableListAdapter().getChildrenCount(0) + ml.getExpandableListAdapter().getChildrenCount(1));
		until(() -> mc.mGetMessageCenterDataTask == null); // ... and its rows reach the list on the UI thread
		// settle also waits for any requests the fetch queued on the app's thread, such as the
		// new-message notice.
		settle();
		assertEquals(received, ml.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(sent, ml.getExpandableListAdapter().getChildrenCount(1));
	}

	/** How many 收到亲友邀请 notices were shown. */
	static int notices() {
		int n = 0;
		// Dialogs without the app's title view are skipped so text() is not called on a missing
		// view.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.ui_dialog_title) != null && "收到亲友邀请".equals(text(d, R.id.ui_dialog_title)))
				n++;
		return n;
	}

	/** The received row whose action text starts with action. */
	View received(String action) {
		// Each match is rebuilt through row(), so the returned view carries the row's current
		// text; a missing action fails with that text.
		for (int i = 0; i < ml.getExpandableListAdapter().getChildrenCount(0); i++)
			if (text(row(ml, 0, i), R.id.actionCode).startsWith(action))
				return row(ml, 0, i);
		throw new AssertionError(action);
	}

	void invite(String owner, int groupID, String invitee) throws Exception {
		// The invitation comment is "我是" followed by the owner's name.
		post("/cell/inviteuser/", "username", owner, "invitee", invitee, "groupID", "" + groupID, "comment", "我是" + owner);
	}

	@Test
	public void newInvitationBringsDialogAndNewMessageIcon() throws Exception {
		users("na", "nb");
		int gid = createGroup("na", "一号家");
		invite("na", gid, "nb");
		MapShowActivity map = startAs("nb");
		// An invitation waiting on the server is announced by a dialog right after login, and the
		// action bar's right icon switches to the new-message drawable.
		Dialog d = dialog();
		assertEquals("收到亲友邀请", text(d, R.id.ui_dialog_title));
		assertEquals("na的昵称(na)邀请您加入群: 一号家(群号：" + gid + ")，请在右菜单中查看！",
				text(d, R.id.ui_dialog_message));
		ImageView icon = (ImageView) map.getActionBar().getCustomView().findViewById(R.id.righticon);
		assertEquals(R.drawable.zainaerne_newmsg, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void listsReceivedAndSentMessagesWithTheirActions() throws Exception {
		users("ra", "rb", "rc");
		int g1 = createGroup("ra", "一号家"), g2 = createGroup("rc", "二号家");
		// rb ends up with one invitation from ra and one sent join request to rc's group before
		// logging in.
		invite("ra", g1, "rb");
		post("/cell/joingroup/", "username", "rb", "groupID", "" + g2, "comment", "我是乙");
		MapShowActivity map = startAs("rb");
		Dialog atLogin = dialog();
		invite("rc", g2, "rb"); // new while the screen is closed: its fetch finds it
		open(map, 2, 1);
		View r = row(ml, 0, 0);
		assertEquals("ra的昵称(ra)", text(r, R.id.peerUser));
		assertEquals("邀请加入群 一号家(" + g1 + ")", text(r, R.id.actionCode));
		assertEquals("同意", text(r, R.id.agree));
		View s = row(ml, 1, 0);
		assertEquals("我发送消息给 rc的昵称(rc)", text(s, R.id.peerUser));
		assertEquals("请求加入群 二号家(" + g2 + ")", text(s, R.id.actionCode));
		// Sent rows keep their agree button but hide it.
		assertEquals(View.INVISIBLE, s.findViewById(R.id.agree).getVisibility());
		assertEquals("收到亲友邀请", text(atLogin, R.id.ui_dialog_title));
		assertEquals(2, notices()); // the message center tells of the new one alone
		assertTrue(text(dialog(), R.id.ui_dialog_message).startsWith("rc的昵称(rc)邀请您加入群: 二号家"));
	}

	@Test
	public void agreeingPutsInviteeOrApplicantIntoTheGroup() throws Exception {
		users("aa", "ab", "ac");
		int g1 = createGroup("aa", "三号家"), g2 = createGroup("ab", "四号家");
		invite("aa", g1, "ab");
		post("/cell/joingroup/", "username", "ac", "groupID", "" + g2, "comment", "我是丙");
		// Before anyone answers, the inviter's sent invitation has an empty responseCode.
		assertEquals("", messages("aa").getJSONArray("sent").getJSONObject(0).getJSONObject("fields").getString("responseCode"));
		MapShowActivity map = startAs("ab");
		open(map, 2, 0);
		received("邀请加入群").findViewById(R.id.agree).performClick();
		// Agreeing sends the answer and waits for its "发送返回 OK" toast; the row's button then reads
		// 已同意.
		until(() -> ShadowToast.showedToast("发送返回 OK"));
		assertEquals("已同意", text(received("邀请加入群"), R.id.agree));
		until(() -> app.childList_groups_rm.size() == 2); // the right menu shows the new group
		assertNotNull(group("ab", g1));
		// Row 1 of the right menu is the newly joined group.
		assertTrue(text(row(rightList(map), 1, -1), R.id.groupname).startsWith("三号家"));

		received("请求加入群").findViewById(R.id.agree).performClick(); // ab owns g2: ac asked to join
		until(() -> "已同意".equals(text(received("请求加入群"), R.id.agree)));
		assertNotNull(member("ab", g2, "ac"));

		open(map, 2, 0); // again: the rows as agreed, no longer new, and no second notice
		assertEquals("已同意", text(received("邀请加入群"), R.id.agree));
		// A row already seen is no longer marked new, and notices stays at one because no new
		// invitation was announced.
		assertEquals(View.GONE, received("邀请加入群").findViewById(R.id.newQ).getVisibility());
		assertEquals(1, notices());
		// the inviter's phone is handed the answer (once)
		assertEquals("OK", messages("aa").getJSONArray("sent").getJSONObject(0).getJSONObject("fields").getString("responseCode"));
		// The following fetch finds the inviter's sent list empty, so the answered message was
		// handed over on the first fetch only.
		assertEquals(0, messages("aa").getJSONArray("sent").size());
	}

	@Test
	public void deleteIconEmptiesReceivedOrSentList() throws Exception {
		users("da", "db");
		int g1 = createGroup("da", "五号家"), g2 = createGroup("da", "六号家");
		// db ends up with one received invitation and one sent join request.
		invite("da", g1, "db");
		post("/cell/joingroup/", "username", "db", "groupID", "" + g2, "comment", "");
		MapShowActivity map = startAs("db");
		open(map, 1, 1);
		// The delete icon sits on the group header row and clears only that list after
		// confirmation; the sent row stays both on screen and in the local store.
		row(ml, 0, -1).findViewById(R.id.delete).performClick();
		Dialog d = dialog();
		assertEquals("确认删除所有收到的消息", text(d, R.id.ui_dialog_message));
		ok(d);
		assertEquals(0, ml.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(1, ml.getExpandableListAdapter().getChildrenCount(1));
		MessageCenterDAO dao = new MessageCenterDAO(app).open();
		assertEquals(1, dao.getAllMsg().getCount());
		row(ml, 1, -1).findViewById(R.id.delete).performClick();
		ok(dialog());
		assertEquals(0, ml.getExpandableListAdapter().getChildrenCount(1));
		assertEquals(0, dao.getAllMsg().getCount());
		// Reopening fetches again and finds nothing, so deleted messages are also gone from the
		// local store.
		open(map, 0, 0); // reopened: the deleted ones do not come back
	}

	@Test
	public void withoutNetworkTheScreensSayNoConnection() throws Exception {
		users("oa", "ob");
		invite("oa", createGroup("oa", "七号家"), "ob");
		MapShowActivity map = startAs("ob");
		// the active network drops while the mobile radio still reports connected
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo mobile = app.getSystemService(ConnectivityManager.class).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		// Earlier toasts are cleared so the wait below cannot be met by an old message.
		ShadowToast.reset();
		open(map, 1, 0);
		until(() -> "无网络连接！".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		row(ml, 0, 0).findViewById(R.id.agree).performClick(); // the answer still goes; the menu is not refreshed
		until(() -> ShadowToast.showedToast("无网络连接！"));
		// Both toasts appear: the no-connection warning and the answer's success.
		assertTrue(ShadowToast.showedToast("发送返回 OK"));
	}
}
