package com.mivorio.dev453956.app976468;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows podcast preferences and, while resumed, keeps each list preference's summary equal to its
 * chosen entry.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public final void a()
	{
		if (this.a_4 == null)
		{
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		// Inflate the preference screen and install it, scheduling a rebind when it changed
		PreferenceScreen screen = this.a_4.a(d_3, b());
		PreferenceManager preferenceManager = this.a_4;
		boolean screenChanged;
		if (screen != preferenceManager.c)
		{
			if (preferenceManager.c != null)
			{
				preferenceManager.c.l();
			}
			preferenceManager.c = screen;
			screenChanged = true;
		}
		else
		{
			screenChanged = false;
		}
		if (screenChanged && screen != null)
		{
			b = true;
			if (c && !e.hasMessages(1))
			{
				e.obtainMessage(1).sendToTarget();
			}
		}
		// Looked up after the screen is installed. onResume dereferences this field, so the screen
		// must define this key.
		playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshed on resume because changes made while paused are not delivered: the listener is
		// unregistered in onPause.
		playModePreference.a((CharSequence)playModePreference.f().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		// Only list preferences get their summary updated. A key not on this screen yields null,
		// which fails the instanceof test.
		Preference pref = a(key);
		if (pref instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference)pref;
			pref.a(listPref.f());
		}
	}
}
