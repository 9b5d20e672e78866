/*
 * Keeps a section's ordered AudioItems with a current index and repeat and shuffle modes, and
 * moves that index on skip and previous. Builder makes one from resource arrays, PlaylistExpander
 * fetches RSS feeds to replace feed tracks by their episodes, and PlaylistLoader writes a playlist
 * to a JSON file and reads it back. The expander and loader keep a volatile LoaderState that
 * another thread may set to CANCELLED; their loops poll it, and their finishing steps only turn
 * RUNNING into FINISHED or FAILED, so a cancel is never overwritten.
 */
package com.mivorio.dev453956.app976468;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * A section's tracks and the index of the current one. A screen and AudioService share one
 * instance, so the index, the repeat and shuffle modes and the playback state seen by the rows stay
 * in step with the service.
 */
public class Playlist {

    public static enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public static enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Why advance() is called: MANUAL is a skip, which ONE_TRACK does not hold on the current track. */
    public static enum AdvanceMode {
        MANUAL
    }

    /** MANUAL: the playlist is written only when its PlaylistManager is sent SAVE. */
    public static enum PlaylistSaveMode {
        MANUAL
    }

    /**
     * One generator serves every playlist's shuffle.
     */
    private static final Random random = new Random();

    /** Also the Builder's path; a reloaded or expanded copy keeps it. */
    public String id;
    public String title;
    /** Asset sub-folder: an asset item opens as folder + "/" + url. */
    public String folder;
    /** The episode screen class that may adopt this playlist from the service, and its simple name. */
    public String ownerClassName;
    public String ownerName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Kept up to date by AudioService; never null, since screens store its name. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Fixed at construction; builders pass in their own copies, so later additions on their side
     * do not show here.
     */
    private final List<AudioItem> items;
    private int currentIndex;

    /** The first item is current, or none (-1) when there are no items. */
    private Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Called by the list screens before they compare the service's playlist with theirs. Playlists
     * keep no shared state, so there is nothing to prepare.
     */
    public static void prepare() {
    }

