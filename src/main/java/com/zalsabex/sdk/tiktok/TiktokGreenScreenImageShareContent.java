/*
 * Wraps one image share item as share content that can travel in a Parcel. Its parcel form is just
 * the wrapped image's own parcel form, so writeToParcel and the Parcel constructor must stay
 * symmetric: one delegates to the image's writeToParcel, the other to its CREATOR. The nested
 * Builder holds at most one image, and each setter replaces the one before. isValid only reports
 * whether an image was set.
 */
package com.zalsabex.sdk.tiktok;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareImageContent;

public class TiktokGreenScreenImageShareContent implements ShareContent {

    /**
     * Null when the builder never received a usable image; isValid depends on exactly this.
     */
    private final ShareImageContent imageContent;

    public TiktokGreenScreenImageShareContent(final ShareImageContent imageContent) {
        this.imageContent = imageContent;
    }

    public TiktokGreenScreenImageShareContent(Parcel source) {
        // Reads back exactly what writeToParcel wrote, so the byte layout is owned by the image
        // type rather than this class.
        imageContent = ShareImageContent.CREATOR.createFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        imageContent.writeToParcel(dest, flags);
    }

    @Override
    public boolean isValid() {
        return imageContent != null;
    }

    public static final Parcelable.Creator<TiktokGreenScreenImageShareContent> CREATOR = new Parcelable.Creator<TiktokGreenScreenImageShareContent>() {
        @Override
        public TiktokGreenScreenImageShareContent createFromParcel(Parcel source) {
            return new TiktokGreenScreenImageShareContent(source);
        }

        @Override
        public TiktokGreenScreenImageShareContent[] newArray(int size) {
            return new TiktokGreenScreenImageShareContent[size];
        }
    };

    public ShareImageContent getImageContent() {
        return imageContent;
    }

    public static final class Builder {

        private ShareImageContent imageContent = null;

        public TiktokGreenScreenImageShareContent build() {
            return new TiktokGreenScreenImageShareContent(imageContent);
        }

        public Builder setImagePath(String imagePath) {
            // A null or empty path is ignored and leaves any earlier image in place instead of
            // clearing it, so build can still produce content whose isValid is false.
            if (!TextUtils.isEmpty(imagePath)) {
                ShareImageContent.Builder builder = new ShareImageContent.Builder();
                builder.setImagePath(imagePath);
                imageContent = builder.build();
            }
            return this;
        }

        public Builder setImageRes(int resId) {
            ShareImageContent.Builder builder = new ShareImageContent.Builder();
            builder.setImageRes(resId);
            imageContent = builder.build();
            return this;
        }
    }
}
