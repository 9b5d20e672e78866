/*
 * Inflates the preference screen and keeps list preferences showing their chosen entry as summary,
 * listening for changes only while the fragment is resumed.
 */
package com.mivorio.dev453956.app976468;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		addPreferencesFromResource(R.xml.podcast_preferences);
		// DEFAULT_PLAY_MODE is the same key PodcastPreferences.getDefaultPlayMode reads.
		playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			// Paired with registration in onResume so changes are reported only while visible.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshes the summary on resume to catch changes made while no listener was registered.
		playModePreference.setSummary((CharSequence)playModePreference.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		// Other preference types are ignored.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference)pref;
			pref.setSummary(listPref.getEntry());
		}
	}
}
