/*
 * Base screen that sets up a centered custom action bar, a left sliding menu holding a list
 * fragment, and two title icons that open the primary or secondary menu. In onCreate it registers
 * its Handler with the network thread shared through the application. That thread posts messages
 * that swap the right icon, open the secondary menu or show an invitation dialog. onDestroy
 * unregisters the handler and drops any pending messages. Subclasses pass a title resource to the
 * constructor, which onCreate reads.
 */
package com.obtavo.zainaerne.activity;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtavo.zainaerne.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class BaseActivity extends SlidingFragmentActivity{
	LocApplication myApp;
	private int mTitleRes;
	protected Fragment mFrag;
	TextView titleView = null;
	ImageView rightIcon = null;
	
	NetDBHandlerThread netdbThread;
	private static final String TAG="BaseActivity";
	private BaseActivity activity;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        // 使用自定义的居中标题视图
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ViewGroup vgTemp = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.actionbar_custom_title_view_centered, null);
		getActionBar().setCustomView(vgTemp);
		getActionBar().setHomeButtonEnabled(true);
        setTitle(mTitleRes);
        activity = this;
        
        setBehindContentView(R.layout.menu_frame);
        // On first creation a new menu fragment is added; after recreation the fragment manager
        // has already restored it, so it is looked up instead of being added a second time.
        if (savedInstanceState == null) {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            mFrag = new SampleListFragment();
            t.replace(R.id.menu_frame, mFrag);
            t.commit();
        } else {
            mFrag = (ListFragment)this.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        }
        
        // customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        
        // 显示返回键
        getActionBar().setDisplayHomeAsUpEnabled(true);
		
		//修改Logo图标
		getActionBar().setLogo(R.drawable.setting1);
		Drawable actionBackgroundDrawable = getResources().getDrawable(R.drawable.actionbartitle2);
        getActionBar().setBackgroundDrawable(actionBackgroundDrawable);
        
        myApp = (LocApplication) this.getApplication();
        netdbThread = myApp.getNetdbThread();
        // The handler is a field initializer, so it already exists here; from now on the shared
        // thread can post to this screen.
        netdbThread.setBaseActivityHandler(mHandler);
        
		//获取左侧图标事件响应处理
        ImageView leftIcon = (ImageView) vgTemp.findViewById(R.id.lefticon);
		// titleView is only assigned here, so setBarTitle must not be called before onCreate has
		// run.
		titleView = (TextView) vgTemp.findViewById(R.id.title);//可通过setBarTitle设置标题名称
		leftIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getSlidingMenu().showMenu(true);
			}
		});
		rightIcon = (ImageView) vgTemp.findViewById(R.id.righticon);
		rightIcon .setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getSlidingMenu().showSecondaryMenu(true);
			}
		});
		Log.i(TAG, "onCreate...");
    }

    @Override
    protected void onDestroy() {
        // The thread's notifications no longer reach this closed screen.
        netdbThread.unsetBaseActivityHandler(mHandler);
        // Passing null clears every pending message, so nothing queued before unregistering runs
        // against this destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    
    public BaseActivity(int titleRes) {
        mTitleRes = titleRes;
    }
    
    public void setBarTitle(String myTitle)
    {
    	Log.i(TAG, "setBarTitle: " + myTitle);
    	// Both anonymous-user names map to the same label; a null title falls through to the last
    	// branch and is set as is.
    	if(myTitle != null && myTitle.equals("anonymous")){
    		titleView.setText("未注册");
    	}else if(myTitle != null && myTitle.equals("匿名用户")){
    		titleView.setText("未注册");
    	}else{
    		titleView.setText(myTitle);
    	}
    }
    
    final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// 19: new message count notification
			if(msg.what == 19){
				int newCount = msg.getData().getInt("newmsg_count");
				Log.i(TAG, "mHandler NETDB_NOTIFY_BASEACTIVITY_NEWCOUNT " + newCount);
				// The new-message icon shows when the count is positive or the user is
				// "anonymous", so a count of 0 with the user "anonymous" still shows it.
				if(newCount>0 || myApp.getUsername().equals("anonymous")){
					rightIcon.setImageResource(R.drawable.zainaerne_newmsg);
				}else{
					rightIcon.setImageResource(R.drawable.rightmenu1);
				}
			}else if(msg.what == 52 ||
					msg.what == 54){
				// Codes 52 and 54 both open the right-hand menu, as tapping the right icon does.
				getSlidingMenu().showSecondaryMenu(true);
			}else if(msg.what == 20){
				// 20: new invitation notification
				Log.i(TAG, "NETDB_NOTIFY_BASEACTIVITY_NEWINVITE !!!!!!!!!!!!!!!!!!!!!");
				// Inside the Handler, this is the Handler, so the activity field supplies the
				// context for the dialog.
				CustomDialog.Builder builder = new CustomDialog.Builder(activity);
								String content = msg.getData().getString("content");
				builder.setMessage(content);
				builder.setTitle("收到亲友邀请");
				builder.setPositiveButton("确定",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				
				// The dialog's only button just dismisses it.
				builder.create().show();
				
			}
		}
	};
}
