/*
 * Describes one file to download: its source URL, destination path, expected MD5 hex hash and size
 * in bytes. It implements Parcelable so an array of them can be stored in fragment arguments.
 * writeToParcel and the Parcel constructor must keep the same field order, url, path, hash, size,
 * or the fields are read back mixed up.
 */
package com.ixlaza.sisyphus_service;

import android.os.Parcel;
import android.os.Parcelable;

public final class FileMeta implements Parcelable {
    private String url;
    private String path;
    private String hash;
    /**
     * Size in bytes, held as an int; DownloadRequestThread converts it to megabytes for its space
     * check.
     */
    private int size;

    public FileMeta(String url, String path, String hash, int size) {
        this.url = url;
        this.path = path;
        this.hash = hash;
        this.size = size;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    private FileMeta(Parcel in) {
        url = in.readString();
        path = in.readString();
        hash = in.readString();
        size = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(path);
        dest.writeString(hash);
        dest.writeInt(size);
    }

    /**
     * Parcelable lookup used when a Bundle unmarshals FileMeta instances.
     */
    public static final Creator<FileMeta> CREATOR = new Creator<FileMeta>() {
        @Override
        public FileMeta createFromParcel(Parcel in) {
            return new FileMeta(in);
        }

        @Override
        public FileMeta[] newArray(int size) {
            return new FileMeta[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getHash() {
        return hash;
    }

    public int getSize() {
        return size;
    }
}
