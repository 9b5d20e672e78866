package com.mivorio.dev453956.app976468;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * "Track info" from a list row's context menu, in every section: the progress dialog closes and
 * the info dialog shows the episode with what was fetched, a file's tags or a live stream's
 * listener stats.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreenTest extends SectionScreenTest<MivorioActivity> {
    private static final String EP = "http://localhost:8000/episodes/";
    private final int fileRow;
    private final String file;
    private final String description;
    private final String artist;
    /**
     * Row of a live stream, or -1 when the section has none to check.
     */
    private final int liveRow;

    /** Section, row of a remote or asset file, its data source, description and the artist shown, live stream row or -1. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> sections() {
        return Arrays.asList(new Object[][] {
            // 37451 shows no file tags: its file callback keeps artist, album and year blank.
            {Podcast37451.class, 0, EP + "37451-1.wav", "A calm start with the day's first thoughts.", null, 2},
            {Podcast37453.class, 0, EP + "37453-1.wav", "What to sow first and where.", "Artist", -1},
            {Podcast37458.class, 0, EP + "37458-1.wav", "Light, air and a little physics.", "Artist", -1},
            {Podcast37468.class, 0, EP + "37468-1.wav", "Flour, water, salt and time.", "Artist", -1},
            {Podcast37469.class, 0, "Podcast37469/podcast_playlist_976468_453956_37469/tone-1.wav",
                "A short walk to the old town gate.", "Artist", 2},
            {Podcast37470.class, 2, "Podcast37470/podcast_playlist_976468_453956_37470/intro.wav", "A short introduction.", "Artist", -1},
            {Podcast37471.class, 0, EP + "37471-1.wav", "Strings for a quiet evening.", "Artist", -1},
            {Podcast37472.class, 0, EP + "37472-1.wav", "Driving along the coast.", "Artist", -1},
        });
    }

    @SuppressWarnings("unchecked")
    public TrackInfoScreenTest(Class<?> list, int fileRow, String file, String description, String artist, int liveRow) {
        // The section class comes in untyped from the parameter table, hence the unchecked cast.
        super((Class<MivorioActivity>) list, null);
        this.fileRow = fileRow;
        this.file = file;
        this.description = description;
        this.artist = artist;
        this.liveRow = liveRow;
    }

    @Test
    public void showsTheEpisodeWithItsFetchedTagsAndStreamStats() {
        // Any asset the screen opens is read as this section's file.
        DataSource.setFileDescriptorTransform((fd, offset) -> file);
        ShadowMediaMetadataRetriever.addMetadata(file, METADATA_KEY_ARTIST, "Artist");
        Dialog info = trackInfo(fileRow);
        // The dialog's title must equal the title shown in the list row it was opened from.
        assertEquals(text(row(fileRow), R.id.title_text), shown(info, R.id.title_text));
        assertEquals(description, shown(info, R.id.description_text));
        // A null artist means the artist view must be hidden, as for 37451.
        assertEquals(artist, shown(info, R.id.artist_text));
        if (liveRow >= 0) {
            assertTrue(shown(trackInfo(liveRow), R.id.shoutcast_text).contains(host.app.getString(R.string.metadata_current_listeners, 3, 9)));
            // A stream server that cannot be reached gives no stats: only the title and description show.
            web.close();
            assertNull(shown(trackInfo(liveRow), R.id.shoutcast_text));
        }
    }

    /** Picks Track info on the row, checks that the progress dialog (3) is gone and gives the info dialog (2), showing. */
    private Dialog trackInfo(int row) {
        // pick must report that the menu item was handled.
        assertTrue(pick(row, R.string.audio_context_menu_track_info));
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        // Robolectric prepares a managed dialog only when it creates it, so the next fetch gets a new one.
        screen.removeDialog(2);
        return info;
    }

    /** The text of the dialog's view with this id, or null when that view is hidden. */
    private static String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Assumes the view exists and is a TextView; any visibility other than VISIBLE counts as
        // hidden.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }
}
