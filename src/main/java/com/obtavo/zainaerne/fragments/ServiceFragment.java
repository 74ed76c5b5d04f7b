/*
 * Shows a feedback form with contact and comment fields and a back button, and expects to be
 * hosted by MapShowActivity, which onCreateView casts getActivity() to. The back button swaps the
 * activity's content to the Baidu or Gaode map fragment that matches the app's current map
 * selection. Submit checks connectivity and comment length, then hands the username, contact and
 * comments to the app's netdb thread as message 13.
 */
package com.obtavo.zainaerne.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obtavo.zainaerne.R;
import com.obtavo.zainaerne.activity.LocApplication;
import com.obtavo.zainaerne.activity.MapShowActivity;
import com.obtavo.zainaerne.activity.NetDBHandlerThread;
import com.obtavo.zainaerne.activity.Util;

public class ServiceFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    LocApplication myApp = null;
    MapShowActivity mapAct = null;

    /**
     * @return A new instance of fragment ServiceFragment.
     */
    public static ServiceFragment newInstance() {
        return new ServiceFragment();
    }

    /**
     * Stores both values under ARG_PARAM1 and ARG_PARAM2 in the arguments bundle, which onCreate
     * reads back into mParam1 and mParam2.
     */
    public static ServiceFragment newInstance(String param1, String param2) {
        ServiceFragment fragment = new ServiceFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ServiceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_service, container, false);
        Button goback = (Button)rootView.findViewById(R.id.goback);
        Button submitComment = (Button)rootView.findViewById(R.id.submitComment);
        final EditText contact = (EditText)rootView.findViewById(R.id.contact);
        final EditText comments = (EditText)rootView.findViewById(R.id.comments);
        
        // Any host other than MapShowActivity makes this cast throw ClassCastException.
        mapAct = (MapShowActivity)getActivity();
        myApp = (LocApplication)mapAct.getApplication();
        
        goback.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Only "baidu" and "gaode" switch content, each with the current user's name and
    			// display name; "google" or any other value leaves the screen as it is.
    			if (!myApp.getCurMapSel().equals("google")) {
    				if (myApp.getCurMapSel().equals("baidu")) {
                        mapAct.switchContent(new BDMapShowFragment(myApp.getCurFUsername(), myApp.getCurUserDisplayName(), 0), "baidu_map");
    				}
    				else if (myApp.getCurMapSel().equals("gaode")) {
                        mapAct.switchContent(new GDMapShowFragment(myApp.getCurFUsername(), myApp.getCurUserDisplayName(), 0), "gaode_map");
    				}
    			}
    		}
        });

        submitComment.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			String contactS = contact.getText().toString();
    			String commentsS = comments.getText().toString();
    			
    			if (NetDBHandlerThread.isNetworkAvailable() == true) {
    				// For example, a 9-character comment shows the toast with count 9 and nothing
    				// is sent; an empty comment fails the same way.
    				if (commentsS.equals("") || (commentsS.length() < 10)) {
    	            	// The toast is shown only while the app is in the foreground.
    	            	if (Util.isAppForeground(getActivity().getBaseContext()) == true) {
    	        			Toast.makeText(getActivity().getBaseContext(), "意见内容需要长于10个字符, 小于200字符，目前字符数: "+commentsS.length(), Toast.LENGTH_LONG).show();
    	            	}
    					return;
    				}
    				// Message 13 carries only a data bundle; the network request happens on the
    				// netdb thread.
    				Message msg = new Message();
    				msg.what = 13;
    				Bundle data = new Bundle();
    				data.putString("username", myApp.getCurFUsername());
    				data.putString("contact", contactS);
    				data.putString("comments", commentsS);
    				msg.setData(data);
    				myApp.getNetdbThread().sendMessage(msg);
    			}
    			else {
	            	// With no network nothing is sent; the toast appears only in the foreground.
	            	if (Util.isAppForeground(getActivity().getBaseContext()) == true) {
		        		Toast.makeText(getActivity().getBaseContext(), "请连接网络", Toast.LENGTH_LONG).show();
		    			return;
	    			}
    			}
    		}
        });

        return rootView;
    }

    /**
     * Forwards the Uri to mListener and does nothing while mListener is null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
