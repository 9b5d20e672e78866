/*
 * Opens the podcast preferences screen, finds its play-mode list preference inside the hosted
 * fragment, and checks three things. The summary and PodcastPreferences.getDefaultPlayMode both
 * follow the chosen value, starting at Stream. Up navigation finishes the activity.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void pickedPlayModeIsShownAndBecomesTheDefault() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored yet, the preference shows its Stream entry and the default mode is
        // STREAM.
        assertEquals("Stream", mode.getSummary());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // setValue persists the entry value, so the static getter reads DOWNLOAD_AND_PLAY right
        // away and the summary shows the matching label.
        mode.setValue("DOWNLOAD_AND_PLAY");
        assertEquals("Download and play", mode.getSummary());
        assertEquals(PlayerType.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));

        // android.R.id.home is the Up button's id, and handling it finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
