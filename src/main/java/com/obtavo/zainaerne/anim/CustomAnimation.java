/*
 * Base activity that fills the content frame with a sample list fragment and installs a canvas
 * transformer, given by each subclass's constructor along with a title resource, on the sliding
 * menu's behind view. onCreate applies the transformer after the layout and fragment are in place.
 */
package com.obtavo.zainaerne.anim;

import android.os.Bundle;

import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.BaseActivity;
import com.obtavo.zainaerne.activity.SampleListFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Abstract base class for sample activities providing custom animations
 */
public abstract class CustomAnimation extends BaseActivity {

	private SlidingMenu.CanvasTransformer mTransformer;
	
	public CustomAnimation(int titleRes, SlidingMenu.CanvasTransformer transformer) {
		super(titleRes);
		mTransformer = transformer;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, new SampleListFragment())
                .commit();
        
        SlidingMenu sm = getSlidingMenu();
        setSlidingActionBarEnabled(true);
        // A scroll scale of zero stops the behind view from scrolling with the content, so only
        // the transformer moves it.
        sm.setBehindScrollScale(0);
        sm.setBehindCanvasTransformer(mTransformer);
    }
}
