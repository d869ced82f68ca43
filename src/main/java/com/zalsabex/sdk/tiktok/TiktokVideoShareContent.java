/*
 * Holds an ordered list of videos to be shared together as parcelable share content. The nested
 * Builder collects videos from file paths or raw resource ids, capped at 12, and build wraps that
 * list in an unmodifiable view. writeToParcel emits the list as a typed list and the Parcel
 * constructor rebuilds it with the video CREATOR, keeping the order. isValid requires at least one
 * video.
 */
package com.zalsabex.sdk.tiktok;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareVideoContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TiktokVideoShareContent implements ShareContent {

    private final List<ShareVideoContent> videoContents;

    /**
     * Public, unlike the image variant, so callers may pass a prebuilt list; passing null fails
     * here because Collections.unmodifiableList rejects it.
     */
    public TiktokVideoShareContent(final List<ShareVideoContent> videoContents) {
        this.videoContents = Collections.unmodifiableList(videoContents);
    }

    public TiktokVideoShareContent(Parcel source) {
        videoContents = new ArrayList<ShareVideoContent>();
        source.readTypedList(videoContents, ShareVideoContent.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(videoContents);
    }

    @Override
    public boolean isValid() {
        return !videoContents.isEmpty();
    }

    public static final Parcelable.Creator<TiktokVideoShareContent> CREATOR = new Parcelable.Creator<TiktokVideoShareContent>() {
        @Override
        public TiktokVideoShareContent createFromParcel(Parcel source) {
            return new TiktokVideoShareContent(source);
        }

        @Override
        public TiktokVideoShareContent[] newArray(int size) {
            return new TiktokVideoShareContent[size];
        }
    };

    public List<ShareVideoContent> getVideoContents() {
        return videoContents;
    }

    public static final class Builder {

        /**
         * The initial capacity matches the 12-entry cap, so the list should not need to grow.
         */
        List<ShareVideoContent> videoContents = new ArrayList<>(12);

        public Builder addVideo(String videoFilename) {
            // Null or empty names, and any video past the cap, are skipped without error.
            if (!TextUtils.isEmpty(videoFilename) && isFileCountNotExceed()) {
                ShareVideoContent.Builder builder = new ShareVideoContent.Builder();
                builder.setVideoPath(videoFilename);
                videoContents.add(builder.build());
            }
            return this;
        }

        public Builder addVideo(int resId) {
            if (isFileCountNotExceed()) {
                ShareVideoContent.Builder builder = new ShareVideoContent.Builder();
                builder.setRawVideoRes(resId);
                videoContents.add(builder.build());
            }
            return this;
        }

        public TiktokVideoShareContent build() {
            return new TiktokVideoShareContent(videoContents);
        }

        public boolean isFileCountNotExceed() {
            // True while fewer than 12 videos are held; the 13th add and every later one are
            // ignored.
            return videoContents.size() < 12;
        }
    }
}
