package com.obtavo.zainaerne.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.obtavo.zainaerne.R;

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
	}

	@Override
	protected void onDestroy() {
		LocApplication myApp = (LocApplication) getApplication();
		if (myApp.getWelcomeActivity() == this)
			myApp.setWelcomeActivity(null);
		super.onDestroy();
	}

	private void attemptLogin() {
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
			spass = AESOperator.Encrypt(password, "YOUR_AES_KEY_16B", "0000000000000000");
		} catch (Exception e) {
			Log.i(TAG, "encrypt failed: " + e);
			return;
		}
		loginAndOpenMap(this, username, spass);
	}

	/** Logs the account in (what=2; MapShowActivity handles the reply 11), makes a fresh map screen in place of the old one and closes `act`. */
	static void loginAndOpenMap(Activity act, String username, String encryptedPass) {
		Log.i(TAG, "login " + username);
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
		map.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		act.startActivity(map);
		act.finish();
	}
}
