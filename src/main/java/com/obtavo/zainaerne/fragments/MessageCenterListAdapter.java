/*
 * Drives an expandable message-center list whose headers come from mcGroupsList and whose rows
 * come from mcMessagesCollection, keyed by group position. Group 0 rows show the sender and may
 * offer an agree button, and other groups show the recipient. Tapping agree starts
 * SendMessageResponseTask, which posts the response off the UI thread through sendMessageResp and
 * getHttpclient, then updates the row and list on the UI thread, signals the netdb thread and
 * stores the response through MessageCenterDAO. A header's delete icon clears that group's rows in
 * memory and hands the group position to the netdb thread.
 */
package com.obtavo.zainaerne.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.CustomDialog;
import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.activity.NetDBHandlerThread;
import com.obtavo.zainaerne.dao.LocationDataDAO;
import com.obtavo.zainaerne.dao.MessageCenterDAO;
import com.obtavo.zainaerne.model.MCGroupInfo;
import com.obtavo.zainaerne.model.MCMessageInfo;
import com.obtavo.zainaerne.model.MyAccountMenu;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageCenterListAdapter extends BaseExpandableListAdapter {
	protected static final String TAG = "MessageCenterListAdapt";
	private Activity context;

	private List<MCGroupInfo> mcGroupsList;
	/**
	 * Shared with the caller and read by position: getChild, getChildView and the click handlers
	 * fetch the list for a group by its Integer position, and the header delete clears that list
	 * in place.
	 */
	private Map<Integer, List<MCMessageInfo>> mcMessagesCollection;
	private NetDBHandlerThread netdbThread = null;

	/**
	 * Holds the latest started task and is cleared in onPostExecute or onCancelled; a new tap
	 * replaces the reference.
	 */
	private SendMessageResponseTask mSendMessageResponseTask = null;
	LocApplication myApp = null;
	
	private List<MyAccountMenu> myAccount;
	MessageCenterDAO messageCenterDAO;
	LocationDataDAO locDataDAO;

	public MessageCenterListAdapter(Activity context,
			List<MCGroupInfo> mcGroupsList,
			Map<Integer, List<MCMessageInfo>> mcMessagesCollection, NetDBHandlerThread netdbThread, LocApplication myApp) {
		this.context = context;
		this.mcGroupsList = mcGroupsList;
		this.mcMessagesCollection = mcMessagesCollection;
		this.netdbThread = netdbThread;
		this.myApp = myApp;
   		// open() returns the DAO used from here on, so both DAOs are opened once and kept for the
   		// adapter's lifetime.
   		messageCenterDAO = new MessageCenterDAO(context);
   		messageCenterDAO = messageCenterDAO.open();
   		
   		locDataDAO = new LocationDataDAO(context);
   		locDataDAO = locDataDAO.open();
	}

	public Object getChild(int groupPosition, int childPosition) {
		return mcMessagesCollection.get(groupPosition).get(childPosition);
	}

	/**
	 * Milliseconds, applied by getHttpclient: 3000 ms to connect, 5000 ms waiting for data.
	 */
	private static int  timeoutConnection = 3000;
	private static int  timeoutSocket = 5000;

	public class SendMessageResponseTask extends AsyncTask<Void, Void, Boolean> {
		private final int mWebID;
		private final String mResponseCode;
		private final int mGroupPosition;
		private final int mChildPosition;

		SendMessageResponseTask(int webId, String responseCode, int groupPosition, int childPosition) {
			mWebID = webId;
			mResponseCode = responseCode;
			mGroupPosition = groupPosition;
			mChildPosition = childPosition;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			return HandleSendMessageResponseData(myApp.getUsername(), mWebID, 
					mResponseCode, mGroupPosition, mChildPosition);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Runs on the UI thread; false means the reply could not be parsed as JSON with a
			// "retcode" field, including each failure text from sendMessageResp.
			mSendMessageResponseTask = null;
			if (!success.booleanValue())
				Toast.makeText(context, "发送失败！", Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onCancelled() {
			mSendMessageResponseTask = null;

		}
	}

	private void setMcOnClick(Button button, final int groupPosition, final int childPosition) {
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The row is looked up when tapped, not when bound, so the webID comes from the
				// collection's current contents.
				MCMessageInfo mi = mcMessagesCollection.get(Integer.valueOf(groupPosition)).get(childPosition);
				// This adapter only ever sends "OK" as the response.
				String responseCode = "OK";

				mSendMessageResponseTask = new SendMessageResponseTask(mi.getWebID(), responseCode, groupPosition, childPosition);
				mSendMessageResponseTask.execute((Void) null);

			}
		});
	}

	/**
	 * Returns true whenever the reply parses, whatever retcode says. For example, a reply
	 * {"retcode":"OK"} marks the row "OK", refreshes the list so getChildView disables the button,
	 * and writes the response to the database. A reply {"retcode":"ERR"} still shows the toast and
	 * refreshes, but leaves the row and the database unchanged.
	 */
	public boolean HandleSendMessageResponseData(String username, int webId, String responseCode, int groupPosition, int childPosition) {
		Log.i(TAG, "HandleSendMessageResponseData");
		// One timestamp is used for both the server request and the local update, so they record
		// the same time.
		Long responseTime = System.currentTimeMillis();
		
		String response = sendMessageResp(myApp.getUsername(), webId, responseCode, responseTime);
		JSONObject myJsonObj;
		String returnCode;
		try {
			myJsonObj = new JSONObject(response);
			returnCode = myJsonObj.getString("retcode");
		}
		catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		// This method runs on the background thread, so toasts and list changes are posted to the
		// UI thread.
		context.runOnUiThread(() -> Toast.makeText(context, "发送返回 "+returnCode, Toast.LENGTH_LONG).show());
		List<MCMessageInfo> messages = mcMessagesCollection.get(groupPosition);
		context.runOnUiThread(() -> { // the row changes on the UI thread, and only as the server accepted it
			if (returnCode.equals("OK"))
				(messages.get(childPosition)).setResponseCode(responseCode);
			refreshView();
		});
		
		// Checked after the request: when online, message 100 with obj "rightmenu" goes to the
		// netdb thread; otherwise a toast is shown.
		if (NetDBHandlerThread.isNetworkAvailable() == true) {
			Message reply = new Message();
			reply.obj = "rightmenu";
			reply.what = 100;
			netdbThread.sendMessage(reply);
		}
		else {
			context.runOnUiThread(() -> Toast.makeText(context, "无网络连接！", Toast.LENGTH_LONG).show());
		}

		// The local store changes only when the server answered "OK", matching the in-memory row
		// update above.
		if ((returnCode != null) && returnCode.equals("OK")) {
			messageCenterDAO.updateMessage(webId, responseCode, responseTime);
		}
		
		return true;
	}

	/**
	 * Posts username, webID, responseCode and responseTime (epoch milliseconds) as a UTF-8 form to
	 * /ajax/sendmsgresp/ on the app's DC web address. Only an HTTP 200 returns the body; every
	 * other outcome returns a fixed text starting "sendMessageResp failed", which the caller's
	 * JSON parse rejects.
	 */
	private String sendMessageResp(String myUserName, int webID, String response, Long timeNow) {
		DefaultHttpClient httpclient = null;
		HttpResponse httpresponse = null;
		String url;
		String addr = myApp.getDCWebaddr();
		url = "http://" + addr + "/ajax/sendmsgresp/";
		Log.i(TAG, "sendMessageResp "+url + ", "+myUserName + ", " + webID + ", " + response + ", "+timeNow);

		HttpPost httppost = new HttpPost(url);
		List <NameValuePair> nvps = new ArrayList <NameValuePair>();
		nvps.add(new BasicNameValuePair("username", myUserName));
		nvps.add(new BasicNameValuePair("webID", Integer.toString(webID)));
		nvps.add(new BasicNameValuePair("responseCode", response));
		nvps.add(new BasicNameValuePair("responseTime", Long.toString(timeNow)));
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			// The client carries the app's stored cookies and the timeouts set in getHttpclient.
			httpclient = getHttpclient();
			httpresponse = httpclient.execute(httppost);
			if (httpresponse != null) {
				int status = httpresponse.getStatusLine().getStatusCode();
				if (status == HttpStatus.SC_OK) {
					String strResult = EntityUtils.toString(httpresponse.getEntity());
					Log.i(TAG, "sendMessageResp: "+strResult);
					return strResult;
				}
			}
		}
		catch (ClientProtocolException e) {
			return "sendMessageResp failed. ClientProtocolException";
		} catch (UnsupportedEncodingException e) {
			return "sendMessageResp failed. UnsupportedEncodingException";
		} catch (IOException e) {
			return "sendMessageResp failed. IOException";
		} finally {
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown(); // one client a tap: its connection goes with it
		}

		return "sendMessageResp failed";
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Reuses convertView when given, so every widget state below is set on each bind rather than
	 * assumed from inflation.
	 */
	public View getChildView(final int groupPosition, final int childPosition,
		boolean isLastChild, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = context.getLayoutInflater();

		View myView;
		if (convertView == null) {
			myView = inflater.inflate(R.layout.messagelistchild, null);
		} else {
			myView = convertView;
		}
		
		MCMessageInfo mi = mcMessagesCollection.get(groupPosition).get(childPosition);

		TextView newQ = (TextView) myView.findViewById(R.id.newQ);
		newQ.setBackgroundResource(R.drawable.bg_newsnum);
		TextView peerUser = (TextView) myView.findViewById(R.id.peerUser);

		TextView actionCode = (TextView) myView.findViewById(R.id.actionCode);

		TextView happenTime = (TextView) myView.findViewById(R.id.happenTime);
		Button agreeButton = (Button) myView.findViewById(R.id.agree);
		// Rebinding replaces the listener, so a recycled view never keeps a previous row's
		// position.
		setMcOnClick(agreeButton, groupPosition, childPosition);

		String destUserShow;
		// Stays null for action codes not matched below, and String.valueOf then shows the text
		// "null".
		String actionCodeShow = null;
		String agreeShow = null;
		String happenTimeShow;

		if (mi.getNewMsg() == 1) {
			newQ.setVisibility(View.VISIBLE);
		}
		else {
			newQ.setVisibility(View.GONE);
		}
		// Group 0 rows show the initiating user; other groups show a prefix plus the destination
		// user.
		if (groupPosition == 0) {
			destUserShow = mi.getInitUserUI();
		}
		else {
			destUserShow = "我发送消息给 " + mi.getDestUserUI();
		}
		
		if (mi.getActionCode().equals("inviteuser")) {
			actionCodeShow = "邀请加入群 " + mi.getGroupUI();
		}
		else if (mi.getActionCode().equals("dismissgroup")) {
			actionCodeShow = "解散了群 " + mi.getGroupUI();
		}
		else if (mi.getActionCode().equals("quitgroup")) {
			actionCodeShow = "退出了群 " + mi.getGroupUI();
		}
		else if (mi.getActionCode().equals("grantadmin")) {
			actionCodeShow = "授予管理员权限于群 " + mi.getGroupUI();
		}
		else if (mi.getActionCode().equals("ungrantadmin")) {
			actionCodeShow = "取消管理员权限于群 " + mi.getGroupUI();
		}
		else if (mi.getActionCode().equals("askout")) {
			actionCodeShow = "将TA移出群 " + mi.getGroupUI();
		}
		else if (mi.getActionCode().equals("joingroup")) {
			actionCodeShow = "请求加入群 " + mi.getGroupUI();
		}

		Long happenLong;
		happenLong = mi.getCreateTime();
		
		Timestamp stamp = new Timestamp(happenLong); 
		Date date = new Date(System.currentTimeMillis());
		Calendar nowCalendar = Calendar.getInstance();
		nowCalendar.setTime(date);
		Date dateHappen = new Date(happenLong);
		Calendar happenCalendar = Calendar.getInstance();
		happenCalendar.setTime(dateHappen);
		// Years are compared in the default calendar: a message from this year shows as e.g. 03/05
		// 14:07:09, one from an earlier year as 23/03/05 14:07:09.
		if (nowCalendar.get(java.util.Calendar.YEAR) == happenCalendar.get(java.util.Calendar.YEAR)) {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss");
			happenTimeShow = sdf.format(stamp);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
			happenTimeShow = sdf.format(stamp);
		}
		happenTime.setText(happenTimeShow);
		// Group 1 and the quitgroup, grantadmin, ungrantadmin and askout actions never show the
		// button. Otherwise responseCode picks the state: null or empty is enabled, "OK" and "NOK"
		// are disabled with their labels, and "NA" hides it.
		if (groupPosition == 1) {
			agreeButton.setVisibility(View.INVISIBLE);
		} 
		else if (mi.getActionCode().equals("quitgroup") ||
				mi.getActionCode().equals("grantadmin") ||
				mi.getActionCode().equals("ungrantadmin") ||
				mi.getActionCode().equals("askout")) {
			agreeButton.setVisibility(View.INVISIBLE);
		}
		else {
			agreeButton.setVisibility(View.VISIBLE);
			if (mi.getResponseCode() == null || (mi.getResponseCode().equals(""))) {
				agreeButton.setEnabled(true);
				agreeShow = "同意";
			}
			else if (mi.getResponseCode().equals("OK")) {
				agreeButton.setEnabled(false);
				agreeShow = "已同意";
			}
			else if (mi.getResponseCode().equals("NOK")) {
				agreeButton.setEnabled(false);
				agreeShow = "已拒绝";
			}
			else if (mi.getResponseCode().equals("NA")) {
				agreeButton.setVisibility(View.INVISIBLE);
			}
		}

		peerUser.setText(destUserShow);
		// htmlEncode escapes the text before it is wrapped in the blue font tag, so characters
		// such as < or & in a group name show literally.
		actionCode.setText(Html.fromHtml("<font color=\"#0000ff\">" + TextUtils.htmlEncode(String.valueOf(actionCodeShow)) + "</font>"));
		agreeButton.setText(agreeShow);
		return myView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group with no entry in the map reports zero rows instead of failing.
		List<MCMessageInfo> childList = mcMessagesCollection
				.get(groupPosition);
		if (childList != null) {
			return childList.size();
		} else {
			return 0;
		}
	}

	public Object getGroup(int groupPosition) {
		// Returns the alias string, not the MCGroupInfo object.
		return mcGroupsList.get(groupPosition).getAlias();
	}

	public int getGroupCount() {
		return mcGroupsList.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Inflates a new header view on every call and ignores convertView.
	 */
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String messageBarName = null;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View messageBar = inflater.inflate(R.layout.messagegroupbar, null);

		TextView category = (TextView) messageBar
				.findViewById(R.id.groupcategory);
		category.getPaint().setFakeBoldText(true);

		messageBarName = (mcGroupsList.get(groupPosition)).getAlias();

		category.setText(messageBarName);
		ImageView del = (ImageView) messageBar
				.findViewById(R.id.delete);
		del.setVisibility(View.VISIBLE);
		del.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "delete local message");
					CustomDialog.Builder builder = new CustomDialog.Builder(
							context);
					if (groupPosition == 0) {
						builder.setTitle("注意");
						builder.setMessage("确认删除所有收到的消息");
					}
					else {
						builder.setTitle("注意");
						builder.setMessage("确认删除所有发送的消息");
					}
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Clears the shared list in place so the map keeps the same
									// list object, refreshes the view, then sends message 58 with
									// the group position to the netdb thread.
									mcMessagesCollection.get(groupPosition).clear();
									refreshView();

									Message msgDB = new Message();
									msgDB.what = 58;
									Bundle data = new Bundle();
									data.putInt("groupPosition", groupPosition);
									msgDB.setData(data);
									netdbThread.sendMessage(msgDB);

									dialog.dismiss();
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
			}

		});
		return messageBar;
	}

	public boolean hasStableIds() {
		// Ids are plain positions from getGroupId and getChildId.
		return true;
	}
	
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}
	
	public void refreshView() {
	    notifyDataSetChanged();
	}
	
	/**
	 * Builds a new client on each call; the caller owns it and shuts down its connection manager
	 * when done.
	 */
	public DefaultHttpClient getHttpclient() {
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		// 设置httpclient的cookie
		List<Cookie> mycookies = myApp.getCookies();
		if (mycookies != null) {
		    int cookiesize = mycookies.size();
		    for (int i = 0; i < cookiesize; i++) {
		        httpclient.getCookieStore().addCookie(mycookies.get(i));
		    }
		}
		return httpclient;
	}
}