    /**
     * True when one of the section's tracks is a podcast feed, which PlaylistExpander expands. Only
     * the types array is read; the parallel files array is not needed.
     */
    public static boolean isExpandable(Context ctx, int trackTypesResId, int trackFilesResId) {
        for (String type : ctx.getResources().getStringArray(trackTypesResId)) {
            // A type string that is no AudioItem.Type name makes valueOf throw
            // IllegalArgumentException; the loop stops at the first FEED.
            if (AudioItem.Type.valueOf(type) == AudioItem.Type.FEED)
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null when index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: an index outside the list makes getCurrentItem return null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /** Index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a url never match, and a null url argument matches nothing.
            if (items.get(i).url != null && items.get(i).url.equals(url))
                return i;
        }
        return -1;
    }

    /** The same logical playlist: a separately loaded or expanded copy of this list counts. */
    public boolean isSamePlaylist(Playlist other) {
        // Ids are compared with Objects.equals, so two playlists with null ids also count as the
        // same.
        return other != null && Objects.equals(id, other.id);
    }

    /** The same instance. */
    public boolean isEqual(Object o) {
        return this == o;
    }

    /**
     * Moves to another track: a random other one when shuffling, else the next one. Past the last
     * track it wraps to the first under ALL_TRACKS and stays on the last otherwise.
     */
    public void advance(AdvanceMode mode) {
        int size = items.size();
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // Shuffle picks among the other tracks: with 5 tracks and current 2, nextInt(4) gives
            // 0 to 3, and values from 2 up shift by one to 3 and 4, so 2 is never chosen; with no
            // current track every index may come.
            int next = random.nextInt(currentIndex < 0 ? size : size - 1);
            currentIndex = currentIndex >= 0 && next >= currentIndex ? next + 1 : next;
        } else if (currentIndex < size - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /** Moves to the track before; before the first it wraps to the last under ALL_TRACKS only. */
    public void previous() {
        // Previous always steps back in list order, even while shuffling.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Shared by Builder, PlaylistExpander and PlaylistLoader to set the fields the constructor
     * does not take.
     */
    private static void copyOwner(Playlist playlist, String folder, String ownerClassName, String ownerName) {
        playlist.folder = folder;
        playlist.ownerClassName = ownerClassName;
        playlist.ownerName = ownerName;
    }

    /** Builds a section's playlist on the UI thread, from its resource arrays or empty. */
    public static class Builder {
        /** "PodcastNNNNN/podcast_playlist_…": the playlist's id and its asset folder. */
        public String path;
        /** Full class name of the section's episode screen. */
        public String detailActivityClassName;
        public PlaylistSaveMode saveMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context ctx) {
        }

        /** Adds one item per entry of the four parallel arrays (types are AudioItem.Type names). */
        public Builder fromResources(Context ctx, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            // The four arrays are parallel: entry i of each describes one track, and an array
            // shorter than files throws ArrayIndexOutOfBoundsException.
            Resources res = ctx.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // The copy lets the builder go on adding without changing a built playlist; the title
            // stays null and path serves as both id and folder.
            Playlist playlist = new Playlist(path, null, new ArrayList<AudioItem>(items));
            // The owner name is the simple class name: "com.example.EpisodeActivity" gives
            // "EpisodeActivity"; with no dot, lastIndexOf gives -1 and the whole name is kept.
            // detailActivityClassName must be set before build.
            copyOwner(playlist, path, detailActivityClassName,
                    detailActivityClassName.substring(detailActivityClassName.lastIndexOf('.') + 1));
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }
    }

    /**
     * Builds an expanded playlist on a PlaylistManager's worker thread: each podcast feed track
     * becomes one item per feed entry with an enclosure, other tracks are taken as they are.
     * cancel() may be called from another thread.
     */
    public static class PlaylistExpander {
        public String folder;
        public String ownerClassName;
        public String ownerName;

        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel() from another thread is seen by the feed loops.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Fetches the feeds; afterwards build() gives the playlist, or null if this failed or was cancelled. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // An expander cancelled before it started reads nothing and stays cancelled.
            if (state == PlaylistLoader.LoaderState.CANCELLED)
                return this;
            state = PlaylistLoader.LoaderState.RUNNING;
            boolean ok = false;
            try {
                // The cancel flag is checked before each track, and inside readFeed before each
                // parser event.
                for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
                    AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                    if (type == AudioItem.Type.FEED) {
                        // A feed track adds nothing itself; readFeed appends one item per episode
                        // in its place, keeping the track order.
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // Reached also when a cancel stopped the loop; finally then leaves CANCELLED as it
                // is.
                ok = true;
            } catch (IOException | XmlPullParserException | IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                if (state == PlaylistLoader.LoaderState.RUNNING)
                    state = ok ? PlaylistLoader.LoaderState.FINISHED : PlaylistLoader.LoaderState.FAILED;
            }
            return this;
        }

        /** Reads an RSS 2.0 feed: each <item> with an <enclosure> becomes a remote file item. */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            // 30 s to connect and 60 s between reads; a non-2xx answer throws before any parsing.
            HttpURLConnection connection = HttpDownloader.openConnection(url, null, null, 30000, 60000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, plain RSS elements have the empty namespace, which tells
                // them apart from iTunes elements of the same local name.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take it from the XML declaration or the bytes.
                parser.setInput(in, null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && state != PlaylistLoader.LoaderState.CANCELLED; event = parser.next()) {
                    // getName is null for text events, so names are compared as
                    // "item".equals(name).
                    String name = parser.getName();
                    boolean rss = "".equals(parser.getNamespace());
                    if (event == XmlPullParser.START_TAG && rss && "item".equals(name)) {
                        // Only <item> opens an item; channel-level <title> and <description>
                        // arrive while item is null and are skipped.
                        item = new AudioItem();
                        item.type = AudioItem.Type.REMOTE_FILE;
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        // The enclosure's url attribute becomes the item's url; for the text
                        // elements, nextText reads the content and leaves the parser on the end
                        // tag, which the next loop step passes. iTunes duration text goes through
                        // parseDuration.
                        if (rss && "enclosure".equals(name))
                            item.url = parser.getAttributeValue(null, "url");
                        else if (rss && "title".equals(name))
                            item.title = parser.nextText();
                        else if (rss && "description".equals(name))
                            item.description = parser.nextText();
                        else if (rss && "pubDate".equals(name))
                            item.date = parser.nextText();
                        else if (ITUNES.equals(parser.getNamespace()) && "duration".equals(name))
                            item.duration = parseDuration(parser.nextText());
                    } else if (event == XmlPullParser.END_TAG && rss && "item".equals(name)) {
                        // An item without an enclosure url is dropped.
                        if (item.url != null)
                            items.add(item);
                        item = null;
                    }
                }
            } finally {
                // The connection closes after the stream whether parsing finished, failed or was
                // cancelled.
                connection.disconnect();
            }
        }

        /** Seconds from "ss", "mm:ss" or "h:mm:ss". */
        private static int parseDuration(String text) {
            String trimmed = text.trim();
            if (trimmed.isEmpty())
                return 0;
            double seconds = 0;
            for (String part : trimmed.split(":")) {
                // Each part multiplies the total so far by 60: "1:02:03" gives (1*60+2)*60+3 =
                // 3723. A part that is not a number throws NumberFormatException, an
                // IllegalArgumentException, which addTracks catches so the whole expansion fails.
                seconds = seconds * 60 + Double.parseDouble(part);
            }
            // Fractions such as "12.5" are read and then truncated to 12.
            return (int) seconds;
        }

        public Playlist build() {
            // Only a finished run builds; pending, running, failed and cancelled expanders give
            // null.
            if (state != PlaylistLoader.LoaderState.FINISHED)
                return null;
            Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
            // folder and the owner fields must be set on the expander before build, as they are
            // copied from its public fields.
            copyOwner(playlist, folder, ownerClassName, ownerName);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files dir and reads it back. The file holds
     * {"timestamp": save time in ms, "playlist": {...}}. Reading is in two steps: open() reads the
     * file and its timestamp, so the caller can reject a stale file before readPlaylist().
     * Setting state to CANCELLED from another thread stops a running open().
     */
    public static class PlaylistLoader {
        public static enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Public and volatile: another thread cancels by setting CANCELLED here.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by a successful open() and read by readPlaylist().
         */
        private JSONObject json;

        public PlaylistLoader() {
            // A loader with no playlist can only read; save needs the one-argument constructor.
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file, IOException for an unreadable one. */
        public void open(Context ctx, String filename) throws IOException {
            // A loader cancelled before open() returns without reading, leaving json unset.
            if (state == LoaderState.CANCELLED)
                return;
            state = LoaderState.RUNNING;
            boolean ok = false;
            // The file is decoded as UTF-8, matching the bytes save() writes.
            try (Reader reader = new InputStreamReader(ctx.openFileInput(filename), "UTF-8")) {
                StringBuilder text = new StringBuilder();
                char[] buffer = new char[4096];
                // The cancel flag is checked before each block of up to 4096 chars.
                for (int n; state != LoaderState.CANCELLED && (n = reader.read(buffer)) != -1; ) {
                    text.append(buffer, 0, n);
                }
                // A cancel during reading skips parsing; end() then keeps CANCELLED.
                if (state == LoaderState.CANCELLED)
                    return;
                json = new JSONObject(text.toString());
                // A file without a timestamp fails here with JSONException, rethrown as
                // IOException.
                timestamp = json.getLong("timestamp");
                ok = true;
            } catch (JSONException e) {
                throw new IOException("Unreadable playlist file " + filename, e);
            } finally {
                // end() runs on every exit, so any exception leaves FAILED unless a cancel came
                // first.
                end(ok);
            }
        }

        /** The playlist of the opened file, with its first item current. */
        public Playlist readPlaylist(Context ctx) throws IOException {
            // Needs a successful open() first, since it reads the JSON that open() kept.
            try {
                JSONObject p = json.getJSONObject("playlist");
                JSONArray array = p.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // An unknown type name throws IllegalArgumentException, reported like
                    // malformed JSON as IOException.
                    AudioItem item = new AudioItem(text(o, "url"), text(o, "title"), text(o, "description"),
                            AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = text(o, "artist");
                    item.album = text(o, "album");
                    item.date = text(o, "date");
                    // duration must be present as an int, which save() always writes.
                    item.duration = o.getInt("duration");
                    items.add(item);
                }
                // Repeat and shuffle modes and playback state are not in the file, so a read
                // playlist starts with OFF, SEQUENTIAL and Stopped, and at its first item.
                Playlist result = new Playlist(text(p, "id"), text(p, "title"), items);
                copyOwner(result, text(p, "folder"), text(p, "ownerClassName"), text(p, "ownerName"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context ctx, String filename) throws IOException {
            // Unlike open(), save() starts even on a cancelled loader and makes it RUNNING.
            state = LoaderState.RUNNING;
            boolean ok = false;
            try {
                JSONArray array = new JSONArray();
                // Reads the playlist's private items list directly, which the nesting in Playlist
                // allows.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("date", item.date)
                            .put("duration", item.duration));
                }
                JSONObject p = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                        .put("ownerName", playlist.ownerName).put("items", array);
                // The timestamp written is kept in the field too, so the caller knows the saved
                // file's age.
                timestamp = System.currentTimeMillis();
                // The whole JSON text is built before the file is opened, so a JSONException
                // leaves an earlier file untouched.
                byte[] bytes = new JSONObject().put("timestamp", timestamp).put("playlist", p).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of that name, readable only by this app.
                try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(bytes);
                }
                ok = true;
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + filename, e);
            } finally {
                end(ok);
            }
        }

        private void end(boolean ok) {
            if (state == LoaderState.RUNNING)
                state = ok ? LoaderState.FINISHED : LoaderState.FAILED;
        }

        /** A string value, or null when the key is absent (put() drops null values). */
        private static String text(JSONObject o, String key) {
            return o.isNull(key) ? null : o.optString(key);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
