package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: where it is (an asset name under the playlist's audio folder, or a
 * remote uri), what it is called and what kind of track it is.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from.
     */
    public enum TrackType {
        /**
         * The constants are parcelled by name. Renaming one makes valueOf throw on a parcel
         * written with the old name.
         */
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * The fields are public, so changing this shared item changes none() for every caller.
     */
    private static final AudioItem NONE = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them; both must change together.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // A null type is written as a null string and read back as null.
        type = typeName == null ? null : TrackType.valueOf(typeName);
    }

    /**
     * The shared empty item, standing for "no track".
     */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True when the uri is an http or https address (in any case).
     */
    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        // Locale.US makes case folding independent of the device locale.
        String lowerUri = uri.toLowerCase(Locale.US);
        return lowerUri.startsWith("http://") || lowerUri.startsWith("https://");
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * Trims the uri and lower-cases its scheme and host, so that uris can be compared by form.
     * Returns null for null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String trimmed = uri.trim();
        int schemeEnd = trimmed.indexOf("://");
        // Without "://" the uri is only trimmed.
        if (schemeEnd < 0) {
            return trimmed;
        }
        int hostEnd = schemeEnd + 3;
        while (hostEnd < trimmed.length() && "/?#".indexOf(trimmed.charAt(hostEnd)) < 0) {
            hostEnd++;
        }
        return trimmed.substring(0, hostEnd).toLowerCase(Locale.US) + trimmed.substring(hostEnd);
    }

    /**
     * True when both items have uris that are equal once normalized, ignoring case.
     */
    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        // equalsIgnoreCase also ignores case in the path. An item with a null uri matches nothing,
        // not even another null uri.
        return first != null && second != null && first.uri != null && second.uri != null
                && normalizeUri(first.uri).equalsIgnoreCase(normalizeUri(second.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Compares every field. hashCode uses the same fields and must be kept in step.
        return ObjectUtil.equal(uri, item.uri) && ObjectUtil.equal(title, item.title)
                && ObjectUtil.equal(description, item.description) && ObjectUtil.equal(artist, item.artist)
                && ObjectUtil.equal(album, item.album) && ObjectUtil.equal(year, item.year)
                && type == item.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares.
        return Arrays.hashCode(new Object[] {uri, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects the fields of a track read from the resource arrays.
     */
    public static class Builder {
        /**
         * artist, album and year are not collected, so built items have them null.
         */
        public String uri;
        public String title;
        public String description;
        public TrackType type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
