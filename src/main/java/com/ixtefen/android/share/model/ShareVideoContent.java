/*
 * Holds a video to share, given either as a file path or as a raw resource id, and carries both
 * values across a Parcel. The constructor is private, so instances come only from the Builder or
 * from CREATOR. The Parcel constructor reads the string first, then the int, in the order
 * writeToParcel writes them.
 */
package com.ixtefen.android.share.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ShareVideoContent implements ShareContent {
    private final String filePath;
    private final int rawVideoRes;

    private ShareVideoContent(String filePath, int rawVideoRes) {
        this.filePath = filePath;
        this.rawVideoRes = rawVideoRes;
    }

    protected ShareVideoContent(Parcel in) {
        filePath = in.readString();
        rawVideoRes = in.readInt();
    }

    public static final Parcelable.Creator<ShareVideoContent> CREATOR = new Parcelable.Creator<ShareVideoContent>() {
        @Override
        public ShareVideoContent createFromParcel(Parcel in) {
            return new ShareVideoContent(in);
        }

        @Override
        public ShareVideoContent[] newArray(int size) {
            return new ShareVideoContent[size];
        }
    };

    public String getFilePath() {
        return filePath;
    }

    public int getRawVideoRes() {
        return rawVideoRes;
    }

    @Override
    public boolean isValid() {
        // Here only a positive id counts, so 0 or a negative id with an empty path is invalid.
        // ShareUtils.getVideoUri, by contrast, copies any nonzero id.
        return !TextUtils.isEmpty(filePath) || rawVideoRes > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        // This order must match the reads in the Parcel constructor.
        dest.writeInt(rawVideoRes);
    }

    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    public static final class Builder {
        private String videoPath;
        // 0 means no raw resource; a path set through setVideoPath is used first whenever it is
        // non-empty.
        private int rawVideoRes = 0;

        public Builder() {

        }

        public ShareVideoContent build() {
            return new ShareVideoContent(videoPath, rawVideoRes);
        }

        public Builder setRawVideoRes(int videoRes) {
            rawVideoRes = videoRes;
            return this;
        }

        public Builder setVideoPath(String videoPath) {
            this.videoPath = videoPath;
            return this;
        }
    }
}
