/*
 * Covers resetting a forgotten password from the login form against the test server. An empty or
 * unknown username puts an error on the username field and opens no dialog. A known username opens
 * a dialog for the code the server holds. The right code leads to the reset screen, which stores
 * the new password on the server, writes the local login row and starts the map screen. A wrong
 * code leaves both passwords and the local login table as they were and keeps the reset screen
 * open. Each helper waits, within a time limit, on something it can observe: a dialog, a field
 * error, the form finishing, or a new toast.
 */
package com.obtavo.zainaerne.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.obtavo.zainaerne.AppTestBase;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.dao.MyLoginDataDAO;
import com.obtavo.zainaerne.model.MyLoginData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ForgetPassChangePassActivityTest extends AppTestBase {

	/** The login form as the map opens it. */
	private StartLoginActivity loginForm() {
		Intent i = new Intent(app, StartLoginActivity.class).putExtra("startup", "false");
		return Robolectric.buildActivity(StartLoginActivity.class, i).setup().get();
	}

	/** 忘记密码 for the user on the login form; the code dialog, once the server has answered, or null. */
	private AlertDialog forget(StartLoginActivity form, String user) {
		EditText username = (EditText) form.findViewById(R.id.ui_login_username);
		// The old error is cleared first so that the wait below reacts only to an error set by
		// this click.
		username.setText(user);
		username.setError(null);
		form.findViewById(R.id.ui_login_forget).performClick();
		// Ends on either outcome or after 5 s; on a timeout the latest dialog, if any, is still
		// returned.
		pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null || username.getError() != null, 5000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The code typed into the dialog and 确定; the reset screen that the form opens as it closes, the new password typed twice and sent. */
	private ForgetPassChangePassActivity reset(StartLoginActivity form, AlertDialog dialog, String code, String password) {
		((EditText) shadowOf(dialog).getView()).setText(code);
		// 确定 sends the code. The form must then finish and hold the reset screen's intent, which
		// the helper starts itself because Robolectric does not launch started activities.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pumpUntil(form::isFinishing, 2000);
		assertTrue(form.isFinishing());
		Intent i = shadowOf(form).getNextStartedActivity();
		assertEquals(ForgetPassChangePassActivity.class.getName(), i.getComponent().getClassName());
		ForgetPassChangePassActivity a = Robolectric.buildActivity(ForgetPassChangePassActivity.class, i).setup().get();
		((EditText) a.findViewById(R.id.password)).setText(password);
		((EditText) a.findViewById(R.id.repassword)).setText(password);
		// The toast count is taken before sending, so the wait ends only on the reply's own toast,
		// whether success or error.
		int toasts = ShadowToast.shownToastCount();
		a.findViewById(R.id.changepass).performClick();
		pumpUntil(() -> ShadowToast.shownToastCount() > toasts, 5000);
		return a;
	}

	@Test
	public void forgetPasswordOnTheLoginFormResetsItWithTheTextedCode() throws Exception {
		signUp("fp_a", "secret1", "老方");
		post("/cell/changeprofile/", "username", "fp_a", "type", "mobile", "value", "13900002222");
		post("/cell/changeprofile/", "username", "fp_a", "type", "email", "value", "fang@example.com");
		// There is no local login row yet, so the row checked at the end can only come from the
		// reset.
		assertNull(new MyLoginDataDAO(app).open().getLoginInfo());
		StartLoginActivity form = loginForm();
		EditText username = (EditText) form.findViewById(R.id.ui_login_username);

		assertNull(forget(form, ""));
		assertEquals("此项不能为空", username.getError().toString());
		assertNull(shadowOf(form).getNextStartedActivity());

		assertNull(forget(form, "fp_nobody"));
		assertEquals("用户：fp_nobody 不存在！", username.getError().toString());

		AlertDialog dialog = forget(form, "fp_a");
		assertNull(username.getError());
		assertTrue(dialog.isShowing());
		// The code is read straight from the test server.
		ForgetPassChangePassActivity a = reset(form, dialog, server.code("fp_a"), "newpass1");

		assertEquals("用户：fp_a 修改密码成功！", ShadowToast.getTextOfLatestToast());
		// The server keeps the encoded form of the new password.
		assertEquals(enc("newpass1"), server.user("fp_a").get("password"));
		// A successful reset uses up the code.
		assertNull(server.code("fp_a"));
		// The local row also carries the alias, mobile and email that were set on the server
		// before the reset.
		MyLoginData row = new MyLoginDataDAO(app).open().getLoginInfo();
		assertEquals("fp_a", row.getUsername());
		assertEquals(enc("newpass1"), row.getPass());
		assertEquals("老方", row.getAlias());
		assertEquals("13900002222", row.getMobile());
		assertEquals("fang@example.com", row.getEMail());
		assertEquals(MapShowActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void wrongCodeIsRefused() throws Exception {
		signUp("fp_b", "secret1", "老方");
		StartLoginActivity form = loginForm();
		AlertDialog dialog = forget(form, "fp_b");
		// Appending a digit makes the code wrong.
		ForgetPassChangePassActivity a = reset(form, dialog, server.code("fp_b") + "9", "newpass1");
		assertEquals("用户：fp_b 验证码错误，请重新获取验证码！", ShadowToast.getTextOfLatestToast());
		// The refusal marks the password field, keeps the old password and writes no local login
		// row.
		assertEquals(a.getString(R.string.error_incorrect_password), ((EditText) a.findViewById(R.id.password)).getError().toString());
		assertEquals(enc("secret1"), server.user("fp_b").get("password"));
		assertFalse(a.isFinishing());
		assertNull(new MyLoginDataDAO(app).open().getLoginInfo());
	}
}
