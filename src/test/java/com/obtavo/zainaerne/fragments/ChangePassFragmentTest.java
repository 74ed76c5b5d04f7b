/*
 * Tests the password form that opens from the account screen. They cover errors caught on the
 * device, a wrong old password, a successful change, and an answer that arrives after the screen
 * is gone. Results are checked against the server's stored password and the saved login row, both
 * in enc form, and a final restart logs in with the new password.
 */
package com.obtavo.zainaerne.fragments;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.obtavo.zainaerne.AppTestBase;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.MapShowActivity;
import com.obtavo.zainaerne.dao.MyLoginDataDAO;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChangePassFragmentTest extends AppTestBase {

	/** 账号管理 → 修改密码, logged in as user. */
	private View openForm(MapShowActivity map, String user) throws Exception {
		// The account starts with "secret1", which every old-password case below depends on.
		signUp(user, "secret1", "小周");
		login(user, "secret1");
		pumpUntil(() -> app.getLogined(), 5000);
		// Reuses the account-screen helper, then taps 修改密码 and confirms that the content frame now
		// holds the password form.
		AccountManagementFragmentTest.openAccount(map).findViewById(R.id.changepass).performClick();
		pump(200);
		Fragment f = map.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(f instanceof ChangePassFragment);
		return f.getView();
	}

	private static EditText field(View v, int id) {
		return (EditText) v.findViewById(id);
	}

	/** Types the three fields, taps 修改密码 and waits for a form error or the server's answer. */
	private static void submit(View v, String old, String pw, String pw2) {
		int toasts = ShadowToast.shownToastCount();
		field(v, R.id.password_old).setText(old);
		field(v, R.id.password_new).setText(pw);
		field(v, R.id.password_new2).setText(pw2);
		v.findViewById(R.id.changepass).performClick();
		// The wait ends on a new toast or on the first field error. An error raised on the device
		// ends it at once, and a server answer can take up to 5 s.
		pumpUntil(() -> ShadowToast.shownToastCount() > toasts || error(v, R.id.password_old) != null
				|| error(v, R.id.password_new) != null || error(v, R.id.password_new2) != null, 5000);
	}

	/** Types the fields, taps 修改密码 and leaves the screen (back) at once; waits for the answer's toast. */
	private void submitAndLeave(View v, String old, String pw) {
		int toasts = ShadowToast.shownToastCount();
		field(v, R.id.password_old).setText(old);
		field(v, R.id.password_new).setText(pw);
		field(v, R.id.password_new2).setText(pw);
		v.findViewById(R.id.changepass).performClick();
		// Tearing down the map activity controller right after the tap shows that the answer's
		// toast still appears once that screen is destroyed.
		mapScreen.pause().stop().destroy();
		pumpUntil(() -> ShadowToast.shownToastCount() > toasts, 5000);
	}

	private static String error(View v, int id) {
		CharSequence e = field(v, id).getError();
		return e == null ? null : e.toString();
	}

	@Test
	public void formErrorsAndAWrongOldPasswordChangeNothing() throws Exception {
		MapShowActivity map = startApp();
		View v = openForm(map, "cp_a");
		// Empty input sets the required error on both the old-password and the confirmation
		// fields.
		submit(v, "", "", "");
		assertEquals(map.getString(R.string.error_field_required), error(v, R.id.password_old));
		assertEquals(map.getString(R.string.error_field_required), error(v, R.id.password_new2));
		submit(v, "secret1", "newpass1", "newpass2");
		assertEquals(map.getString(R.string.error_invalid_password_notequal), error(v, R.id.password_new2));
		// "abc" is rejected for its length on the new-password field, and the server password is
		// still enc("secret1").
		submit(v, "secret1", "abc", "abc");
		assertEquals(map.getString(R.string.error_invalid_password_length), error(v, R.id.password_new));
		assertEquals(enc("secret1"), server.user("cp_a").get("password"));

		submit(v, "wrong1", "newpass1", "newpass1");
		assertEquals("cp_a 修改密码失败！", ShadowToast.getTextOfLatestToast());
		// After a wrong old password, the incorrect-password error appears on the new-password
		// field, not on the old one.
		assertEquals(map.getString(R.string.error_incorrect_password), error(v, R.id.password_new));
		assertEquals(enc("secret1"), server.user("cp_a").get("password"));
		submitAndLeave(v, "wrong1", "newpass1");
		assertEquals("cp_a 修改密码失败！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rightOldPasswordChangesItAndTheNextStartLogsInWithIt() throws Exception {
		MapShowActivity map = startApp();
		View v = openForm(map, "cp_b");
		submit(v, "secret1", "newpass1", "newpass1");
		assertEquals("cp_b 修改密码成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(enc("newpass1"), server.user("cp_b").get("password"));
		assertEquals(enc("newpass1"), new MyLoginDataDAO(app).open().getLoginInfo().getPass());
		// A successful change also starts the map activity again.
		assertEquals(MapShowActivity.class.getName(), AccountManagementFragmentTest.lastStarted(map).getComponent().getClassName());
		submitAndLeave(v, "newpass1", "newpass2");
		assertEquals("cp_b 修改密码成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(enc("newpass2"), new MyLoginDataDAO(app).open().getLoginInfo().getPass());
		assertEquals(MapShowActivity.class.getName(), AccountManagementFragmentTest.lastStarted(map).getComponent().getClassName());

		app.setLogined(false); // the next start: the stored login is sent again
		startApp();
		// Logged in as cp_b after the restart means the saved enc("newpass2") was accepted by the
		// server.
		pumpUntil(() -> app.getLogined(), 5000);
		assertTrue(app.getLogined());
		assertEquals("cp_b", app.getUsername());
	}
}
