/*
 * Holds an ordered list of images to be shared together and lets it cross process boundaries as a
 * Parcel. Content is assembled through the nested Builder, which collects images from file paths
 * or resource ids, and build wraps that list in an unmodifiable view. writeToParcel writes the
 * list as a typed list and the Parcel constructor reads it back with the image CREATOR, so element
 * order is preserved. isValid is true once at least one image is present.
 */
package com.zalsabex.sdk.tiktok;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareImageContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TiktokImageShareContent implements ShareContent {

    private final List<ShareImageContent> imageContents;

    /**
     * Private, so outside code must go through the Builder or the Parcel constructor.
     */
    private TiktokImageShareContent(List<ShareImageContent> imageContents) {
        this.imageContents = Collections.unmodifiableList(imageContents);
    }

    public TiktokImageShareContent(Parcel source) {
        imageContents = new ArrayList<ShareImageContent>();
        source.readTypedList(imageContents, ShareImageContent.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(imageContents);
    }

    @Override
    public boolean isValid() {
        // An empty list is the only invalid state; individual entries are not inspected.
        return !imageContents.isEmpty();
    }

    public static final Parcelable.Creator<TiktokImageShareContent> CREATOR = new Parcelable.Creator<TiktokImageShareContent>() {
        @Override
        public TiktokImageShareContent createFromParcel(Parcel source) {
            return new TiktokImageShareContent(source);
        }

        @Override
        public TiktokImageShareContent[] newArray(int size) {
            return new TiktokImageShareContent[size];
        }
    };

    public List<ShareImageContent> getImageContents() {
        return imageContents;
    }

    public static final class Builder {

        List<ShareImageContent> imageContents = new ArrayList<>();

        public Builder addImage(String imagePath) {
            // Null or empty paths, and any image beyond the cap, are dropped without error; the
            // same builder is returned either way, so chaining continues.
            if (!TextUtils.isEmpty(imagePath) && isFileCountNotExceed()) {
                ShareImageContent.Builder builder = new ShareImageContent.Builder();
                builder.setImagePath(imagePath);
                imageContents.add(builder.build());
            }
            return this;
        }

        public Builder addImage(int resId) {
            if (isFileCountNotExceed()) {
                ShareImageContent.Builder builder = new ShareImageContent.Builder();
                builder.setImageRes(resId);
                imageContents.add(builder.build());
            }
            return this;
        }

        public TiktokImageShareContent build() {
            return new TiktokImageShareContent(imageContents);
        }

        public boolean isFileCountNotExceed() {
            // Caps the list at 12: with 11 images this is true and one more is added, but with 12
            // it is false and every further add is ignored.
            return imageContents.size() < 12;
        }
    }

}
