/*
 * Describes one track and where it comes from, with identity checks that let callers find the same
 * track again, and Parcelable support so a track can travel in intents and bundles. isSameAs
 * compares only source, uri and title with null-tolerant equality; artist, album, year and
 * description play no part. writeToParcel and CREATOR must keep the same field order, or fields
 * would be read into the wrong places.
 */
package com.mivorio.dev653890.app652487;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name under the playlist folder for ASSET, a local
 * path for FILE and an http(s) link for REMOTE and STREAM.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, FILE, REMOTE, STREAM;

        /** A live stream has no end and no file to keep. */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * empty() always returns this one shared object, so a change to its public fields would show
     * for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String title;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Source source;

    public AudioItem(String title, String uri, String description, Source source) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.source = source;
    }

    /** Stands for "no track": its empty uri matches no item of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Only remote files that end can be downloaded and kept offline. */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    /** True when the uri is an http(s) link that can be shared. */
    public boolean isRemote() {
        // Looks only at the uri, not at source, so a FILE item whose uri is an http link counts as
        // remote; the prefix check is case-sensitive.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same track: same source, uri and title. */
    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && equal(uri, other.uri) && equal(title, other.title);
    }

    /** Two nulls are the same; otherwise as isSameAs. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean equal(String a, String b) {
        // Null-safe string equality: two nulls are equal, and a null never equals a non-null
        // string.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        // The source goes out as its constant name or null; Source.valueOf on the reading side
        // throws for a name that is not one of the constants.
        dest.writeString(source != null ? source.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first two reads are title and then uri, matching the write order; description
            // and source, passed as null here, are filled from the parcel below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            String source = in.readString();
            item.source = source != null ? Source.valueOf(source) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
