package com.oblavan.musicdownloader.audioplayer;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A search result (id) or a playable file or stream (uri), with its display name. The uri is kept
 * as a string so that Gson can save and restore it.
 */
public class AudioSource implements Parcelable {
    private String id;
    private String uri;
    private String name;

    public AudioSource(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public AudioSource(Uri uri, String name) {
        setUri(uri);
        this.name = name;
    }

    protected AudioSource(Parcel in) {
        id = in.readString();
        uri = in.readString();
        name = in.readString();
    }

    public static final Creator<AudioSource> CREATOR = new Creator<AudioSource>() {
        @Override
        public AudioSource createFromParcel(Parcel in) {
            return new AudioSource(in);
        }

        @Override
        public AudioSource[] newArray(int size) {
            return new AudioSource[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri == null ? null : Uri.parse(uri);
    }

    public void setUri(Uri uri) {
        this.uri = uri == null ? null : uri.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(uri);
        dest.writeString(name);
    }
}
