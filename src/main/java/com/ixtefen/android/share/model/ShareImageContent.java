/*
 * Holds an image to share, given either as a file path or as a drawable resource id, and carries
 * both values across a Parcel. The Builder collects the two values and hands them to the public
 * constructor. The Parcel constructor reads them back in the order writeToParcel writes them: the
 * string first, then the int.
 */
package com.ixtefen.android.share.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ShareImageContent implements ShareContent {

    private final String filePath;
    private final int imageRes;

    public ShareImageContent(String filePath, int imageRes) {
        this.filePath = filePath;
        this.imageRes = imageRes;
    }

    protected ShareImageContent(Parcel in) {
        filePath = in.readString();
        imageRes = in.readInt();
    }

    public static final Parcelable.Creator<ShareImageContent> CREATOR = new Parcelable.Creator<ShareImageContent>() {
        @Override
        public ShareImageContent createFromParcel(Parcel in) {
            return new ShareImageContent(in);
        }

        @Override
        public ShareImageContent[] newArray(int size) {
            return new ShareImageContent[size];
        }
    };

    public String getFilePath() {
        return filePath;
    }

    public int getImageRes() {
        return imageRes;
    }

    @Override
    public boolean isValid() {
        // The content counts as set when the path is non-empty or the id is nonzero. For example,
        // a null path with id 0 gives false, while a negative id still passes here.
        return !TextUtils.isEmpty(filePath) || imageRes != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the Parcel constructor, or the values come back
        // swapped or misread.
        dest.writeString(filePath);
        dest.writeInt(imageRes);
    }

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    public static final class Builder {
        private String imagePath;
        // 0 stands for no resource, which isValid and ShareUtils.getImageUri both treat as unset.
        private int imageRes = 0;

        public Builder() {

        }

        public ShareImageContent build() {
            return new ShareImageContent(imagePath, imageRes);
        }

        public Builder setImagePath(String imagePath) {
            this.imagePath = imagePath;
            return this;
        }

        public Builder setImageRes(int imageRes) {
            this.imageRes = imageRes;
            return this;
        }
    }


}
