/*
 * Describes one track as a Parcelable value object, with a Builder that fills only uri, title,
 * description and type. Playback identity is the URI alone (isSameAs, hashCode), while equals
 * compares every field. The predicates classify a track by URI scheme and type; the service and
 * the cache use them to choose where to read it and whether it can be downloaded. Fields are
 * public and mutable, and writeToParcel and CREATOR must keep the same field order.
 */
package com.ixlerel.dev5495.app86627;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. duration is in seconds; date is the feed's text, read by DateParser.
 */
public class AudioItem implements Parcelable {
    /**
     * The names are the values of the screen's track types array.
     */
    public enum ItemType {
        PODCAST, FILE, ASSET, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public ItemType type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }

    /**
     * Every field is null or zero, so it isSameAs no item and equals only another blank item.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String genre;
    public String date;
    public String album;
    public int duration;
    public ItemType type;

    /**
     * Private, so items come only from Builder, empty() or CREATOR.
     */
    private AudioItem() {
    }

    /**
     * A placeholder that is the same as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The same track: equal URIs.
     */
    public boolean isSameAs(AudioItem other) {
        // A null URI never matches, not even another null URI, so blank items are never the same
        // track.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Also null-safe on the first argument: areSame(null, x) is false.
        return a != null && a.isSameAs(b);
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocal() {
        // Anything that is not http(s), including a null URI or an asset path, is local.
        return !isRemote();
    }

    public boolean isStream() {
        return type == ItemType.STREAM;
    }

    public boolean isLive() {
        return type != null && type.isLiveStream();
    }

    public boolean isDownloadable() {
        // Example: an https podcast episode is downloadable, an https STREAM is not, and a local
        // file never is.
        return isRemote() && !isLive();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem a = (AudioItem) o;
        // All nine fields are compared, so two items with the same URI but different titles are
        // not equal, though they have the same hashCode.
        return ObjectUtils.equal(uri, a.uri) && ObjectUtils.equal(title, a.title)
                && ObjectUtils.equal(description, a.description) && ObjectUtils.equal(artist, a.artist)
                && ObjectUtils.equal(genre, a.genre) && ObjectUtils.equal(date, a.date)
                && ObjectUtils.equal(album, a.album) && duration == a.duration && type == a.type;
    }

    @Override
    public int hashCode() {
        // Uses the URI only, which stays consistent with equals because equal items have equal
        // URIs.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is written by name so a null type can travel; the order here must match the
        // indexes read in createFromParcel.
        dest.writeStringArray(new String[]{uri, title, description, artist, genre, date, album,
                type == null ? null : type.name()});
        dest.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            AudioItem item = new AudioItem();
            item.uri = fields[0];
            item.title = fields[1];
            item.description = fields[2];
            item.artist = fields[3];
            item.genre = fields[4];
            item.date = fields[5];
            item.album = fields[6];
            // valueOf throws IllegalArgumentException for a name that ItemType does not have.
            item.type = fields[7] == null ? null : ItemType.valueOf(fields[7]);
            // Read after the string array because writeToParcel wrote it after the array.
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
