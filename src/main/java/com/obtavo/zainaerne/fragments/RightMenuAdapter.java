/*
 * Builds the rows of an expandable side menu. Position 0 holds the account items, positions 1 to n
 * hold one row per group from the application's group list, and four fixed action rows follow:
 * create, join, share/download and guide. A group row expands to its members, which are read from
 * the application's member map by group ID, plus one trailing invite row. Every getter reads that
 * shared application state live, so the group list and member map must be updated before
 * refreshView is called. Clicks on the menu build Message requests for the network thread, and the
 * share row downloads an image and passes it to the WeChat SDK on a background thread.
 */
package com.obtavo.zainaerne.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.CustomDialog;
import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.activity.NetDBHandlerThread;
import com.obtavo.zainaerne.activity.Util;
import com.obtavo.zainaerne.activity.Util.SharedListener;
import com.obtavo.zainaerne.model.GroupMemberInfo;
import com.obtavo.zainaerne.model.MyAccountMenu;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class RightMenuAdapter extends BaseExpandableListAdapter {
	protected static final String TAG = "RightMenuAdapter";

	private Activity context;
	/**
	 * Children of position 0, in list order; getChildView styles them by index, so the items at
	 * indexes 1 and 2 get special colours for an anonymous user.
	 */
	private List<MyAccountMenu> myAccount; //myaccount
	/**
	 * Receives each request that the click handlers build (invite, create, join); the adapter only
	 * posts messages to it and reads nothing back.
	 */
	private NetDBHandlerThread netdbThread=null;
	private Handler mhandler;
	/**
	 * Unread count for the account group; any value of 1 or more switches the account header to
	 * its "new" icon. Set it through setMyAccountNewMsg, then call refreshView to redraw.
	 */
	private int myAccountNewMsg;
	/**
	 * Holds childList_groups_rm and groupMemberCollection_rm, the shared state that all the
	 * position arithmetic in this adapter depends on.
	 */
	LocApplication myApp=null;

	/**
	 * Assigned by initWx, which runs again on every share.
	 */
	private IWXAPI wxapi;
	
	/**
	 * Above 1.0 it enlarges member row heights in getChildView.
	 */
	float fontScale=1.0f;
	
	public RightMenuAdapter(Activity context, 
			List<MyAccountMenu> myAccount, 
			NetDBHandlerThread thread, Handler mhandler, int newMsgCnt) {
		this.context = context;
		this.myAccount = myAccount;
		this.netdbThread = thread;
		this.mhandler = mhandler;
		myAccountNewMsg=newMsgCnt;
		myApp = (LocApplication) context.getApplication();
		
		// Read once here, so a font size change made after construction is not seen until a new
		// adapter is created.
		fontScale=Util.getFontScale(context);
	}


	public void setMyAccountNewMsg(int myAccountNewMsg) {
		this.myAccountNewMsg = myAccountNewMsg;
	}


	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Group position g maps to childList_groups_rm index g-1, and that group's ID keys the
		// member list. A child index equal to the member count is the trailing invite row and
		// yields null; for example, with 3 members, child 3 returns null.
		if (groupPosition==0)
			return myAccount.get(childPosition);
		else{
			if (childPosition>=myApp.groupMemberCollection_rm.get(myApp.childList_groups_rm.get(groupPosition-1).getGroupID()).size())
				return null;
			else
				return myApp.groupMemberCollection_rm.get(myApp.childList_groups_rm.get(groupPosition-1).getGroupID()).get(childPosition);
		}
	}
	
	/**
	 * Call this after changing the group list, the member map or the new-message count, because
	 * every getter reads them at draw time.
	 */
	public void refreshView(){
		notifyDataSetChanged(); // refresh view
	}
	
	/**
	 * Returns the first name that is neither null nor empty, checked in the order myComment,
	 * nameCard, alias, username, and returns null if none qualifies. For example ("bob", "", null,
	 * "Dad") yields "Dad": the comment is null and the name card is set.
	 */
	public static String getMemDisplayName(String username, String alias, String myComment, String nameCard){
		Log.i(TAG, "getMemDisplayName " + username + ", " + alias + ", "+myComment + ", " + nameCard);
		if (myComment!=null && !(myComment.equals("")))
			return myComment;
		else if (nameCard!=null && !nameCard.equals(""))
			return nameCard;
		else if (alias!=null && !alias.equals(""))
			return alias;
		else if (username!=null && !username.equals(""))
			return username;
		else 
			return null;
	}	

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, and hasStableIds returns true, so the list treats the same
		// position as the same item across refreshes.
		return childPosition;
	}

	/*
	 * this method defines the child views: account menu items and group members
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// Copied into a final local so the invite click listener below can map the list position
		// back to a group.
		final int grouppos=groupPosition;

		LayoutInflater inflater = context.getLayoutInflater();
		GroupMemberInfo child=null;
		MyAccountMenu myaccountmenu=null;
		if (groupPosition == 0){
			myaccountmenu = (MyAccountMenu) getChild(groupPosition, childPosition);
		}
		else{
			// A child is looked up only while the index is inside the member list, so for the
			// trailing row child stays null and only the invite branch reads the list.
			if (childPosition<myApp.groupMemberCollection_rm.get(myApp.childList_groups_rm.get(groupPosition-1).getGroupID()).size())
				child = (GroupMemberInfo) getChild(groupPosition, childPosition);
		}

		LocApplication myApp = (LocApplication) context.getApplication();

		if (groupPosition == 0) {
			// Every branch inflates a fresh view and ignores convertView; reusing it would require
			// checking which of the three layouts (account, member, invite) it came from.
			convertView = inflater.inflate(R.layout.rightmenulistchild, null);
			ImageView imageNewMesCount = (ImageView) convertView
					.findViewById(R.id.groupChildIconAndNew); 
			TextView item = (TextView) convertView
					.findViewById(R.id.myaccount_items);
			
			// getUsername may return null, which makes the equals calls throw; the catch then
			// leaves that row's text colour at its layout default instead of failing the whole
			// list.
			try {
				if (childPosition == 0){
					imageNewMesCount.setImageResource(R.drawable.empty);
					item.setTextColor(Color.BLACK); 
				}
				else if (childPosition == 1) {
					imageNewMesCount.setImageResource(R.drawable.empty);
					// Only the anonymous user gets colour here: blue for this item and red for the
					// next. Every other case is black.
					if (myApp.getUsername().equals("anonymous")){
						Log.i(TAG, "getChildView username: " + myApp.getUsername());
						item.setTextColor(Color.BLUE);
					}else
						item.setTextColor(Color.BLACK);
				}
				else if (childPosition == 2) {
					imageNewMesCount.setImageResource(R.drawable.empty);
					if (myApp.getUsername().equals("anonymous")){
						item.setTextColor(Color.RED);
					}else
						item.setTextColor(Color.BLACK);
				}
				else if (childPosition == 3) {
					imageNewMesCount.setImageResource(R.drawable.empty); 
					item.setTextColor(Color.BLACK);
				}
				else if (childPosition == 4) {
					imageNewMesCount.setImageResource(R.drawable.empty); 
					item.setTextColor(Color.BLACK);
				}
				else if (childPosition == 5) {
					imageNewMesCount.setImageResource(R.drawable.empty); 
					if (myAccountNewMsg >= 1) {
						item.setTextColor(Color.BLACK);
					}  
					else {
						item.setTextColor(Color.BLACK);
					}
				}
				else 
					item.setTextColor(Color.BLACK);
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			// The footprint item's label is rebuilt from login state. The null test comes first so
			// the later equals calls cannot throw. Otherwise the suffix marks an unregistered
			// user, a logged-in user or a logged-out user, with the username included in the last
			// two.
			String txt_myaccount_item=myaccountmenu.getMyItem();
			if (txt_myaccount_item.contains("我的足迹")){
				if (myApp.getUsername()==null)
					txt_myaccount_item="我的足迹";
				else if (myApp.getUsername().equals("anonymous"))
					txt_myaccount_item="我的足迹（未注册）";
				else if (myApp.getLogined())
					txt_myaccount_item="我的足迹（"+myApp.getUsername()+"已登录）";
				else
					txt_myaccount_item="我的足迹（"+myApp.getUsername()+"未登录）";
			}
			item.setText(txt_myaccount_item);
		} else {
			List<GroupMemberInfo> lst_grpmember_rm = myApp.groupMemberCollection_rm
					.get(myApp.childList_groups_rm.get(groupPosition-1).getGroupID());
			// This index is the extra child that getChildrenCount adds: with 2 members, children 0
			// and 1 are members and child 2 is this row.
			if (childPosition==lst_grpmember_rm.size()){  //"邀请加入和显示所有"
				convertView = inflater.inflate(R.layout.childadd_showall, null);

				ImageView imageNewMesCount = (ImageView) convertView
	                    .findViewById(R.id.groupChildIconAndNew); 				
				imageNewMesCount.setImageResource(R.drawable.showallgroup1);
				
				TextView add = (TextView) convertView.findViewById(R.id.addmember);
				TextView showall = (TextView) convertView.findViewById(R.id.displayallmembers);
				// A group whose list holds a single member gets the invite link coloured blue.
				if (lst_grpmember_rm.size()==1){ 
					add.setTextColor(Color.BLUE); 
				}
				add.setClickable(true); 

				//邀请加入群组
				add.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						LayoutInflater dialogInflater = (LayoutInflater) context
	                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = dialogInflater.inflate(R.layout.inviteuser, null);

						CustomDialog.Builder cusomebuilder =
								new CustomDialog.Builder(context);
						// The dialog shows the group's display name and pre-fills the comment
						// field; grouppos-1 converts the list position to the childList_groups_rm
						// index.
						final TextView groupname = (TextView) view.findViewById(R.id.groupname);
						final TextView comment = (TextView) view.findViewById(R.id.comment);
						final TextView invitee = (TextView) view.findViewById(R.id.invitee);
						groupname.setText(myApp.childList_groups_rm.get(grouppos-1).getDisplayName());
						comment.setText("我是");
						groupname.setTextColor(Color.BLUE);
						
						cusomebuilder.setTitle("邀请加入");
		                cusomebuilder.setContentView(view);
		                cusomebuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() 
		  		        {
		  		            public void onClick(DialogInterface dialog, int which) 
		  		            {
		  		            	// The request is queued only when the network is available;
		  		            	// otherwise a toast is shown, and this listener does not dismiss
		  		            	// the dialog.
		  		            	if (NetDBHandlerThread.isNetworkAvailable()) { 
		  		            		Message msg = new Message();
		  		            		msg.what = 19; // add family group member request
		  		            		Bundle data = new Bundle();
		  		            		// These key names are the only link to whatever reads the
		  		            		// message, so renaming one here needs the same change on the
		  		            		// receiving side.
		  		            		data.putString("invitee", invitee.getText().toString());
		  		            		data.putString("comment", comment.getText().toString());
		  		            		data.putInt("groupID", myApp.childList_groups_rm.get(grouppos-1).getGroupID());
		  		            		msg.setData(data);
		  		            		netdbThread.sendMessage(msg);
		  		            		dialog.dismiss();
		  		            	}
		  		            	else	 
		  		            		Toast.makeText(context, "无网络连接！", Toast.LENGTH_LONG).show();	
		  		            }
		  		        });
		  		        cusomebuilder.setNegativeButton("取消",
		  		        new android.content.DialogInterface.OnClickListener() {
		  		            public void onClick(DialogInterface dialog, int which) {
		  		                dialog.dismiss();
		  		            }
		  		        });
		  		        cusomebuilder.create().show();
					}					
				});

			}
			else{
				convertView = inflater.inflate(R.layout.rightmenulistchild, null);
				TextView nickname = (TextView) convertView
						.findViewById(R.id.myaccount_items);
				ImageView imageNewMesCount = (ImageView) convertView
						.findViewById(R.id.groupChildIconAndNew); 
				
				// The row height becomes 30sp in pixels times fontScale; for example, if 30sp
				// converts to 90 px and fontScale is 1.2, the height becomes 108 px.
				if (fontScale>1.0f){
					ViewGroup.LayoutParams nick_params = nickname.getLayoutParams(); 
					nick_params.height=(int) (fontScale*TypedValue.applyDimension(
						    TypedValue.COMPLEX_UNIT_SP, 
						    30, 
						    context.getResources().getDisplayMetrics()));
					nickname.setLayoutParams(nick_params);
				}
				
				String alias = child.getAlias();
				String myComment = child.getMyComment();
				String username = child.getUsername();
				String name_card = child.getNameCard();

				Long lastActive = child.getLastActive();        
				String userTimezone = child.getTimezone(); 

				// A member with any new location gets the "new" location icon.
				if (child.getNewLocCount() >= 1) 
					imageNewMesCount.setImageResource(R.drawable.locationnew);
				else
					imageNewMesCount.setImageResource(R.drawable.location);

				nickname.setText(getMemDisplayName(username, alias, myComment, name_card));

				// Zero means no recorded activity, so the row keeps only the name.
				if (lastActive!=0){
					Timestamp ts= new Timestamp(lastActive);
					
					Date currentDate=new Date(System.currentTimeMillis()); // 当前时间     
					Calendar currentCalendar=Calendar.getInstance();
					currentCalendar.setTime(currentDate);
					Calendar yesterdayCalendar=(Calendar)currentCalendar.clone(); // the day before, across month and year ends
					yesterdayCalendar.add(Calendar.DAY_OF_MONTH, -1);
					
					Date last_date=new Date(lastActive);
					Calendar lastCalendar=Calendar.getInstance();  				
					lastCalendar.setTime(last_date);  		
					
					// When the member's own time zone is given, it is used both to split the
					// timestamp into calendar fields and to format it. The day and clock time are
					// therefore local to the member, while "now" and "yesterday" still come from
					// the device's default zone.
					if (userTimezone!=null && !userTimezone.equals(""))
						lastCalendar.setTimeZone(TimeZone.getTimeZone(userTimezone)); 
					String fontStr="#C0C0C0"; // Gray

					String dateTime=null;
					// A match on year, month and day with now counts as today: the text gets the
					// today prefix with the time only and is shown in red. For example, activity
					// at 08:05:09 today shows that time after the prefix.
					if (currentCalendar.get(Calendar.YEAR)==lastCalendar.get(Calendar.YEAR)
							&& currentCalendar.get(Calendar.MONTH)==lastCalendar.get(Calendar.MONTH)
							&&currentCalendar.get(Calendar.DAY_OF_MONTH)==lastCalendar.get(Calendar.DAY_OF_MONTH)
							){	
						SimpleDateFormat sdf = new SimpleDateFormat("今天 HH:mm:ss");	
						if (userTimezone!=null && !userTimezone.equals(""))
							sdf.setTimeZone(TimeZone.getTimeZone(userTimezone));
						dateTime=sdf.format(ts);
						fontStr="#FF0000"; // RED
					}
					else if (yesterdayCalendar.get(Calendar.YEAR)==lastCalendar.get(Calendar.YEAR)
							&& yesterdayCalendar.get(Calendar.MONTH)==lastCalendar.get(Calendar.MONTH)
							&&yesterdayCalendar.get(Calendar.DAY_OF_MONTH)==lastCalendar.get(Calendar.DAY_OF_MONTH)
							){
						SimpleDateFormat sdf = new SimpleDateFormat("昨天 HH:mm:ss");
						if (userTimezone!=null && !userTimezone.equals(""))
							sdf.setTimeZone(TimeZone.getTimeZone(userTimezone));
						dateTime=sdf.format(ts);
						fontStr="#FF6100"; // ORANGE
					} else {
						SimpleDateFormat sdf= new SimpleDateFormat("yy/MM/dd HH:mm:ss");
						if (userTimezone!=null && !userTimezone.equals(""))
							sdf.setTimeZone(TimeZone.getTimeZone(userTimezone));
						dateTime=sdf.format(ts);
						fontStr="#C0C0C0"; // Gray
					}
					
					// The name text already set is wrapped with a line break and a small coloured
					// "latest" line; it is parsed as HTML so the font colour takes effect.
					if (dateTime!=null){
						nickname.setText(Html.fromHtml("<p>"+nickname.getText()+
								"<br><small><font color=\""+fontStr+"\"> 最新: "+dateTime+"</font></small></p>"));
					}
				}
			}
		}
		return convertView;
	} 			

	/*
	 * this method define how many list members should be displayed on each group item
	 * 	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		// A group row reports its members plus one for the invite row, and a group with no list in
		// the member map reports 0. With 3 groups, positions 1 to 3 are groups, positions 4 to 7
		// are the action rows and return 0.
		if (groupPosition == 0)
			return myAccount.size(); // children child count list size
		else if (groupPosition == (myApp.childList_groups_rm.size() + 1))
			return 0;  //add group
		else if (groupPosition == (myApp.childList_groups_rm.size() + 2))
			return 0;  //join group
		else if (groupPosition == (myApp.childList_groups_rm.size() + 3)) 
			return 0;  //scan&download app
		else if (groupPosition == (myApp.childList_groups_rm.size() + 4)) 
			return 0;  //guide
		else{
			List<GroupMemberInfo> lst_grpmember_rm = myApp.groupMemberCollection_rm
					.get(myApp.childList_groups_rm.get(groupPosition-1).getGroupID());
			if (lst_grpmember_rm!=null)
				return lst_grpmember_rm.size()+1; // last count used for "邀请加入" and "显示所有"
		}
		return 0;
	}

	/**
	 * Labels every position, including the four trailing action rows; getGroupView uses it for the
	 * header text.
	 */
	public Object getGroupDisplayName(int groupPosition){

		if (groupPosition == 0)
			return "我的帐号";
		else if (groupPosition == (myApp.childList_groups_rm.size() + 1))
			return 	"创建群组"; 
		else if (groupPosition == (myApp.childList_groups_rm.size() + 2))
			return 	"申请加入群组"; 
		else if (groupPosition == (myApp.childList_groups_rm.size() + 3))
			return 	"扫描下载"; 
		else if (groupPosition == (myApp.childList_groups_rm.size() + 4))
			return 	"guide"; 
		else
			return myApp.childList_groups_rm.get(groupPosition-1).getDisplayName();//parent group list
	}
	
	/**
	 * Same mapping as getGroupDisplayName, but it uses each group's short name; the group header
	 * pairs that name with the group ID.
	 */
	public Object getGroupDisplayNameSimple(int groupPosition){

		if (groupPosition == 0)
			return "我的帐号";
		else if (groupPosition == (myApp.childList_groups_rm.size() + 1))
			return 	"创建群组"; 
		else if (groupPosition == (myApp.childList_groups_rm.size() + 2))
			return 	"申请加入群组"; 
		else if (groupPosition == (myApp.childList_groups_rm.size() + 3))
			return 	"扫描下载"; 
		else if (groupPosition == (myApp.childList_groups_rm.size() + 4))
			return 	"guide"; 
		else
			return myApp.childList_groups_rm.get(groupPosition-1).getDisplayNameSimple();//parent group list
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Maps only position 0 and group rows; the labels for the trailing action rows come from
		// getGroupDisplayName.
		if (groupPosition == 0)
			return "我的帐号";
		else
			return myApp.childList_groups_rm.get(groupPosition-1).getDisplayName();//parent group list
	}

	@Override
	public int getGroupCount() {
		// With n groups the positions run: 0 account, 1..n groups, n+1 create, n+2 join, n+3
		// share, n+4 guide. For n = 2 that gives seven rows, numbered 0 to 6.
		return myApp.childList_groups_rm.size() + 5;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/*
	 * this method define parent group list
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// The header text is resolved first; the layout and the wiring below are then chosen by
		// the same position tests in the same order, and both chains must stay aligned.
		String groupName = (String) getGroupDisplayName(groupPosition);

		if (groupPosition == 0) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.myaccountgroup, null); 
		} else if (groupPosition == (myApp.childList_groups_rm.size() + 1)) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.creategroup, null); 
		} else if (groupPosition == (myApp.childList_groups_rm.size() + 2)) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.joingroup, null); 
		} else if (groupPosition == (myApp.childList_groups_rm.size() + 3)) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.scandlapp, null);
		} else if (groupPosition == (myApp.childList_groups_rm.size() + 4)) {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.rightmenuguide, null);
		} else {
			convertView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
							R.layout.mygroupsbar, null);
		}
		if (groupPosition == 0) {//我的帐号
			// The account header's icon follows myAccountNewMsg, so the adapter must be refreshed
			// after that count changes.
			convertView.setBackgroundColor(Color.rgb(220,220,220));
			TextView account = (TextView) convertView.findViewById(R.id.groupname);
			account.setText(groupName); //groupName
			ImageView myAccountIcon = (ImageView) convertView
					.findViewById(R.id.myAccountAndNew); 
			if (myAccountNewMsg >= 1) { 
				myAccountIcon.setImageResource(R.drawable.myaccount_new);
			} 
			else
				myAccountIcon.setImageResource(R.drawable.myaccount);
		} else if (groupPosition == (myApp.childList_groups_rm.size() + 1)) {//创建群组
			Button createFamily = (Button) convertView.findViewById(R.id.groupname);
			createFamily.setBackground(convertView.getBackground());
			// While the user has no groups, the create and join buttons are bold; once any group
			// exists they turn grey.
			if (myApp.childList_groups_rm.size()==0){
				createFamily.setTypeface(null, Typeface.BOLD);
			}else
				createFamily.setTextColor(Color.GRAY);
			createFamily.setText(groupName); 
			createFamily.setClickable(true); 

			createFamily.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i(TAG, "创建群组。。。");
					// The create flow uses a platform AlertDialog and sends its request without
					// checking the network first.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);				
					final View view = View.inflate(context, R.layout.createfamily, null);					
					builder.setTitle("创建群组");
					builder.setView(view);					
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							EditText familynkname = (EditText) view
									.findViewById(R.id.familynkname);	
							
							Message msg = new Message();
							// msg.obj carries a tag string alongside the request code; the join
							// flow sets a different tag.
							msg.obj = "rightmenu";
							msg.what = 16; // create family group request
							Bundle data = new Bundle();
							
							// An empty nickname falls back to a default family name, so the
							// request never carries an empty name.
							if (familynkname.getText().toString().length() == 0)
								data.putString("nickname", "温馨小家");
							else
								data.putString("nickname", familynkname.getText().toString());
							msg.setData(data);
							netdbThread.sendMessage(msg);	

							dialog.dismiss();
						}				
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}	
					});
					builder.create().show();
				}			
			});
		} else if (groupPosition == (myApp.childList_groups_rm.size() + 2)) {//申请加入群组
			Button joinFamily = (Button) convertView.findViewById(R.id.joingroup);
			joinFamily.setBackground(convertView.getBackground());
			if (myApp.childList_groups_rm.size()==0){
				joinFamily.setTypeface(null, Typeface.BOLD);
			}else
				joinFamily.setTextColor(Color.GRAY);
			joinFamily.setText(groupName); 
			joinFamily.setClickable(true); 

			joinFamily.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					Log.i(TAG, "join group");
					LayoutInflater inflater = (LayoutInflater) context
                            .getBaseContext().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);

					final View view = inflater.inflate(R.layout.joingroup_dialog, null);
					((EditText) view.findViewById(R.id.comment)).setText("我是");
					CustomDialog.Builder builder =
							new CustomDialog.Builder(context);
					builder.setTitle("申请加入群组");
					builder.setContentView(view);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							EditText edgroup = (EditText) view.findViewById(R.id.groupid);	
							EditText comment = (EditText) view.findViewById(R.id.comment);	
							
							Message msg = new Message();
							msg.obj = "groupmenagment";
							msg.what = 50; // join family group request
							Bundle data = new Bundle();
							// groupID must parse as an int. For input such as "12a" or an empty
							// field, parseInt throws, the field's hint is replaced with an error
							// text, and the return skips both sending and dismissing.
							try{
								data.putInt("groupID", Integer.parseInt(edgroup.getText().toString()));
							} catch (NumberFormatException e){
								e.printStackTrace();
								edgroup.setHint("群号不合法，请重新输入！");
								return;
							}
							data.putString("comment", comment.getText().toString());
							msg.setData(data);
							netdbThread.sendMessage(msg);	
							
							arg0.dismiss();
						}					
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();					
				}				
			});
		} else if (groupPosition == (myApp.childList_groups_rm.size() + 3)) {//扫描下载
			TextView scan = (TextView) convertView.findViewById(R.id.scandlapp);
			scan.setTypeface(null, Typeface.BOLD);
			scan.setTextColor(Color.GRAY); 
			ImageView downapp = (ImageView) convertView.findViewById(R.id.downapp); 
			downapp.setBackgroundColor(Color.TRANSPARENT);					
			// The manufacturer test picks between an app-market image and a QR image; both the
			// image and the text below open the same share dialog.
			if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")){
				scan.setText("分享，扫描下载");
				downapp.setImageResource(R.drawable.huawei_market_down);
			}				
			else{
				scan.setText("分享，安卓苹果版APP扫描下载");
				downapp.setImageResource(R.drawable.local_qr);
			}
			downapp.setClickable(true); 
			downapp.setOnClickListener(new OnClickListener() {						
				@Override
				public void onClick(View v) {						
					Log.i(TAG, "right menu share wx...");		
					// Each WeChat callback forwards the URL with its own scene constant: chat,
					// timeline or favourites.
					Util.showSharedDialog(context, 
							"http://www.company.example/officialweb/index.html", 
							new SharedListener() {
								@Override
								public void sharedToWXFriend(String online_Download_url) {
									sendToWeiXin("微信分享", online_Download_url, "我是微信分享", SendMessageToWX.Req.WXSceneSession);
								}

								@Override
								public void sharedToWXFriendCircle(
										String online_Download_url) {
									sendToWeiXin("微信分享", online_Download_url, "我是微信分享", SendMessageToWX.Req.WXSceneTimeline);
								}

								@Override
								public void sharedToWXCollect(
										String online_Download_url) {
									sendToWeiXin("微信分享", online_Download_url, "我是微信分享", SendMessageToWX.Req.WXSceneFavorite);
								}

								@Override
								public void sharedToQQFriend(
										String online_Download_url) {
									
								}

								@Override
								public void sharedToQQZone(
										String online_Download_url) {
									
								}

								@Override
								public void sharedToSina(
										String online_Download_url) {
									
								}
					});
				}
			});						
			scan.setClickable(true); 
			// Same dialog and callbacks as the image listener above, so a change to one should be
			// mirrored in the other.
			scan.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.i(TAG, "right menu share wx...");	
					
					Util.showSharedDialog(context, 
							"http://www.company.example/officialweb/index.html", 
							new SharedListener() {
								@Override
								public void sharedToWXFriend(String online_Download_url) {
									sendToWeiXin("微信分享", online_Download_url, "我是微信分享", SendMessageToWX.Req.WXSceneSession);
								}

								@Override
								public void sharedToWXFriendCircle(
										String online_Download_url) {
									sendToWeiXin("微信分享", online_Download_url, "我是微信分享", SendMessageToWX.Req.WXSceneTimeline);
								}

								@Override
								public void sharedToWXCollect(
										String online_Download_url) {
									sendToWeiXin("微信分享", online_Download_url, "我是微信分享", SendMessageToWX.Req.WXSceneFavorite);
								}

								@Override
								public void sharedToQQFriend(
										String online_Download_url) {
									
								}

								@Override
								public void sharedToQQZone(
										String online_Download_url) {
									
								}

								@Override
								public void sharedToSina(
										String online_Download_url) {
									
								}
					});
				}
			});
		} else if (groupPosition == (myApp.childList_groups_rm.size() + 4)) {//guide
			TextView guide = (TextView) convertView.findViewById(R.id.guide);
			String grouptitle = "<small><font color=\"#ff0000\">*注意：群号</font>是家庭唯一标识，家庭成员<font color=\"#ff0000\">注册并都加入这个群号</font>，才能互相分享实时位置。</font></small>";
			// Parsed as HTML so the red font and small tags render.
			guide.setText(Html.fromHtml(grouptitle));
		} else {
			convertView.setBackgroundColor(Color.rgb(220,220,220));
			TextView group = (TextView) convertView.findViewById(R.id.groupname);
			
			// The group header shows the short name in dark red, followed by the group ID in small
			// grey brackets, built as HTML.
			String grouptitle = "<font color=\"#c00000\">"+ getGroupDisplayNameSimple(groupPosition)+
					"</font><small><font color=\"#a0a0a0\">（"+
					myApp.childList_groups_rm.get(groupPosition-1).getGroupID()+
					"）</font></small>";
			group.setText(Html.fromHtml(grouptitle));
			
			ImageView imageNewLocCount = (ImageView) convertView
					.findViewById(R.id.groupIconAndNew); 

			List<GroupMemberInfo> lst_grpmember_rm = myApp.groupMemberCollection_rm 
					.get(myApp.childList_groups_rm.get(groupPosition - 1).getGroupID());
			// The new-location counts of all members are summed; for example, members with counts
			// 0, 2 and 0 give 2, which selects the "new" group icon.
			if (lst_grpmember_rm!=null){
				int newLocCount = 0;
				for (GroupMemberInfo member:lst_grpmember_rm){
					newLocCount += member.getNewLocCount();
				}
				if (newLocCount >= 1) 
					imageNewLocCount.setImageResource(R.drawable.group_new);
				else
					imageNewLocCount.setImageResource(R.drawable.group);
			} //end if (lst_grpmember_rm!=null)    			
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Safe to return true only because ids equal positions and the list is redrawn through
		// notifyDataSetChanged after data changes.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Creates the WeChat API object and registers the app ID with it; sendToWeiXin calls this on
	 * every share, so wxapi is set before the background thread uses it.
	 */
	private void initWx(){
		wxapi = WXAPIFactory.createWXAPI(context,
				"YOUR_WX_APP_ID",
				true);
		wxapi.registerApp("YOUR_WX_APP_ID");
	}
	
	//add share wx
	public void sendToWeiXin(final String title, final String online_Download_url, final String summary, final int wxScene){
		Log.i(TAG, "sendToWeiXin...");
		initWx();
		new Thread(){          			
			public void run() {
				// download the share image and send it to WeChat
				byte[] data = Util.getHtmlByteArray("http://assets.company.example/weixinshare.png");
				// If the download returns null, the share is dropped and only a log line is
				// written.
				if (data!=null){
					// The same bitmap serves as the full image and, converted to bytes by
					// bmpToByteArray, as the thumbnail.
					Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);  
					WXImageObject imgObj = new WXImageObject(bmp);  
					  
					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = imgObj;  
					msg.thumbData = Util.bmpToByteArray(bmp, true); 			        					        	
					SendMessageToWX.Req req = new SendMessageToWX.Req();  
					// The transaction string is fixed, so every share request carries the same
					// value.
					req.transaction = "supplier";
					req.message = msg;  
					// 0: session, 1: timeline, 2: favorite
					req.scene = wxScene;
					wxapi.sendReq(req); 
					LocApplication myApp = (LocApplication) context
							.getApplication();
					// Records on the shared application object that a WeChat action was started;
					// it is set from this background thread, after sendReq.
					myApp.WX_action_code=1;
					Log.i(TAG, "shareWeixin...");
				} else
					Log.i(TAG, "shareWeixin...data is null");												
			}
		}.start();
	}
}
