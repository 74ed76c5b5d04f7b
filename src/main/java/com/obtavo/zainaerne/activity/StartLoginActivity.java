/*
 * Serves as both the welcome screen and the login form, picked by the `startup` extra in onCreate.
 * As welcome it records itself in LocApplication and starts MapShowActivity, and onDestroy clears
 * that record only if it still points here. As login form it checks both fields, encrypts the
 * password with AESOperator and hands off to loginAndOpenMap, which queues the login on
 * NetDBHandlerThread and replaces the map screen. The forgotten-password path posts the username
 * to the server, asks for the texted code in a dialog and opens ForgetPassChangePassActivity.
 */
package com.obtavo.zainaerne.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.obtavo.zainaerne.R;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. Without extra `startup`="false" it is the welcome screen: it registers itself with
 * LocApplication and opens MapShowActivity, which finishes it. With it, it is the login form: the
 * account goes to NetDBHandlerThread (what=2), whose reply 11 reaches MapShowActivity.
 */
public class StartLoginActivity extends Activity {
	private static final String TAG = "StartLoginActivity";

	private EditText usernameView;
	private EditText passwordView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocApplication myApp = (LocApplication) getApplication();
		// Any value other than "false", a missing extra included, takes the welcome path; the
		// return skips the login layout, so the field views stay null in that case.
		if (!"false".equals(getIntent().getStringExtra("startup"))) {
			Log.i(TAG, "welcome: open the map");
			myApp.setWelcomeActivity(this);
			startActivity(new Intent(this, MapShowActivity.class));
			return;
		}
		setTitle(R.string.ui_login);
		setContentView(R.layout.ui_login);
		usernameView = (EditText) findViewById(R.id.ui_login_username);
		passwordView = (EditText) findViewById(R.id.ui_login_password);
		// The stored name is filled in unless it is the "anonymous" placeholder that stands for no
		// account.
		if (!"anonymous".equals(myApp.getUsername()))
			usernameView.setText(myApp.getUsername());
		findViewById(R.id.ui_login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
		findViewById(R.id.ui_login_signup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(StartLoginActivity.this, CreateUserActivity.class));
			}
		});
		findViewById(R.id.ui_login_forget).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forgetPassword();
			}
		});
	}

	@Override
	protected void onDestroy() {
		LocApplication myApp = (LocApplication) getApplication();
		// A newer welcome instance may have replaced the record, so only this instance's own entry
		// is cleared.
		if (myApp.getWelcomeActivity() == this)
			myApp.setWelcomeActivity(null);
		super.onDestroy();
	}

	private void attemptLogin() {
		// The username is trimmed but the password is used exactly as typed, so spaces in a
		// password count.
		String username = usernameView.getText().toString().trim();
		String password = passwordView.getText().toString();
		if (TextUtils.isEmpty(username)) {
			usernameView.setError(getString(R.string.error_field_required));
			return;
		}
		if (TextUtils.isEmpty(password)) {
			passwordView.setError(getString(R.string.error_field_required));
			return;
		}
		String spass;
		try {
			// If encryption throws, the login stops after logging and the user sees no message.
			spass = AESOperator.Encrypt(password, "YOUR_AES_KEY_16B", "0000000000000000");
		} catch (Exception e) {
			Log.i(TAG, "encrypt failed: " + e);
			return;
		}
		loginAndOpenMap(this, username, spass);
	}

	/** 忘记密码: the server texts a code to the account (/cell/issuevc/); the code typed in a dialog goes to ForgetPassChangePassActivity. */
	private void forgetPassword() {
		final String username = usernameView.getText().toString().trim();
		if (TextUtils.isEmpty(username)) {
			usernameView.setError(getString(R.string.error_field_required));
			return;
		}
		// The server address is read from LocApplication at call time.
		final String uriAPI = "http://" + LocApplication.getDCWebaddr() + "/cell/issuevc/";
		Log.i(TAG, "forgetPassword: " + uriAPI + ", " + username);
		OkHttpUtils
				.post()
				.url(uriAPI)
				.addParams("username", username)
				.build()
				.execute(new StringCallback() {

					@Override
					public void onError(Call call, Exception e, int id) {
						// A network error is only logged; the form shows nothing.
						Log.i(TAG, uriAPI + " 获取错误..");
					}

					@Override
					public void onResponse(String response, int id) {
						Log.i(TAG, "issuevc return:" + response);
						try {
							JSONObject account = new JSONObject(response);
							// Only "OK" and "NOTEXIST" lead anywhere; any other code, or a reply
							// without a retcode, is ignored, the latter after printing the
							// JSONException.
							String retcode = account.getString("retcode");
							if (retcode.equals("OK"))
								askVerifyCode(username, account);
							else if (retcode.equals("NOTEXIST"))
								usernameView.setError("用户：" + username + " 不存在！");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/** Asks for the code that was sent; 确定 opens ForgetPassChangePassActivity with it and the account, and closes the form. */
	private void askVerifyCode(final String username, final JSONObject account) {
		// The code field is built here and captured by the button's listener, which reads its text
		// only at click time.
		final EditText codeView = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请输入短信验证码");
		builder.setView(codeView);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(StartLoginActivity.this, ForgetPassChangePassActivity.class);
				intent.putExtra("verifycode", codeView.getText().toString().trim());
				intent.putExtra("username", username);
				// optString gives an empty string for a field the reply lacks, so the next screen
				// always gets all three extras.
				intent.putExtra("alias", account.optString("alias"));
				intent.putExtra("mobile", account.optString("mobile"));
				intent.putExtra("email", account.optString("email"));
				startActivity(intent);
				// After finish, going back from the password change does not return to this form.
				finish();
			}
		});
		// Cancel only closes the dialog; the code that was sent goes unused.
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	/** Logs the account in (what=2; MapShowActivity handles the reply 11), makes a fresh map screen in place of the old one and closes `act`. */
	static void loginAndOpenMap(Activity act, String username, String encryptedPass) {
		Log.i(TAG, "login " + username);
		// The login request NetDBHandlerThread reads is what 2 with the bundle keys "user" and
		// "password"; the password arrives already encrypted by the caller.
		Message msg = new Message();
		msg.what = 2;
		Bundle data = new Bundle();
		data.putString("user", username);
		data.putString("password", encryptedPass);
		msg.setData(data);
		NetDBHandlerThread thread = ((LocApplication) act.getApplication()).getNetdbThread();
		thread.setMapShowHandler(null); // the old map screen goes
		thread.sendMessage(msg);
		Intent map = new Intent(act, MapShowActivity.class);
		// With CLEAR_TOP, a map screen already in the task has the screens above it closed and,
		// under the default launch mode, is itself replaced by the new instance.
		map.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		act.startActivity(map);
		// `act` is closed whichever screen called this, the login form or another.
		act.finish();
	}
}
