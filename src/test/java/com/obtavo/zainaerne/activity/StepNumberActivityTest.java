/*
 * Opens the step chart screen for a user whose step counts were uploaded to the server, and checks
 * how the date filters limit the points shown. open(...) passes the user and latest step as extras
 * and gives the screen 1500 ms to load. shown(...) asserts that only the chosen filter has the
 * orange background, then returns the chart's point count.
 */
package com.obtavo.zainaerne.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.obtavo.zainaerne.AppTestBase;
import com.obtavo.zainaerne.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import lecho.lib.hellocharts.view.LineChartView;

public class StepNumberActivityTest extends AppTestBase {

	private StepNumberActivity open(String user, int step, long timestamp) {
		// The title is built from the upper-cased cur_step_username, giving ST运动步数图表. The
		// timestamp extra is in seconds, cast to int.
		Intent i = new Intent(app, StepNumberActivity.class).putExtra("groupID", 0).putExtra("curUsername", user)
				.putExtra("cur_step_username", user.toUpperCase()).putExtra("cur_step_step", step)
				.putExtra("cur_step_timestamp", (int) timestamp);
		StepNumberActivity a = Robolectric.buildActivity(StepNumberActivity.class, i).setup().get();
		pump(1500);
		return a;
	}

	/** Points on the chart, and that only the given filter is highlighted. */
	private static int shown(StepNumberActivity a, int filter) {
		for (int id : new int[] { R.id.filter_7, R.id.filter_30, R.id.filter_90, R.id.filter_183, R.id.filter_all })
			assertEquals(id == filter ? R.drawable.toast_orange : R.drawable.toast_white,
					shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId());
		return ((LineChartView) a.findViewById(R.id.line_chart)).getLineChartData().getLines().get(0).getValues().size();
	}

	@Test
	public void chartFiltersTheDaysAndSaysWhenThereAreNone() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		signUp("st", "pw123456", "ST");
		// Five counts 1, 10, 60, 120 and 300 days old, each with steps of 1000 plus its age. The
		// 7, 30, 90 and 183 day filters and the all filter take in 1, 2, 3, 4 and 5 of them.
		for (int days : new int[] { 1, 10, 60, 120, 300 })
			post("/cell/uploadstep/", "username", "st", "step", "" + (1000 + days), "timestamp", "" + (now - days * 86400L),
					"thedate", new SimpleDateFormat("yyyy-MM-dd").format(new Date((now - days * 86400L) * 1000)));
		login("st", "pw123456");
		StepNumberActivity a = open("st", 1001, now - 86400);
		assertEquals("ST运动步数图表", ((TextView) a.findViewById(R.id.steptitle)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.currentstep)).getText().toString().startsWith("最新步数：1001步，更新时间："));
		assertEquals(1, shown(a, R.id.filter_7));
		int[] filters = { R.id.filter_30, R.id.filter_90, R.id.filter_183, R.id.filter_all };
		for (int i = 0; i < filters.length; i++) {
			a.findViewById(filters[i]).performClick();
			// Each wider filter adds exactly one point: i + 2 points for filter index i.
			assertEquals(i + 2, shown(a, filters[i]));
		}
		// No empty-data dialog appears while data exists.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		signUp("st2", "pw123456", "ST2");
		login("st2", "pw123456");
		// A user with no uploads gets the dialog saying step data is missing.
		open("st2", 0, 0);
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("无步数数据，请确保该用户打开了运动健康权限！", shadowOf(none).getMessage().toString());
	}
}
