/*
 * Exercises the right menu's rows: creating a group with the default name, sending a join request,
 * inviting users and showing members on the map. Users, groups and other members' positions are
 * set up on the server before the app starts. Results are checked in the menu, in toasts, in the
 * server's records and on the map's markers and camera.
 */
package com.obtavo.zainaerne.fragments;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.MapShowActivity;
import com.obtavo.zainaerne.dao.LocationDataDAO;
import com.obtavo.zainaerne.model.MyLocationData;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.DoubleSummaryStatistics;
import java.util.List;

public class RightMenuTest extends GroupTestBase {

	@Test
	public void createGroupWithDefaultNameShowsItWithItsMember() throws Exception {
		users("ra");
		MapShowActivity map = startAs("ra");
		ExpandableListView rl = rightList(map);
		// A user with no group sees five group rows in the right menu.
		assertEquals(5, rl.getExpandableListAdapter().getGroupCount());
		// The menu is closed first, so the later check proves the action reopened the secondary
		// menu.
		map.getSlidingMenu().showContent();
		row(rl, 1, -1).findViewById(R.id.groupname).performClick(); // 创建群组, name left empty
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(text(row(rl, 1, -1), R.id.groupname).startsWith("温馨小家"));
		// The member row text begins with the alias, so the text is split on whitespace and the
		// first word is compared.
		assertEquals("ra的昵称", text(row(rl, 1, 0), R.id.myaccount_items).split("\\s")[0]);
		assertEquals("温馨小家", group("ra", app.childList_groups_rm.get(0).getGroupID()).getString("nickname"));
		assertTrue(map.getSlidingMenu().isSecondaryMenuShowing()); // BaseActivity on 52
	}

	@Test
	public void joinRequestSendsTypedCommentToTheAdminsAndRejectsBadNumbers() throws Exception {
		users("ja", "jb");
		int gid = createGroup("ja", "甲家");
		MapShowActivity map = startAs("jb");
		map.getSlidingMenu().showContent();
		row(rightList(map), 2, -1).findViewById(R.id.joingroup).performClick();
		Dialog d = dialog();
		assertEquals("我是", text(d, R.id.comment));
		// A group number with letters is refused: the field's hint shows the error, the dialog
		// stays open and the owner receives nothing.
		type(d, R.id.groupid, "12a");
		ok(d);
		assertEquals("群号不合法，请重新输入！", ((TextView) d.findViewById(R.id.groupid)).getHint().toString());
		assertTrue(d.isShowing());
		assertEquals(0, messages("ja").getJSONArray("received").size());
		type(d, R.id.groupid, "" + gid);
		type(d, R.id.comment, "我是乙");
		ok(d);
		assertFalse(d.isShowing());
		JSONObject m = lastReceived("ja");
		assertEquals("joingroup", m.getString("actionCode"));
		assertEquals("我是乙", m.getString("requestComment"));
		assertTrue(map.getSlidingMenu().isSecondaryMenuShowing()); // BaseActivity on 54
	}

	String invite(ExpandableListView rl, String invitee) {
		// The invite button sits on the last child row of group 1, which is read after the member
		// rows; the helper returns the latest toast as the invitation's outcome.
		row(rl, 1, rl.getExpandableListAdapter().getChildrenCount(1) - 1).findViewById(R.id.addmember).performClick();
		Dialog d = dialog();
		assertEquals("我是", text(d, R.id.comment));
		type(d, R.id.invitee, invitee);
		ok(d);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void inviteRowSendsInvitationAndShowsTheAnswer() throws Exception {
		users("ia", "ib");
		int gid = createGroup("ia", "乙家");
		ExpandableListView rl = rightList(startAs("ia"));
		assertEquals("邀请 ib 成功。 ", invite(rl, "ib"));
		JSONObject m = lastReceived("ib");
		assertEquals("inviteuser", m.getString("actionCode"));
		assertEquals(gid, m.getIntValue("groupID"));
		// Unknown users and existing members each get their own toast text.
		assertEquals("无此用户nobody, 请该用户注册本APP。", invite(rl, "nobody"));
		assertEquals("ia 已经在群里面了！", invite(rl, "ia"));
	}

	void upload(String user, double lat, double lng) throws Exception {
		long t = System.currentTimeMillis() - 60000;
		// Coordinates are sent as integers scaled by 1E6, so 31.23 becomes 31230000.
		post("/cell/uploadloc/", "username", user, "locdatas", "[{\"latitude\":" + (int) (lat * 1E6) + ",\"longitude\":"
				+ (int) (lng * 1E6) + ",\"source\":\"gps\",\"startTime\":" + t + ",\"endTime\":" + t
				+ ",\"timezone\":\"Asia/Shanghai\",\"detector\":\"google\"}]");
	}

	static AMap amap(MapShowActivity map) {
		return ((MapView) content(map).getView().findViewById(R.id.gdmap)).getMap();
	}

	@Test
	public void groupRowShowsEveryMemberAndMemberRowShowsThatMember() throws Exception {
		users("ma", "mb", "mc");
		int gid = createGroup("ma", "丙家");
		addMember("ma", gid, "mb");
		addMember("ma", gid, "mc");
		long t = System.currentTimeMillis() - 60000; // ma's own phone recorded its position
		// ma's own position is stored in the phone's local store, not uploaded; the other two
		// members' positions come from the server.
		new LocationDataDAO(app).open().add(new MyLocationData("ma", 39900000, 116400000, "gps", t, t, 0, "Asia/Shanghai", "google"));
		upload("mb", 31.23, 121.47);
		upload("mc", 22.54, 114.06);
		MapShowActivity map = startAs("ma");
		ExpandableListView rl = rightList(map);
		tap(rl, 1, -1);
		List<Marker> ms = amap(map).getMapScreenMarkers();
		assertEquals(3, ms.size());
		DoubleSummaryStatistics lat = ms.stream().mapToDouble(m -> m.getPosition().latitude).summaryStatistics();
		DoubleSummaryStatistics lng = ms.stream().mapToDouble(m -> m.getPosition().longitude).summaryStatistics();
		// Only the sum is compared, within 0.05, so the order of the markers does not matter.
		assertEquals(39.90 + 31.23 + 22.54, lat.getSum(), 0.05);
		CameraPosition cam = amap(map).getCameraPosition();
		// The camera is centred on the middle of the markers' bounding box: latitude (22.54 +
		// 39.90) / 2 = 31.22 and longitude (114.06 + 121.47) / 2 = 117.765.
		assertEquals((lat.getMin() + lat.getMax()) / 2, cam.target.latitude, 1e-6);
		assertEquals((lng.getMin() + lng.getMax()) / 2, cam.target.longitude, 1e-6);
		// A zoom below 8 leaves room to show points about 17 degrees of latitude apart.
		assertTrue(cam.zoom < 8);

		// Tapping a member row leaves only that member's marker and makes mb the current followed
		// user.
		tap(rl, 1, 1); // mb
		ms = amap(map).getMapScreenMarkers();
		assertEquals(1, ms.size());
		assertEquals(31.23, ms.get(0).getPosition().latitude, 0.03);
		assertEquals("mb", app.getCurFUsername());
	}
}
