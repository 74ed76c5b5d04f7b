/*
 * Validates the sign-up form on the UI thread and encrypts the password with AESOperator. It then
 * calls the server on a worker thread and hands the retcode back through runOnUiThread. On OK, the
 * same encrypted password goes to StartLoginActivity.loginAndOpenMap. EXIST marks the username
 * field. Any other result, including null, shows a network-failure toast. The button stays
 * disabled while a request is in flight.
 */
package com.obtavo.zainaerne.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obtavo.zainaerne.R;

import org.json.JSONObject;

/** Sign-up: the new account is made on the server (/cell/signup/), then logged in like the login form. */
public class CreateUserActivity extends Activity {
	private static final String TAG = "CreateUserActivity";

	private EditText usernameView;
	private EditText passwordView;
	private EditText rePasswordView;
	private EditText aliasView;
	private Button signupButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.ui_signup);
		setContentView(R.layout.ui_signup);
		usernameView = (EditText) findViewById(R.id.ui_signup_username);
		passwordView = (EditText) findViewById(R.id.ui_signup_password);
		rePasswordView = (EditText) findViewById(R.id.ui_signup_repassword);
		aliasView = (EditText) findViewById(R.id.ui_signup_alias);
		signupButton = (Button) findViewById(R.id.ui_signup_button);
		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptSignup();
			}
		});
	}

	private void attemptSignup() {
		// The username is trimmed but the password is not, so spaces in a password count toward
		// its length.
		final String username = usernameView.getText().toString().trim();
		String password = passwordView.getText().toString();
		String alias = aliasView.getText().toString().trim();
		if (TextUtils.isEmpty(username)) {
			usernameView.setError(getString(R.string.error_field_required));
			return;
		}
		if (TextUtils.isEmpty(password)) {
			passwordView.setError(getString(R.string.error_field_required));
			return;
		}
		// Lengths 5 through 20 are accepted: "abcd" fails and a 20-character password passes.
		if (password.length() < 5 || password.length() > 20) {
			passwordView.setError(getString(R.string.error_invalid_password_length));
			return;
		}
		if (!password.equals(rePasswordView.getText().toString())) {
			rePasswordView.setError(getString(R.string.error_invalid_password_notequal));
			return;
		}
		final String spass;
		try {
			// If encryption throws, the attempt ends with only a log line; the button is still
			// enabled because it has not been disabled yet.
			spass = AESOperator.Encrypt(password, "YOUR_AES_KEY_16B", "0000000000000000");
		} catch (Exception e) {
			Log.i(TAG, "encrypt failed: " + e);
			return;
		}
		// An empty alias is sent as the username.
		final String aliasname = alias.equals("") ? username : alias;
		// Disabling the button blocks a second request until onSignupResult enables it again.
		signupButton.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String retcode = signup(username, spass, aliasname);
				// The result goes back to the UI thread, because onSignupResult changes views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onSignupResult(retcode, username, spass);
					}
				});
			}
		}).start();
	}

	private void onSignupResult(String retcode, String username, String spass) {
		Log.i(TAG, "signup " + username + ": " + retcode);
		signupButton.setEnabled(true);
		if ("OK".equals(retcode)) {
			// Type 11 is neither 4 nor 8, so this toast uses the default colour.
			BamToast.show(getApplicationContext(), "用户：" + username + " 注册成功！", 11);
			StartLoginActivity.loginAndOpenMap(this, username, spass);
		} else if ("EXIST".equals(retcode)) {
			usernameView.setError("用户名已存在");
			usernameView.requestFocus();
			BamToast.show(getApplicationContext(), "用户名已存在，请换一个用户名", 4);
		} else {
			BamToast.show(getApplicationContext(), "注册失败，请连接网络后重试", 4);
		}
	}

	/** POSTs /cell/signup/; the retcode, or null when the server could not be reached. */
	private static String signup(String username, String spass, String alias) {
		try {
			// A reply that is not JSON or has no retcode throws here and is reported as null,
			// which gives the generic failure toast.
			return new JSONObject(NetDBHandlerThread.http("/cell/signup/", "username", username, "password", spass,
					"alias", alias)).getString("retcode");
		} catch (Exception e) {
			Log.i(TAG, "signup failed: " + e);
			return null;
		}
	}
}
