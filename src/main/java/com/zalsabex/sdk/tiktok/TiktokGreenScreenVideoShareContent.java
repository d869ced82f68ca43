/*
 * Wraps one video share item as parcelable share content, mirroring the image variant. Its parcel
 * form is the wrapped video's own, written by the video's writeToParcel and read back through its
 * CREATOR. The Builder keeps one video, and each setVideo overload, from a file path or a raw
 * resource id, replaces whatever was set before. isValid only checks that a video was set.
 */
package com.zalsabex.sdk.tiktok;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareVideoContent;

public class TiktokGreenScreenVideoShareContent implements ShareContent {

    /**
     * Stays null when no video was given, and isValid is false in that case.
     */
    private final ShareVideoContent videoContent;

    public TiktokGreenScreenVideoShareContent(final ShareVideoContent videoContent) {
        this.videoContent = videoContent;
    }

    public TiktokGreenScreenVideoShareContent(Parcel source) {
        // Must consume the same data that writeToParcel produced, since both sides delegate to the
        // video type.
        videoContent = ShareVideoContent.CREATOR.createFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        videoContent.writeToParcel(dest, flags);
    }

    @Override
    public boolean isValid() {
        return videoContent != null;
    }

    public static final Parcelable.Creator<TiktokGreenScreenVideoShareContent> CREATOR = new Parcelable.Creator<TiktokGreenScreenVideoShareContent>() {
        @Override
        public TiktokGreenScreenVideoShareContent createFromParcel(Parcel source) {
            return new TiktokGreenScreenVideoShareContent(source);
        }

        @Override
        public TiktokGreenScreenVideoShareContent[] newArray(int size) {
            return new TiktokGreenScreenVideoShareContent[size];
        }
    };

    public ShareVideoContent getVideoContent() {
        return videoContent;
    }

    public static final class Builder {

        private ShareVideoContent videoContent = null;

        public TiktokGreenScreenVideoShareContent build() {
            return new TiktokGreenScreenVideoShareContent(videoContent);
        }

        public Builder setVideo(String fileName) {
            // A null or empty file name is skipped, keeping the previous video if there was one.
            if (!TextUtils.isEmpty(fileName)) {
                ShareVideoContent.Builder builder = new ShareVideoContent.Builder();
                builder.setVideoPath(fileName);
                videoContent = builder.build();
            }
            return this;

        }

        /**
         * Unlike the path overload, any id is accepted here, including zero, because no check is
         * made on the resource.
         */
        public Builder setVideo(int resId) {
            ShareVideoContent.Builder builder = new ShareVideoContent.Builder();
            builder.setRawVideoRes(resId);
            videoContent = builder.build();
            return this;
        }
    }
}
