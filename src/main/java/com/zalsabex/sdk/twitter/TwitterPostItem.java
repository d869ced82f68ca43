/*
 * Immutable description of a post made of optional text, link, image path and video path. Values
 * are set through the Builder and copied into final fields by the private constructor. getContent
 * merges the text and link into one body, and the two Uri getters turn the stored paths into Uris
 * through FileUtil.getUriForFile, which needs a Context.
 */
package com.zalsabex.sdk.twitter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zalsabex.sdk.helper.FileUtil;

import java.io.File;

public class TwitterPostItem {

    public final String link;
    public final String text;
    public final String imagePath;
    public final String videoPath;

    private TwitterPostItem(Builder builder) {
        link = builder.link;
        text = builder.text;
        imagePath = builder.imagePath;
        videoPath = builder.videoPath;
    }

    public static class Builder {
        private String link;
        private String text;
        private String imagePath;
        private String videoPath;

        public TwitterPostItem build() {
            return new TwitterPostItem(this);
        }

        public Builder imagePath(String imagePath) {
            this.imagePath = imagePath;
            return this;
        }

        public Builder link(String link) {
            this.link = link;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder videoPath(String videoPath) {
            this.videoPath = videoPath;
            return this;
        }
    }

    /**
     * Text is kept only if it is non-empty, and the link is appended whenever it is non-null,
     * after a newline only if text came first. For text "Hi" and link "u" the result is "Hi\nu";
     * with no text it is just "u"; with neither it is an empty string.
     */
    public String getContent() {
        StringBuilder content = new StringBuilder();
        if (!TextUtils.isEmpty(text)) {
            content.append(text);
        }
        if (link != null) {
            if (content.length() > 0) {
                content.append('\n');
            }
            content.append(link);
        }
        return content.toString();
    }

    public Uri getImageUri(Context context) {
        // A null or empty path returns null, so callers can tell that no image was set before any
        // file lookup happens.
        if (TextUtils.isEmpty(imagePath)) {
            return null;
        }
        return FileUtil.getUriForFile(context, new File(imagePath));
    }

    public Uri getVideoUri(Context context) {
        // Same rule as for images: with no video path the result is null and FileUtil is not
        // called.
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }
        return FileUtil.getUriForFile(context, new File(videoPath));
    }
}
