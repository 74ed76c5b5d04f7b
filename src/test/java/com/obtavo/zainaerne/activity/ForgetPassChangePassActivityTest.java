package com.obtavo.zainaerne.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.obtavo.zainaerne.AppTestBase;
import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.dao.MyLoginDataDAO;
import com.obtavo.zainaerne.model.MyLoginData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ForgetPassChangePassActivityTest extends AppTestBase {

	/** Started with the extras it reads, as the host starts it; the new password typed twice and sent. */
	private ForgetPassChangePassActivity reset(String user, String code, String password) {
		Intent i = new Intent(app, ForgetPassChangePassActivity.class);
		i.putExtra("verifycode", code);
		i.putExtra("username", user);
		i.putExtra("alias", "老方");
		i.putExtra("mobile", "13900002222");
		i.putExtra("email", "fang@example.com");
		ForgetPassChangePassActivity a = Robolectric.buildActivity(ForgetPassChangePassActivity.class, i).setup().get();
		((EditText) a.findViewById(R.id.password)).setText(password);
		((EditText) a.findViewById(R.id.repassword)).setText(password);
		int toasts = ShadowToast.shownToastCount();
		a.findViewById(R.id.changepass).performClick();
		pumpUntil(() -> ShadowToast.shownToastCount() > toasts, 5000);
		return a;
	}

	@Test
	public void issuedCodeResetsPasswordOnAFreshInstall() throws Exception {
		signUp("fp_a", "secret1", "老方");
		assertNull(new MyLoginDataDAO(app).open().getLoginInfo());
		ForgetPassChangePassActivity a = reset("fp_a", server.issueCode("fp_a"), "newpass1");

		assertEquals("用户：fp_a 修改密码成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(enc("newpass1"), server.user("fp_a").get("password"));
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
	public void wrongCodeAndUnknownUserAreRefused() throws Exception {
		signUp("fp_b", "secret1", "老方");
		String code = server.issueCode("fp_b");
		ForgetPassChangePassActivity a = reset("fp_b", code + "9", "newpass1");
		assertEquals("用户：fp_b 验证码错误，请重新获取验证码！", ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.error_incorrect_password), ((EditText) a.findViewById(R.id.password)).getError().toString());
		assertEquals(enc("secret1"), server.user("fp_b").get("password"));
		assertFalse(a.isFinishing());

		reset("fp_nobody", code, "newpass1");
		assertEquals("用户：fp_nobody 不存在！", ShadowToast.getTextOfLatestToast());
		assertNull(new MyLoginDataDAO(app).open().getLoginInfo());
	}
}
