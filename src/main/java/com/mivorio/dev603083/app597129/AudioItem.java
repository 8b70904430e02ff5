/*
 * Models one playlist episode as a mutable value that can be passed between components as a
 * Parcelable. The prefix of the uri sorts an item into remote, local, embedded or asset, and asset
 * is the fallback for any other non-empty uri. Playback identity uses isSameItem, which compares
 * only uris, while equals compares every field; hashCode hashes only the uri, so items that are
 * equal by equals always share a hash. writeToParcel writes the fields in a fixed order, and
 * CREATOR reads them back in that same order.
 */
package com.mivorio.dev603083.app597129;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. The uri is a remote url, a local file path, an embedded resource
 * (android.resource:) or otherwise the name of an asset in the playlist's folder. Duration is in
 * seconds, 0 when unknown.
 */
public class AudioItem implements Parcelable {

    /**
     * Goes into a parcel by its name, so renaming a constant makes valueOf throw when it reads a
     * parcel written with the old name.
     */
    public enum ItemType {
        EPISODE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Fills only uri, title, description and type; artist, album, year and pubDate stay null and
     * duration stays 0.
     */
    public static class AudioItemBuilder {
        public String uri;
        public String title;
        public String description;
        public ItemType type = ItemType.EPISODE;

        public AudioItemBuilder() {
        }

        public AudioItem build() {
            return new AudioItem(uri, title, description, null, null, null, null, 0, type);
        }
    }

    /**
     * Its uri is empty, so isSameItem is false both for it and against it.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", null, null, null, null, 0, ItemType.EPISODE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String pubDate;
    public int duration;
    public ItemType type;

    AudioItem(String uri, String title, String description, String artist, String album,
              String year, String pubDate, int duration, ItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.pubDate = pubDate;
        this.duration = duration;
        this.type = type;
    }

    /**
     * The item that stands for "no item"; it matches no episode.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return hasScheme("http://") || hasScheme("https://");
    }

    public boolean isLocal() {
        // A leading slash marks an absolute path; the file: and content: prefixes match without
        // regard to case.
        return uri != null && (uri.startsWith("/") || hasScheme("file:") || hasScheme("content:"));
    }

    public boolean isEmbedded() {
        return hasScheme("android.resource:");
    }

    /**
     * The fallback kind: for example "intro.mp3" has no known prefix, so it is an asset; a null or
     * empty uri is none of the four kinds.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote() && !isLocal() && !isEmbedded();
    }

    private boolean hasScheme(String scheme) {
        return uri != null && uri.regionMatches(true, 0, scheme, 0, scheme.length());
    }

    /**
     * Two items are the same episode when their uris are equal.
     */
    public boolean isSameItem(AudioItem other) {
        // A null or empty uri never matches, so two blank items are not the same episode.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Safe when a is null; a null b is handled by isSameItem.
        return a != null && a.isSameItem(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return duration == other.duration && type == other.type && Equality.areEqual(uri, other.uri)
                && Equality.areEqual(title, other.title) && Equality.areEqual(description, other.description)
                && Equality.areEqual(artist, other.artist) && Equality.areEqual(album, other.album)
                && Equality.areEqual(year, other.year) && Equality.areEqual(pubDate, other.pubDate);
    }

    @Override
    public int hashCode() {
        return (uri == null) ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(pubDate);
        dest.writeInt(duration);
        // A null type is written as a null string, and createFromParcel turns that back into a
        // null type.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String pubDate = in.readString();
            int duration = in.readInt();
            // Fields are read in the order writeToParcel wrote them; changing one side without the
            // other shifts every later field.
            String type = in.readString();
            return new AudioItem(uri, title, description, artist, album, year, pubDate, duration,
                    type != null ? ItemType.valueOf(type) : null);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
