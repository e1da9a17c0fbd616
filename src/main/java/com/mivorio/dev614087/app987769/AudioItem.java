/*
 * Immutable description of a track, passed between components as a Parcelable. Source.parse turns
 * the playlist's track-types text into a source and falls back on the form of the address.
 * isSameAs decides whether two items are the same track. equals also requires the text fields to
 * match, and hashCode uses only the fields both compare.
 */
package com.mivorio.dev614087.app987769;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream. Episodes of a feed
 * become remote items when the feed is expanded.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, as the track-types arrays name it. */
    public enum Source {
        ASSET, REMOTE, STREAM, FEED;

        boolean isLive() {
            // Only STREAM counts as live; REMOTE files are not.
            return this == STREAM;
        }

        /** The source a track-types entry names; an unknown name is taken from the address. */
        static Source parse(String type, String uri) {
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return uri != null && uri.contains("://") ? REMOTE : ASSET;
        }
    }

    /**
     * isSameAs compares against EMPTY by identity, so this shared item never matches any item,
     * itself included.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET, "", "", "");

    public final String title;
    /** The asset path under the playlist's folder, or the address of a remote file or stream. */
    public final String uri;
    public final String description;
    public final Source source;
    public final String artist;
    public final String album;
    public final String year;

    public AudioItem(String title, String uri, String description, Source source, String artist, String album, String year) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.source = source;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** A shared item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** True for a remote file or stream, which the audio cache can download. */
    public boolean isRemote() {
        // FEED is not remote here; the episodes a feed expands into are.
        return source == Source.REMOTE || source == Source.STREAM;
    }

    /** True when the address is worth sharing, that is for remote tracks. */
    public boolean showsUri() {
        return isRemote();
    }

    /** The same track: the same address from the same source. */
    public boolean isSameAs(AudioItem other) {
        // Titles and tags are ignored. A null other, or the shared empty item on either side,
        // gives false.
        return other != null && this != EMPTY && other != EMPTY && source == other.source && uri.equals(other.uri);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Equal items are therefore always the same track. EMPTY is never equal to anything,
        // because isSameAs rejects it.
        return isSameAs(other) && equal(title, other.title) && equal(description, other.description)
                && equal(artist, other.artist) && equal(album, other.album) && equal(year, other.year);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Only uri and source go in, the fields isSameAs compares, so equal items share a hash
        // code.
        return uri.hashCode() * 31 + source.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        // The source is written by name and read back with valueOf in createFromParcel.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow writeToParcel's order:
            // title, uri, description, source, artist, album, year.
            return new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
