/*
 * Makes a track Parcelable: the parcel holds the fields in a fixed order, with the track type
 * written as its string value. The uri decides where the track comes from, through isAsset,
 * isRemote and hasPublicUri, and isSameAs defines when two items are the same track.
 */
package com.fensanex.saad_lamjarred;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder, or the URL of a
 * remote file or of a live stream.
 */
public class AudioItem implements Parcelable
{
    /**
     * The values of the _track_types arrays: "file" (an asset or a remote file) and "stream" (a
     * live stream).
     */
    public enum TrackType
    {
        FILE("file"),
        STREAM("stream");

        /**
         * The string used in the resource arrays and in parcels.
         */
        private final String value;

        TrackType(String value)
        {
            this.value = value;
        }

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /**
         * Any value other than "stream" is a file.
         */
        public static TrackType fromValue(String value)
        {
            // A null or unknown value gives FILE; "STREAM" also matches, since case is ignored.
            return STREAM.value.equalsIgnoreCase(value) ? STREAM : FILE;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * One shared object, which every call to empty() returns.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    /**
     * Artist, album and year stay null until set.
     */
    public AudioItem(String uri, String title, String description, TrackType trackType)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * Must read the fields in the same order as writeToParcel writes them.
     */
    private AudioItem(Parcel in)
    {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        trackType = TrackType.fromValue(in.readString());
    }

    /**
     * An item with an empty uri, which is the same as no track of a playlist.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * True when both are null or both are the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    /**
     * The same track: same uri, title and track type.
     */
    public boolean isSameAs(AudioItem other)
    {
        // Description, artist, album and year are not compared; TextUtils.equals treats two null
        // uris as equal.
        return (other != null) && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && (trackType == other.trackType);
    }

    /**
     * A uri without a scheme names a file in the playlist's asset folder.
     */
    public boolean isAsset()
    {
        // For a non-null uri exactly one of isAsset and isRemote holds; a null uri gives false for
        // both.
        return (uri != null) && !uri.contains("://");
    }

    /**
     * A remote file or stream, read over the network.
     */
    public boolean isRemote()
    {
        return (uri != null) && uri.contains("://");
    }

    /**
     * A uri that others can open too, so it may be shared.
     */
    public boolean hasPublicUri()
    {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // trackType must be set, or getValue throws NullPointerException.
        out.writeString(trackType.getValue());
    }
}
