/*
 * Holds one playlist track's display fields, location and kind, and flattens them to a Parcel so
 * screens and AudioService can pass tracks in intents. The type predicates decide how a track is
 * played: from assets, from a local path, from a download, or as a stream.
 */
package com.mivorio.dev453956.app976468;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Items travel between screens and the service as parcels, so two items
 * are the same track when their urls match, not when they are the same object.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named by the strings of the R.array.PodcastNNNNN_track_types arrays.
     * A FEED entry is a podcast feed that PlaylistExpander turns into one item per episode.
     */
    public static enum Type {
        /**
         * Parcels carry these by name, so createFromParcel's valueOf must find the same constant
         * name again.
         */
        REMOTE_FILE, ASSET_FILE, LOCAL_FILE, LIVE_STREAM, FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String description;
    /** Remote url, local path, or asset name relative to Playlist.folder; also the cache key. */
    public String url;
    public Type type;
    public String artist;
    public String album;
    /** Date text as the source gave it, for example an RSS pubDate; DateParser reads it. */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;

    AudioItem() {
    }

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same track as no item, itself included. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Gives false when either a or b is null.
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // An item with a null url, such as empty(), matches nothing, not even itself.
        return other != null && url != null && url.equals(other.url);
    }

    public boolean isAsset() {
        return type == Type.ASSET_FILE;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isDownloadable() {
        // Only REMOTE_FILE tracks qualify; feeds, streams, assets and local files do not.
        return type == Type.REMOTE_FILE;
    }

    public boolean isLiveStream() {
        return type == Type.LIVE_STREAM;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel exactly, since a Parcel carries no field
        // names.
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        // A null type goes out as a null string and comes back as null.
        out.writeString(type != null ? type.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            String type = in.readString();
            // valueOf throws for a name that is not a Type constant.
            item.type = type != null ? Type.valueOf(type) : null;
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            // Used when arrays of items are unparcelled.
            return new AudioItem[size];
        }
    };
}
