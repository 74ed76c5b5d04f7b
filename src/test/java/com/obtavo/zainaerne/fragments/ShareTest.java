package com.obtavo.zainaerne.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListView;

import com.obtavo.zainaerne.ExtrasTestBase;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.MapShowActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShareTest extends ExtrasTestBase {

	/** Picks a choice of the share dialog, waits for the share's worker, and says what was logged. */
	private static void choose(int which, String tag) throws Exception {
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("分享到", shadowOf(share).getTitle().toString());
		assertEquals("微信朋友圈", shadowOf(share).getItems()[1].toString());
		shadowOf(share).clickOnItem(which);
		until(() -> logged(tag, "shareWeixin...") > 0);
	}

	@Test
	public void shareChoicesFromTheMapAndTheRightMenuReachWeChatsSdk() throws Exception {
		nextRandom(false);
		MapShowActivity map = startMap().get();
		// WeChat is not installed here: the SDK says so, and the share sends nothing
		assertFalse(WXAPIFactory.createWXAPI(app, "YOUR_WX_APP_ID", true).isWXAppInstalled());

		// the share picture comes from the server stand-in (the JVM's HTTP proxy), then the request goes to the SDK
		map.findViewById(R.id.wxShare).performClick();
		choose(0, "GDMapShowFragment");
		assertEquals(1, logged("GDMapShowFragment", "sendToWeiXin..."));
		assertEquals(0, logged("GDMapShowFragment", "data is null"));
		assertEquals(1, app.WX_action_code);

		app.WX_action_code = 0;
		ExpandableListView menu = map.findViewById(R.id.ui_rightmenu_list);
		View scan = menu.getExpandableListAdapter().getGroupView(3, false, null, menu);
		scan.findViewById(R.id.scandlapp).performClick();
		choose(1, "RightMenuAdapter");
		assertEquals(1, logged("RightMenuAdapter", "sendToWeiXin..."));
		assertEquals(0, logged("RightMenuAdapter", "data is null"));
		assertEquals(1, app.WX_action_code);
	}
}
