package com.obtavo.zainaerne.activity;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.obtavo.zainaerne.AppTestBase;
import com.obtavo.zainaerne.R;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartWithoutAccountShowsGaodeMapAndMenus() {
		MapShowActivity map = startApp();
		assertTrue(app.getWelcomeActivity() == null || app.getWelcomeActivity().isFinishing());
		assertEquals("gaode_map", app.getCurrentContentType());
		TextView title = (TextView) map.getActionBar().getCustomView().findViewById(R.id.title);
		assertEquals("未注册", title.getText().toString());
	}
}
