/*
 * Feeds an ExpandableListView of groups and their members from lists held on the shared
 * LocApplication. childList_groups_gm gives the group rows in order, and groupMemberCollection_gm
 * maps each group's ID to its member list, so every lookup goes position → group → ID → member
 * list. Row views carry click handlers that open CustomDialog popups for member details, editing a
 * member comment, removing a member, inviting a user and quitting a group. Confirming the remove,
 * comment, invite or quit dialog does no network work here. It packs the inputs into a Bundle on a
 * Message tagged "groupmenagment" and hands it to the NetDBHandlerThread. The adapter reads the
 * shared lists on every call, so after they change refreshView must be called to redraw.
 */
package com.obtavo.zainaerne.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.CustomDialog;
import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.activity.NetDBHandlerThread;
import com.obtavo.zainaerne.model.GroupMemberInfo;
import com.obtavo.zainaerne.model.MCGroupInfo;
import com.obtavo.zainaerne.model.MCMessageInfo;
import com.obtavo.zainaerne.model.MyAccountMenu;

import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class GroupManagmentListAdapter extends BaseExpandableListAdapter {
	
	private List<MCGroupInfo> mcGroupsList;
    private Map<Integer,List<MCMessageInfo>> mcMessagesCollection;
    private List<MyAccountMenu> myAccount;
    private Activity context = null;

	protected static final String TAG = "GroupMListAdapter";

	/**
	 * Timeouts applied by getHttpclient. HttpConnectionParams takes milliseconds, so this is the
	 * wait for a connection and timeoutSocket the wait for data on an open socket.
	 */
	private static int timeoutConnection = 3000;
	private static int timeoutSocket = 5000;

	/**
	 * Receives the Messages built by the dialog buttons; each carries its inputs in a Bundle under
	 * fixed keys.
	 */
	private NetDBHandlerThread netdbThread = null;
	private Handler mhandler;

	/**
	 * Owner of the shared group and member lists. It is set once in the constructor from the
	 * Activity's Application, which must be a LocApplication or the cast throws.
	 */
	LocApplication myApp =null;


	public GroupManagmentListAdapter(Activity context,NetDBHandlerThread netdbMethodsHandlerThread, Handler mhandler) {
		this.context = context;
		
		this.netdbThread = netdbMethodsHandlerThread;
		this.mhandler = mhandler;
		this.myApp = (LocApplication) context.getApplication();
		
	}

	/**
	 * Builds a new client on each call with the timeouts above. It copies into its cookie store
	 * every cookie LocApplication currently holds, so requests carry the app's stored cookies. A
	 * null cookie list leaves the store empty.
	 */
	public DefaultHttpClient getHttpclient(){
		BasicHttpParams basicHttpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(basicHttpParams, timeoutConnection);
		HttpConnectionParams.setSoTimeout(basicHttpParams, timeoutSocket);

		DefaultHttpClient httpclient = new DefaultHttpClient(basicHttpParams);
		List<Cookie> cookies = myApp.getCookies();
		if(cookies!=null){
			int size = cookies.size();
			for(int i=0; i<size; i++){
				httpclient.getCookieStore().addCookie(cookies.get(i));
			}
		}
		return httpclient;
	}


	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// A position past the end of the member list returns null instead of throwing an index
		// error.
		if(childPosition >= myApp.groupMemberCollection_gm.get(myApp.childList_groups_gm.get(groupPosition).getGroupID()).size()){
			return null;
		}
		return myApp.groupMemberCollection_gm.get(myApp.childList_groups_gm.get(groupPosition).getGroupID()).get(childPosition);
	}
	
	public void refreshView(){
		this.notifyDataSetChanged();
	}
	
	/**
	 * Picks the first of mycomment, namecard, alias, username that is neither null nor empty, and
	 * appends the username as an ID tag. For example, mycomment "", namecard "Ann" and username
	 * "u7" give "Ann(ID: u7)". If all four are null or empty, result stays null and string
	 * concatenation turns it into "null(ID: ...)".
	 */
	public static String getMemDisplayName(String username,String alias,String mycomment,String namecard){
		String result=null;
		Log.i(TAG,"getMemDisplayName "+username+", "+alias+", "+mycomment+", "+namecard);
		if(mycomment!=null&&!mycomment.equals(""))
			result = mycomment;
		else if(namecard!=null&&!namecard.equals(""))
			result = namecard;
		else if(alias!=null&&!alias.equals(""))
			result = alias;
		else if(username!=null&&!username.equals(""))
			result = username;
		return result+"(ID: "+username+")";
		
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child IDs are just positions, so unlike group IDs they do not follow a member when the
		// list order changes.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		Log.i(TAG,"getChildView, groupPosition is "+groupPosition+", childPosition is "+childPosition);
		LayoutInflater inflater = this.context.getLayoutInflater();

		// For a position past the member list no row is built, and convertView is returned as
		// passed in.
		if(childPosition >= myApp.groupMemberCollection_gm.get(myApp.childList_groups_gm.get(groupPosition).getGroupID()).size()){
			

		}else{

		GroupMemberInfo member = (GroupMemberInfo) getChild(groupPosition, childPosition);
		
		// A new row is inflated every time rather than reusing convertView, so the GONE state set
		// on action2 below never carries over to another group's row.
		convertView = inflater.inflate(R.layout.groupmngtlistchild, null);

		TextView textView = (TextView) convertView.findViewById(R.id.myaccount_items);
		ImageView imageview = (ImageView) convertView.findViewById(R.id.groupChildIconAndNew);
		String alias = member.getAlias();
		String mycomment = member.getMyComment();
		String username = member.getUsername();
		String namecard = member.getNameCard();
		// Auth 1 or 2 on the member picks the alternate location icon; any other value, including
		// 0, uses the plain one.
		if(member.getAuth()==2||member.getAuth()==1)
			imageview.setImageResource(R.drawable.locationnew);
		else
			imageview.setImageResource(R.drawable.location);

		textView.setText(getMemDisplayName(username,alias,mycomment,namecard));
		convertView.findViewById(R.id.main).setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	 // The member is looked up again at click time from the captured positions, so it
	        	 // reflects whatever the shared lists hold then, not what was drawn.
	        	 GroupMemberInfo groupmemberinfo = myApp.groupMemberCollection_gm.get(myApp.childList_groups_gm.get(groupPosition).getGroupID()).get(childPosition);
	        	 showGroupMemberDetail(groupmemberinfo);
	         }
	    });
		Log.i(TAG,"getChildView, groupPosition is "+groupPosition+", childPosition is "+childPosition);
		convertView.findViewById(R.id.action1).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	changeAlias(groupPosition,childPosition);
	        }
	   });
		// This auth is read from the group entry, not from the member, so it shows or hides the
		// remove button for every row of that group alike.
		int auth = myApp.childList_groups_gm.get(groupPosition).getAuth();
		// Only members with authority 1 or 2 may remove users from the group
		if(auth==2||auth==1){
			convertView.findViewById(R.id.action2).setOnClickListener(new View.OnClickListener() {
		         @Override
		         public void onClick(View v) {
		        	 showaskout(groupPosition,childPosition);
		         }
		    });
		}else{
			convertView.findViewById(R.id.action2).setVisibility(View.GONE);
		}
		}
		return convertView;
	}
	
	/**
	 * Opens a confirmation dialog naming the member and the group. On confirm it sends message
	 * code 25 with the typed comment, the member's username and a groupID. That groupID comes from
	 * the member object, not from the group at this list position.
	 */
	void showaskout(int groupPosition, final int childPosition){
		Log.i(TAG, "MENU_ASK_OUT");
		final GroupMemberInfo groupmemberinfo = myApp.groupMemberCollection_gm.get(myApp.childList_groups_gm.get(groupPosition).getGroupID()).get(childPosition);
		LayoutInflater vi =( LayoutInflater)context.getBaseContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final View view = vi.inflate(R.layout.userout, null);
		
		
		final CustomDialog.Builder builder = new CustomDialog.Builder(context);
		TextView outuserinfo = (TextView)view.findViewById(R.id.outuserinfo);
		outuserinfo.setText("将用户"+groupmemberinfo.getPrintname()+"移出"+myApp.childList_groups_gm.get(groupPosition).getDisplayName());
		builder.setTitle("移出用户");
		builder.setContentView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					// The field is read when the button is pressed, so it holds what the user
					// typed rather than the empty value present when the dialog was built.
					final TextView comment = (TextView) view.findViewById(R.id.comment);
					
					Message msg = new Message();
					msg.obj = "groupmenagment";
					msg.what = 25;
					Bundle bundle = new Bundle();
					bundle.putString("comment", comment.getText().toString());
					bundle.putString("destusername", groupmemberinfo.getUsername());
					bundle.putInt("groupID", groupmemberinfo.getGroupID());
					msg.setData(bundle);
					netdbThread.sendMessage(msg);

					dialog.dismiss();
				}
		});

		builder.setNegativeButton("取消",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
		});

		builder.create().show();
	}

	/**
	 * Shows five of the member's fields read-only. Each falls back to a fixed placeholder when the
	 * value is null or the literal text "null"; the checks treat the two the same. Empty strings
	 * are shown as they are.
	 */
	void showGroupMemberDetail(GroupMemberInfo groupmemberinfo){
		LayoutInflater vi =( LayoutInflater)context.getBaseContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final View view = vi.inflate(R.layout.memberdetails, null);
		
		final CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle("详细信息");
		builder.setContentView(view);
		TextView username = (TextView) view.findViewById(R.id.memberusername);
		TextView alias = (TextView) view.findViewById(R.id.memberalias);
		TextView namecard = (TextView) view.findViewById(R.id.membernamecard);
		TextView mycomment = (TextView) view.findViewById(R.id.membermycomment);
		TextView phone = (TextView) view.findViewById(R.id.memberphone);
		
		String sthalias = groupmemberinfo.getAlias();
		String sthusername = groupmemberinfo.getUsername();
		String sthmycomment = groupmemberinfo.getMyComment();
		String sthnamecard = groupmemberinfo.getNameCard();
		String sthmphone = groupmemberinfo.getPhone();
		
		
		if(sthusername==null||sthusername.equals("null")) username.setText("无");
		else username.setText(sthusername);
		
		if(sthalias==null||sthalias.equals("null")) alias.setText("无");
		else alias.setText(sthalias);
		
		if(sthmycomment==null||sthmycomment.equals("null")) mycomment.setText("无");
		else mycomment.setText(sthmycomment);
		
		if(sthnamecard==null||sthnamecard.equals("null")) namecard.setText("无");
		else namecard.setText(sthnamecard);
		
		if(sthmphone==null||sthmphone.equals("null")) phone.setText("无");
		else phone.setText(sthmphone);
		
		builder.setPositiveButton("确定",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
	    });
		
		builder.create().show();
		
		
	}
	/**
	 * Opens a dialog for editing the member's comment. Group ID, username and current alias are
	 * captured when it opens, so a confirm sends message code 10 for that member even if the lists
	 * are refreshed meanwhile. The title shows the existing comment when it is not null.
	 */
	void changeAlias(int groupPosition, final int childPosition){
		Log.i(TAG, "onContextItemSelected: child Position "+groupPosition+", "+childPosition);
    	 final GroupMemberInfo groupmemberinfo = myApp.groupMemberCollection_gm.get(myApp.childList_groups_gm.get(groupPosition).getGroupID()).get(childPosition);
    	 final int groupid = myApp.childList_groups_gm.get(groupPosition).getGroupID();
    	 final String destusername = groupmemberinfo.getUsername();
    	 final String oldmyalias = groupmemberinfo.getAlias();
    	 
    	 LayoutInflater vi =( LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
    		final View view = vi.inflate(R.layout.modmembercomment, null);
    		
    		final CustomDialog.Builder builder = new CustomDialog.Builder(context);
    		if(groupmemberinfo.getMyComment()==null){
    			builder.setTitle("修改备注");
    		}else{
    			builder.setTitle("修改备注："+groupmemberinfo.getMyComment());
    		}
    		builder.setContentView(view);
    		builder.setPositiveButton("确定",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					EditText comment = (EditText) view.findViewById(R.id.mycomment);
					
					Message msg = new Message();
					msg.obj = "groupmenagment";
					msg.what = 10;
					Bundle bundle = new Bundle();
					bundle.putString("comment", comment.getText().toString());
					bundle.putString("destusername", destusername);
					bundle.putInt("groupID", groupid);
					// The alias as it was when the dialog opened travels with the new comment.
					bundle.putString("oldaliasname", oldmyalias);
					msg.setData(bundle);
					netdbThread.sendMessage(msg);

		            dialog.dismiss();
				}
		    });
    		
    		builder.setNegativeButton("取消",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
		            dialog.dismiss();
				}
    		});

    		builder.create().show();
	}


	@Override
	public int getChildrenCount(int groupPosition) {
		// Positions just past the group list are fixed entries without children
		if (groupPosition ==(myApp.childList_groups_gm.size()))
			return 0;
		if (groupPosition ==(myApp.childList_groups_gm.size()+1))
			return 0;
		if (groupPosition ==(myApp.childList_groups_gm.size()+2))
			return 0;		
		// For a real group, a missing map entry counts as zero members rather than failing.
		List<GroupMemberInfo> members =  myApp.groupMemberCollection_gm.get(myApp.childList_groups_gm.get(groupPosition).getGroupID());
		if (members!=null) return members.size();
		return 0;
	}
	
	/**
	 * Maps a position to a label. Real groups use their full display name, the three positions
	 * just past the list return fixed labels, and anything further returns an empty string. For
	 * example, with 4 groups, position 5 gives the second fixed label and position 7 gives "".
	 */
	public Object getGroupDisplayName(int groupPosition) {
		if (groupPosition ==(myApp.childList_groups_gm.size()))
			return "创建群组";
		if (groupPosition ==(myApp.childList_groups_gm.size()+1))
			return "申请加入群组";
		if (groupPosition ==(myApp.childList_groups_gm.size()+2))
			return "guide";
		if(groupPosition<myApp.childList_groups_gm.size())
			return myApp.childList_groups_gm.get(groupPosition).getDisplayName();
		else return "";
		
	}
	/**
	 * Same position scheme as getGroupDisplayName but uses the group's short name, which
	 * getGroupView puts in the header.
	 */
	public Object getGroupDisplayNameSimple(int groupPosition) {
		if (groupPosition ==(myApp.childList_groups_gm.size()))
			return "创建群组";
		if (groupPosition ==(myApp.childList_groups_gm.size()+1))
			return "申请加入群组";
		if (groupPosition ==(myApp.childList_groups_gm.size()+2))
			return "guide";
		if(groupPosition<myApp.childList_groups_gm.size())
			return myApp.childList_groups_gm.get(groupPosition).getDisplayNameSimple();
		else return "";
		
	}
    
    

	@Override
	public Object getGroup(int groupPosition) {
		// Returns the display name String, not the MCGroupInfo, so callers of getGroup receive a
		// label.
		return myApp.childList_groups_gm.get(groupPosition).getDisplayName();
	}

	@Override
	public int getGroupCount() {
		// Only real groups are counted; the three extra positions that the name and child-count
		// methods handle are not included.
		return myApp.childList_groups_gm.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return myApp.childList_groups_gm.get(groupPosition).getGroupID(); // stable: expanded rows follow their group
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		LayoutInflater vi =
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Log.i(TAG,"groupPosition: "+groupPosition+", "+(String)getGroupDisplayName(groupPosition)+", group size is "+myApp.childList_groups_gm.size());
    	
		View groupView_v =  vi.inflate(R.layout.mygroupsbar_gm, null);
		groupView_v.setBackgroundColor(Color.rgb(220, 220, 220));
		TextView tv = (TextView) groupView_v.findViewById(R.id.groupname);
		// Header text is HTML: the short name in red, then the group ID in small grey full-width
		// parentheses. For example, short name "Team" and ID 42 render as Team（42）. The ID lookup
		// indexes the list directly, so this view only works for positions below the group count.
		String fSt = "<font color=\"#c00000\">"+getGroupDisplayNameSimple(groupPosition)+"</font>";
		fSt = fSt + "<small><font color=\"#a0a0a0\">（"+myApp.childList_groups_gm.get(groupPosition).getGroupID()+"）</font></small>";

		tv.setText(Html.fromHtml(fSt));
		ImageView imageview = (ImageView) groupView_v.findViewById(R.id.groupIconAndNew);	
		
		imageview.setImageResource(R.drawable.group);

		
		ImageView quitgroupicon = (ImageView) groupView_v.findViewById(R.id.quitgroup);
		ImageView inviteusericon = (ImageView) groupView_v.findViewById(R.id.joingroup);
		quitgroupicon.setClickable(true);
		inviteusericon.setClickable(true);
		// Each icon's listener captures this row's position; the dialog resolves it to a group
		// only when opened.
		quitgroupicon.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	 showQuitGroup(groupPosition);
	         }
	    });
		
		inviteusericon.setOnClickListener(new View.OnClickListener() {
	         @Override
	         public void onClick(View v) {
	        	 showInviteUser(groupPosition);
	         }
	    });

		return groupView_v;
		
	}
	
	/**
	 * Invite dialog for the group at this position, with the group ID fixed when it opens. On
	 * confirm it sends message code 19 with the typed invitee, the comment and that group ID.
	 */
	void showInviteUser(int groupPosition){
		final int groupID = myApp.childList_groups_gm.get(groupPosition).getGroupID();
		
		Log.i(TAG, "MENU_INVITE_USER");
		
		LayoutInflater vi =( LayoutInflater)context.getBaseContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final View view = vi.inflate(R.layout.inviteuser, null);
		
		final TextView comment = (TextView) view.findViewById(R.id.comment);
		final TextView invitee = (TextView) view.findViewById(R.id.invitee);
		final TextView groupname = (TextView) view.findViewById(R.id.groupname);
		final CustomDialog.Builder builder = new CustomDialog.Builder(context);
		groupname.setText(myApp.childList_groups_gm.get(groupPosition).getDisplayName());
		groupname.setTextColor(Color.BLUE);
		builder.setTitle("邀请加入");
		builder.setContentView(view);
		// The comment field starts with a fixed prefix that the user completes before sending.
		comment.setText("我是");
		
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

		            Message msg = new Message();
		            msg.obj = "groupmenagment";
		            msg.what = 19;
		            Bundle bundle = new Bundle();
		            bundle.putString("invitee", invitee.getText().toString());
		            bundle.putString("comment", comment.getText().toString());
		            bundle.putInt("groupID", groupID);
		            msg.setData(bundle);
		            netdbThread.sendMessage(msg);

		            dialog.dismiss();
				}
		});

		builder.setNegativeButton("取消",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		            dialog.dismiss();
				}
		});

		builder.create().show();
	}
	
	/**
	 * Quit dialog showing the group's name. Confirm sends message code 21 carrying only the group
	 * ID.
	 */
	void showQuitGroup(final int groupPosition){
		
		Log.i(TAG, "MENU_QUIT_GROUP");
		
		LayoutInflater vi =( LayoutInflater)context.getBaseContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final View view = vi.inflate(R.layout.quitgroup, null);
		
		TextView groupinfo = (TextView) view.findViewById(R.id.groupinfo);
		groupinfo.setText(myApp.childList_groups_gm.get(groupPosition).getDisplayName());
		final int groupID = myApp.childList_groups_gm.get(groupPosition).getGroupID();
		
		final CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle("退群");
		builder.setContentView(view);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

		            Message msg = new Message();
		            msg.obj = "groupmenagment";
		            msg.what = 21;
		            Bundle bundle = new Bundle();
		            // The group ID was taken when the dialog opened: the group it names.
		            bundle.putInt("groupID", groupID);
		            msg.setData(bundle);
		            netdbThread.sendMessage(msg);

		            dialog.dismiss();
				}
		});

		builder.setNegativeButton("取消",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		            dialog.dismiss();
				}
		});


		builder.create().show();
	}
	
	@Override
    public boolean hasStableIds() {
        // Stable IDs hold for groups because getGroupId returns the group ID; child IDs stay plain
        // positions.
        return true;
    }

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}


}
