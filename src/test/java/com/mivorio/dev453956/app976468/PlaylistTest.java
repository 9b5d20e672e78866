/*
 * Tests the Playlist model directly, with no screen involved. The tests cover building a section
 * from its resource arrays, saving it to a private JSON file and reading it back, the index and
 * identity rules, and how advance and previous move the current index under each repeat and
 * shuffle mode. Every test starts from fixedSection, so each works on a fresh three-item playlist
 * (two asset files, then a live stream). Only the Robolectric application is shared between tests.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The application supplies the resources, the bundled assets and the private files directory
     * that save and open work with.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Section 37469 as its screen builds it: two asset files and a live stream. */
    private Playlist fixedSection() {
        Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, R.array.Podcast37469_track_files,
                R.array.Podcast37469_track_titles, R.array.Podcast37469_track_descriptions, R.array.Podcast37469_track_types);
        // Path and detail class are set between fromResources and build; the first test expects
        // ownerName to come out as the simple class name.
        builder.path = "Podcast37469/podcast_playlist_976468_453956_37469";
        builder.detailActivityClassName = "com.mivorio.dev453956.app976468.Podcast37469_Episode";
        return builder.build();
    }

    @Test
    public void sectionsBuildFromTheirArrays() throws Exception {
        // Section 37451's type and file arrays are expected to be expandable, while 37469's fixed
        // list of assets and a stream is not.
        assertTrue(Playlist.isExpandable(app, R.array.Podcast37451_track_types, R.array.Podcast37451_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Podcast37469_track_types, R.array.Podcast37469_track_files));
        Playlist playlist = fixedSection();
        assertEquals(3, playlist.size());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Podcast37469_Episode", playlist.ownerName);
        AudioItem asset = playlist.getItem(0);
        assertEquals("Old Town Gate", asset.title);
        assertTrue(asset.isAsset() && !asset.isDownloadable());
        // The asset's url is relative: only when joined to the playlist folder does it open as a
        // non-empty asset file.
        assertTrue(app.getAssets().openFd(playlist.folder + "/" + asset.url).getLength() > 0);
        assertTrue(playlist.getItem(2).type.isLiveStream());
    }

    @Test
    public void savedPlaylistReadsBackWithWhatScreensUse() throws Exception {
        Playlist playlist = fixedSection();
        AudioItem item = playlist.getItem(1);
        item.artist = "Guide";
        item.album = "Season 1";
        item.date = "Fri, 07 Mar 2025 17:00:00 +0000";
        item.duration = 1665;
        // The clock is read just before save, so the stored timestamp can be bounded on both
        // sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app, "Podcast37469_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A fresh loader reads the file back; open also fills in the timestamp checked next.
        loader.open(app, "Podcast37469_playlist.json");
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.readPlaylist(app);
        // Identity fields are joined into one string, so any mismatch shows in a single failure
        // message.
        assertEquals(playlist.id + playlist.folder + playlist.ownerClassName + playlist.ownerName,
                read.id + read.folder + read.ownerClassName + read.ownerName);
        assertEquals(3, read.size());
        assertTrue(read.getItem(2).isLiveStream());
        AudioItem copy = read.getItem(1);
        assertTrue(copy.isAsset());
        // The metadata set above must survive the round trip next to the url, title and
        // description loaded from the arrays.
        assertEquals("tone-2.wav River Bridges The bridges along the river. Guide Season 1 Fri, 07 Mar 2025 17:00:00 +0000 1665",
                copy.url + " " + copy.title + " " + copy.description + " " + copy.artist + " " + copy.album + " " + copy.date + " " + copy.duration);
    }

    @Test
    public void indexRules() {
        Playlist playlist = fixedSection();
        // Valid indices run from 0 to size - 1, so for three items -1 and 3 fail while 0 and 2
        // pass. getItem past the end returns null instead of throwing.
        assertFalse(playlist.isValidIndex(-1) || playlist.isValidIndex(3));
        assertTrue(playlist.isValidIndex(0) && playlist.isValidIndex(2));
        assertNull(playlist.getItem(3));
        AudioItem item = playlist.getItem(1);
        // The parcel round trip yields a separate AudioItem holding the same data.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // indexOf does not find the copy even though its data matches, while indexOfUrl finds it
        // at 1 through its url.
        assertEquals(1, playlist.indexOf(item));
        assertEquals(-1, playlist.indexOf(copy));
        assertEquals(1, playlist.indexOfUrl(copy.url));
        assertEquals(-1, playlist.indexOfUrl("other.wav"));
        assertTrue(item.isSameAs(copy) && AudioItem.isSameTrack(copy, item));
        // The empty item matches in neither direction, and a null argument gives false rather than
        // an exception.
        assertFalse(AudioItem.empty().isSameAs(item) || item.isSameAs(AudioItem.empty()) || item.isSameAs(null));
        Playlist reloaded = fixedSection();
        // A second build from the same arrays counts as the same playlist but not as equal; a null
        // playlist is never the same.
        assertTrue(playlist.isSamePlaylist(reloaded));
        assertFalse(playlist.isEqual(reloaded) || playlist.isSamePlaylist(null));
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = fixedSection();
        // With repeat OFF, a manual advance from the last index 2 stays at 2. With ALL_TRACKS it
        // wraps 2 to 0, and previous wraps 0 back to 2.
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK does not pin manual moves: previous goes from 2 to 1, and from 0 it stays at 0
        // instead of wrapping.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With shuffle on and repeat off, every one of 20 manual advances must land on a valid
        // index other than the current one, even with only three items.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
            assertNotEquals(before, playlist.getCurrentIndex());
        }
    }
}
