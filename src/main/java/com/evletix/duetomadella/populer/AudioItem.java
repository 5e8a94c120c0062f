/*
 * Value type for a playlist track: a uri whose meaning depends on TrackType, a title, a
 * description and optional tag fields. Matching compares only uri, title and type. Parcelling
 * writes every field, so a copy survives a saved state or a service intent.
 */
package com.evletix.duetomadella.populer;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri of an asset item is relative to the playlist folder
 * (assets/&lt;folder&gt;/&lt;uri&gt;); the other kinds hold a remote address. Parcelable so a
 * screen can keep it in its saved state and hand it to SetRingtoneService.
 */
public class AudioItem implements Parcelable {
    /**
     * Track kinds, parsed from the lower-case strings of the *_track_types arrays: asset, url,
     * live and playlist.
     */
    public enum TrackType {
        ASSET, URL, LIVE, PLAYLIST;

        static TrackType fromString(String type) {
            // Locale.US keeps upper-casing independent of the device language; in Turkish, "live"
            // would become LİVE. An unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public final TrackType type;

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared "no item" instance; no item of a playlist matches it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * The asset's path: its uri under the playlist folder, when there is one.
     */
    String assetPath(String folder) {
        // For example, folder songs and uri a.mp3 give songs/a.mp3, and a null or empty folder
        // gives the uri as it is.
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    /**
     * A remote audio address (file or live stream); callers also exclude live streams before
     * downloading.
     */
    public boolean isDownloadable() {
        return type == TrackType.URL || type == TrackType.LIVE;
    }

    /**
     * Whether share and now-playing texts append the uri: true for remote addresses.
     */
    public boolean showsUri() {
        return type != TrackType.ASSET;
    }

    /**
     * Same track by value (uri, title and type), so items of different playlist objects compare.
     * False for null.
     */
    public boolean matches(AudioItem other) {
        // Description, artist, album and year are ignored, so a track with refreshed tags still
        // matches. TextUtils.equals treats two null uris or two null titles as equal.
        return other != null && type == other.type
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /**
     * Null-safe: two nulls are the same, one null is not.
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // a == b covers two nulls. A null a with a non-null b is false, and matches handles a null
        // b.
        return a == b || (a != null && a.matches(b));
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
        // The name is written so that the reader can rebuild the enum with valueOf. The read order
        // in CREATOR must follow this write order field by field.
        dest.writeString(type.name());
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
            // artist, album and year are set after construction, since the constructor does not
            // take them.
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
