/*
 * Lets a logged-in user change their password. The button handler checks three form fields and
 * then starts ChangeOldPassTask. The task's background step encrypts both passwords with
 * AESOperator and posts them, with the username and IMEI, to the server's changepass endpoint. On
 * an "OK" retcode it stores the new encrypted password in the application object and the local
 * login table. The result returns on the UI thread through onPostExecute, which clears the
 * running-task field, calls the OnDataFinishedListener and either reopens MapShowActivity or marks
 * the new-password field. onCreateView must run first, because it sets mContext, myApp and mapAct
 * and opens the DAO that the later steps use.
 */
package com.obtavo.zainaerne.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.AESOperator;
import com.obtavo.zainaerne.activity.BamToast;
import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.activity.MapShowActivity;
import com.obtavo.zainaerne.activity.Util;
import com.obtavo.zainaerne.dao.MyLoginDataDAO;
import com.obtavo.zainaerne.model.MyLoginData;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassFragment extends Fragment {
	private static final String TAG = "ChangePassFragment";
	/**
	 * Static so the static isNetworkAvailable can reach it; it is assigned in onCreateView from
	 * the activity's base context, and the network check depends on that having happened.
	 */
	static Context mContext;

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	/**
	 * Timeouts in milliseconds applied by getHttpclient: 3000 ms to open the connection and 5000
	 * ms while waiting for response data.
	 */
	private static int timeoutConnection = 3000;
	private static int timeoutSocket = 5000;

	private String mParam1;
	private String mParam2;

	/**
	 * Non-null while a request is in flight. attemptChangePass returns early while it is set, and
	 * onPostExecute or onCancelled reset it, so this fragment runs at most one change request at a
	 * time.
	 */
	private ChangeOldPassTask mChangeOldPassTask = null;

	private EditText mOldPasswordView;
	private EditText mNewPasswordView;
	private EditText mReNewPasswordView;


	MyLoginDataDAO myLoginDataDAO;

	MapShowActivity mapAct = null;
	LocApplication myApp = null;

	/**
	 * Creates a new instance of this fragment.
	 * 
	 * @return A new instance of fragment ChangePassFragment.
	 */
	public static ChangePassFragment newInstance() {
		return new ChangePassFragment();
	}

	public ChangePassFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_change_pass, container,
				false);

		// The cast ties this fragment to MapShowActivity; mapAct is reused for the application
		// object, the IMEI lookup, string resources and restarting the map screen.
		mapAct = (MapShowActivity) getActivity();

		myApp = (LocApplication) mapAct.getApplication();

		mContext = getActivity().getBaseContext();

		myLoginDataDAO = new MyLoginDataDAO(mContext);
		// Keeps the instance that open() returns; HandleChangeOldPass later reads and rewrites the
		// stored login through this same object.
		myLoginDataDAO = myLoginDataDAO.open();


		mOldPasswordView = (EditText) view.findViewById(R.id.password_old);

		mNewPasswordView = (EditText) view.findViewById(R.id.password_new);

		mReNewPasswordView = (EditText) view.findViewById(R.id.password_new2);

		Button mChangePassButton = (Button) view
				.findViewById(R.id.changepass);

		mChangePassButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Proceeds only for a non-empty username other than "anonymous" with the logged-in
				// flag set; otherwise a long toast says the user is not logged in and no request
				// is made.
				if (myApp.getUsername() != null && !myApp.getUsername().equals("") && !myApp.getUsername().equals("anonymous") && myApp.getLogined()) {
					attemptChangePass();
				} else
					Toast.makeText(mContext, "尚未登陆", Toast.LENGTH_LONG).show();

			}
		});

		Button mGoBackButton = (Button) view
				.findViewById(R.id.goback);
		mGoBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(mapAct.getApplicationContext(),
						MapShowActivity.class);
				// The back button relaunches MapShowActivity with startup set to "false" instead
				// of popping this fragment.
				intent.putExtra("startup", "false");
				startActivity(intent);
			}
		});

		return view;
	}

	/**
	 * Attempts to change the password with the values of the form.
	 * If there are form errors (missing fields, mismatched or invalid
	 * passwords), the errors are presented and no request is made.
	 */
	private void attemptChangePass() {
		// A request is already running, so the extra tap is ignored rather than starting a second
		// AsyncTask.
		if (mChangeOldPassTask != null) {
			return;
		}

		// Reset errors.
		mOldPasswordView.setError(null);
		mNewPasswordView.setError(null);
		mReNewPasswordView.setError(null);

		// Store values at the time of the attempt.
		String oldpassword = mOldPasswordView.getText().toString();
		String newpassword = mNewPasswordView.getText().toString();
		String renewPassword = mReNewPasswordView.getText().toString();

		// Every check runs even after one fails, so all errors show at once, and focusView ends at
		// the last failing field. For example, an empty old password plus a 3-character new one
		// ends with focus on the new-password field.
		boolean cancel = false;
		View focusView = null;

		// Check for a valid password, if the user entered one.
		if (TextUtils.isEmpty(oldpassword)) {
			mOldPasswordView.setError(getString(R.string.error_field_required));
			focusView = mOldPasswordView;
			cancel = true;
		}

		if (TextUtils.isEmpty(newpassword)) {
			mNewPasswordView.setError(getString(R.string.error_field_required));
			focusView = mNewPasswordView;
			cancel = true;
		}

		if (TextUtils.isEmpty(renewPassword)) {
			mReNewPasswordView.setError(getString(R.string.error_field_required));
			focusView = mReNewPasswordView;
			cancel = true;
		}

		// The mismatch check runs even when a field is empty, because getText().toString() gives
		// "" rather than null.
		if (!newpassword.equals(renewPassword)) {
			mNewPasswordView
					.setError(getString(R.string.error_invalid_password_notequal));
			mReNewPasswordView.setError(getString(R.string.error_invalid_password_notequal));
			focusView = mNewPasswordView;
			cancel = true;
		}

		// The new password must be 5 to 20 characters inclusive: "abcd" (4 characters) and any
		// 21-character entry fail, while "abcde" passes.
		if (newpassword.length() < 5 || newpassword.length() > 20) {
			mNewPasswordView
					.setError(getString(R.string.error_invalid_password_length));
			focusView = mNewPasswordView;
			cancel = true;
		}


		if (cancel) {
			// There was an error; don't send the request and focus the
			// last form field with an error.
			focusView.requestFocus();
		} else {
			try {
				// Old and new passwords are handed to the task as typed; encryption happens later,
				// in the background step.
				mChangeOldPassTask = new ChangeOldPassTask(myApp.getUsername(), oldpassword, newpassword);
				mChangeOldPassTask
						.setOnDataFinishedListener(new OnDataFinishedListener() {

							@Override
							public void onDataSuccessfully() {
								BamToast.show(mapAct.getApplicationContext(),
										myApp.getUsername() + " 修改密码成功！",
										8);
							}

							@Override
							public void onDataFailed() {
								BamToast.show(mapAct.getApplicationContext(),
										myApp.getUsername() + " 修改密码失败！",
										4);
							}

						});
				// An AsyncTask instance can be executed only once, which is why a fresh task is
				// built for each attempt.
				mChangeOldPassTask.execute((Void) null);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the task's worker thread. It returns true only when the server replies with retcode
	 * "OK" and the local copies have been updated. No network, an encryption exception, a non-JSON
	 * body or any other retcode all give false.
	 */
	private boolean HandleChangeOldPass(String username, String oldpassword,
			String newpassword) {
		if (isNetworkAvailable()) {

			String encOldpassword = "", encNewpassword = "";
			try {
				// An empty old password would be sent as "" unencrypted; attemptChangePass already
				// rejects an empty one before this point.
				if (!oldpassword.equals(""))
					encOldpassword = AESOperator.Encrypt(oldpassword,
							"YOUR_AES_KEY_16B", "0000000000000000");
				encNewpassword = AESOperator.Encrypt(newpassword, "YOUR_AES_KEY_16B", "0000000000000000");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			// ChangeOldPass returns either the response body or a "ChangeOldPass failed..." text.
			// That text is not JSON, so the JSONObject constructor throws and the method falls
			// through to false; a body without "retcode" does the same.
			String ChangeOldPassResult = ChangeOldPass(username, encOldpassword, encNewpassword);

			Log.i(TAG, "ChangeOldPass " + ChangeOldPassResult);
			JSONObject resultObject;
			try {
				resultObject = new JSONObject(ChangeOldPassResult);
				String reportCode = resultObject.getString("retcode");

				if (reportCode.equals("OK")) {
					Log.i(TAG, username + " ChangePass.");
					myApp.setPass(encNewpassword);
					// Reads alias, mobile and e-mail before deleteAllEntry wipes the table, so
					// they can be written back with the new password; swapping these two steps
					// would lose them.
					MyLoginData myLoginData = myLoginDataDAO.getLoginInfo();

					myLoginDataDAO.deleteAllEntry();
					// The new entry gets the current time in milliseconds and the flag 1; expire
					// time and user type are then re-applied from the application object by
					// separate updates.
					myLoginDataDAO.updateEntry(username, encNewpassword, myLoginData.getAlias(), myLoginData.getMobile(), myLoginData.getEMail(), System.currentTimeMillis(), 1);
					myLoginDataDAO.updateExpireTime(myApp.getUsername(), myApp.getExpireTime());
					myLoginDataDAO.updateUserType(myApp.getUsername(), myApp.getUserType());

					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else
			Log.i(TAG, username + " login, net down.");

		return false;
	}

	/**
	 * Posts a UTF-8 form holding the username, both encrypted passwords and the device IMEI to the
	 * DC web address under /cell/changepass/. It returns the body only for status 200; any other
	 * status, or a protocol, encoding or I/O exception, yields a fixed failure string.
	 */
	private String ChangeOldPass(String username, String oldpassword,
								 String newpassword) {
		String ChangePassAddr = "http://" + myApp.getDCWebaddr() + "/cell/changepass/";
		Log.i(TAG, "ChangeOldPass: " + ChangePassAddr + ", " + username);

		HttpPost httpPost = new HttpPost(ChangePassAddr);

		List<NameValuePair> urlParams = new ArrayList<NameValuePair>();
		urlParams.add(new BasicNameValuePair("username", username));
		urlParams.add(new BasicNameValuePair("passwordold", oldpassword));
		urlParams.add(new BasicNameValuePair("passwordnew", newpassword));

		urlParams.add(new BasicNameValuePair("imei", Util.getIMEI(mapAct)));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(urlParams, HTTP.UTF_8));
			// The client is preloaded with the cookies held by the application object, so this
			// request carries them.
			DefaultHttpClient httpclient = getHttpclient();

			HttpResponse response = null;
			response = httpclient.execute(httpPost);

			if (response != null
					&& response.getStatusLine().getStatusCode() == 200) {
				HttpEntity resultEntity = null;
				resultEntity = response.getEntity();
				String msg = EntityUtils.toString(resultEntity);
				Log.i(TAG, "http ChangeOldPass " + msg);
				return msg;
			}

		} catch (ClientProtocolException cpe) {
			return "ChangeOldPass failed. ClientProtocolException";
		} catch (UnsupportedEncodingException ex) {
			return "ChangeOldPass failed. UnsupportedEncodingException";
		} catch (IOException e) {
			return "ChangeOldPass failed. IOException";
		}

		return "ChangeOldPass failed";
	}


	/**
	 * Reports online when either the mobile or the Wi-Fi state is CONNECTED, and a missing
	 * NetworkInfo counts as UNKNOWN. For example, mobile DISCONNECTED with Wi-Fi CONNECTED gives
	 * true, and both UNKNOWN gives false.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isOnline = true;

		try {
			State mobile = State.UNKNOWN;
			NetworkInfo gprs = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (gprs != null)
				mobile = gprs.getState();

			State wifi = State.UNKNOWN;
			NetworkInfo wifiinfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiinfo != null)
				wifi = wifiinfo.getState();

			if (mobile == State.CONNECTED || wifi == State.CONNECTED) {
				isOnline = true;
			} else {
				isOnline = false;
			}
		} catch (NullPointerException e) {
			isOnline = false;
			e.printStackTrace();
		}
		return isOnline;
	}

	/**
	 * Builds a new client on every call with the timeouts above and adds each cookie from
	 * myApp.getCookies(); a null list adds none.
	 */
	public DefaultHttpClient getHttpclient() {
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);

		List<Cookie> cookies = myApp.getCookies();
		if (cookies != null) {
			int i = 0;
			for (i = 0; i < cookies.size(); i++) {
				httpclient.getCookieStore().addCookie(cookies.get(i));
			}
		}

		return httpclient;
	}

	/**
	 * Carries the username and both typed passwords from the UI thread to HandleChangeOldPass in
	 * doInBackground, then reports the Boolean result back on the UI thread.
	 */
	public class ChangeOldPassTask extends AsyncTask<Void, Void, Boolean> {// 泛型的第一个参数Void
																			// 表示为doInBackground传入参数
																			// 第二个_
																			// 表示没有显示进度信息
																			// 第三个-为doInBackground执行结果标志
		private final String mUsername;
		private final String mOldPassword;
		private final String mNewPassword;

		OnDataFinishedListener onDataFinishedListener;

		ChangeOldPassTask(String username, String oldpassword, String newpassword) {
			mUsername = username;
			mOldPassword = oldpassword;
			mNewPassword = newpassword;
		}

		/**
		 * Must be called before execute, because onPostExecute calls the listener without a null
		 * check.
		 */
		public void setOnDataFinishedListener(
				OnDataFinishedListener onDataFinishedListener) {
			this.onDataFinishedListener = onDataFinishedListener;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return HandleChangeOldPass(mUsername, mOldPassword, mNewPassword);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so a new attempt is allowed whatever the outcome.
			mChangeOldPassTask = null;

			// On failure the new-password field gets the incorrect-password message and focus,
			// whether the cause was the network, the server reply or parsing.
			if (success) {
				onDataFinishedListener.onDataSuccessfully();
				Intent intent = new Intent(mapAct.getApplicationContext(),
						MapShowActivity.class);
				mapAct.startActivity(intent);
			} else {
				onDataFinishedListener.onDataFailed();
				mNewPasswordView.setError(mapAct.getString(R.string.error_incorrect_password));
				mNewPasswordView.requestFocus();
			}
		}

		@Override
		protected void onCancelled() {
			// Cancellation also frees the slot so attemptChangePass can start again.
			mChangeOldPassTask = null;
		}
	}


	/**
	 * Callback pair that ChangeOldPassTask calls from onPostExecute on the UI thread;
	 * attemptChangePass supplies one that shows a success or failure message through BamToast.
	 */
	public interface OnDataFinishedListener {
		public void onDataSuccessfully();

		public void onDataFailed();
	}

}
