/*
 * Helps share SDK files: createFile makes sure a file exists on disk, and getUriForFile turns a
 * file into a content URI through the app's FileProvider.
 */
package com.zalsabex.sdk.helper;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Files the SDK shares with other apps, served as content URIs by the FileProvider that the
 * manifest declares under "<package>.fileprovider".
 */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Null when the file lies outside the provider's paths.
     */
    public static Uri getUriForFile(Context context, File file) {
        try {
            // The authority is the package name plus ".fileprovider", so an app with package "a.b"
            // needs a provider declared as "a.b.fileprovider".
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            // FileProvider throws this when the file lies under none of its configured paths;
            // callers get null instead of the exception.
            BBLogger.e(e);
            return null;
        }
    }

    /**
     * Creates the directory when needed and returns the file in it, creating it when missing.
     */
    public static File createFile(String dir, String fileName) throws IOException {
        File folder = new File(dir);
        // exists is checked first because mkdirs returns false for a directory that is already
        // there.
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(folder, fileName);
        // An existing file is returned as it is, content kept; only a failed creation throws.
        if (!file.exists() && !file.createNewFile()) {
            throw new IOException("Cannot create " + file);
        }
        return file;
    }
}
