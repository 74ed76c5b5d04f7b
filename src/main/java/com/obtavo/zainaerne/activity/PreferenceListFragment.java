/*
 * Shows the settings screen inside the map screen's support-library content area by nesting a
 * platform PreferenceFragment, `Prefs`, in this fragment's frame through the activity's platform
 * FragmentManager. The outer fragment adds `Prefs` under PREFS_TAG when its activity is created
 * and removes it when its view goes, so the two fragment managers stay in step. `Prefs` turns the
 * chosen pause span into an absolute time under `pause_until` and shows it as the preference
 * summary. When it pauses, it pushes the settings to the bound service through MapShowActivity.
 */
package com.obtavo.zainaerne.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtavo.zainaerne.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Settings (res/xml/preferences.xml, default SharedPreferences) as a support Fragment for the map
 * screen's content: it holds the platform PreferenceFragment `Prefs` in its frame. `pause_until` is
 * kept as a long (epoch ms, 0 = no pause) computed from the chosen span.
 */
public class PreferenceListFragment extends Fragment {
	private static final String TAG = "PreferenceListFragment";
	/**
	 * Tag under which `Prefs` sits in the platform FragmentManager; both the add and the removal
	 * look it up by this tag, so they must use the same value.
	 */
	private static final String PREFS_TAG = "ui_prefs";

	/**
	 * An activity that implements this is handed the inflated preference screen and its XML id
	 * once `Prefs` has loaded it in Prefs.onCreate.
	 */
	public interface OnPreferenceAttachedListener {
		void onPreferenceAttached(PreferenceScreen root, int xmlId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ui_preference, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		android.app.FragmentManager fm = getActivity().getFragmentManager();
		// Any removal and the add go in one transaction, so after a re-creation only the new
		// `Prefs` is in the frame under the tag.
		android.app.FragmentTransaction t = fm.beginTransaction();
		android.app.Fragment old = fm.findFragmentByTag(PREFS_TAG); // restored without its frame
		if (old != null)
			t.remove(old);
		t.add(R.id.ui_pref_frame, new Prefs(), PREFS_TAG).commit();
	}

	@Override
	public void onDestroyView() {
		android.app.FragmentManager fm = getActivity().getFragmentManager();
		android.app.Fragment f = fm.findFragmentByTag(PREFS_TAG);
		// isDestroyed is checked because the activity's manager may already be torn down when this
		// view goes at activity exit; commitAllowingStateLoss lets the removal run even after the
		// state was saved.
		if (f != null && !fm.isDestroyed())
			fm.beginTransaction().remove(f).commitAllowingStateLoss();
		super.onDestroyView();
	}

	public static class Prefs extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			Preference pause = findPreference("pause_until");
			pause.setOnPreferenceChangeListener(this);
			// The summary is set from the stored value at once, because onPreferenceChange only
			// runs on a later change; a missing value reads as 0, no pause.
			showPause(pause, getPreferenceManager().getSharedPreferences().getLong("pause_until", 0));
			if (getActivity() instanceof OnPreferenceAttachedListener)
				((OnPreferenceAttachedListener) getActivity()).onPreferenceAttached(getPreferenceScreen(), R.xml.preferences);
		}

		/** Leaving the settings hands the values to the running BGService (the map choice waits for the next start). */
		@Override
		public void onPause() {
			super.onPause();
			if (getActivity() instanceof MapShowActivity && ((MapShowActivity) getActivity()).mBound)
				((MapShowActivity) getActivity()).setConfigParemeters();
		}

		@Override
		public boolean onPreferenceChange(Preference p, Object value) {
			// The chosen value is a span in milliseconds held as a string, and 0 clears the pause;
			// e.g. "3600000" chosen at time T stores T + 3600000.
			long span = Long.parseLong((String) value);
			long until = span == 0 ? 0 : System.currentTimeMillis() + span;
			Log.i(TAG, "pause_until " + until);
			p.getSharedPreferences().edit().putLong("pause_until", until).apply();
			showPause(p, until);
			return true;
		}

		/**
		 * A time already past reads as 未暂停, the same as 0, so an expired pause needs no clearing
		 * here.
		 */
		private static void showPause(Preference p, long until) {
			p.setSummary(until > System.currentTimeMillis()
					? "暂停至 " + new SimpleDateFormat("MM-dd HH:mm").format(new Date(until)) : "未暂停");
		}
	}
}
