/*
 * Hosts the preference screen in an activity whose toolbar serves as the action bar, and exposes
 * the stored default play mode to other code.
 */
package com.mivorio.dev453956.app976468;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
	protected Toolbar toolbar;

	/**
	 * Falls back to STREAM when nothing is stored. A stored name that matches no PlayerType
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	public static PlayerType getDefaultPlayMode(Context context)
	{
		PlayerType playerMode = PlayerType.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null)
		{
			String playerModeName = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
			playerMode = PlayerType.valueOf(playerModeName);
		}
		return playerMode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);
		// The fragment is placed in the podcast_pref_content container each time the activity is
		// created.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		// The toolbar is optional; without it the activity's existing action bar, if any, is
		// configured instead.
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (toolbar != null)
			setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			// Shows the up arrow, which onOptionsItemSelected handles by finishing this activity.
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up simply closes the screen and returns to whatever started it; the item still
				// goes to super afterwards.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Passes this activity to AdLoader.release every time it stops, not only when it is
		// destroyed.
		AdLoader.release(this);
	}
}
