/*
 * Turns image or video share content into a file Uri built by FileUtil.getUriForFile. When the
 * content has no path but does have a resource id, the resource is first written to fileName in
 * the app's files directory. Drawables are written as PNG and raw resources are copied byte for
 * byte. The application context must be available from GGPlatform before any call. An empty path
 * or a null Uri ends in IllegalArgumentException.
 */
package com.ixtefen.android.share.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import bolts.Task;

import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.helper.FileUtil;
import com.ixtefen.android.share.model.ShareImageContent;
import com.ixtefen.android.share.model.ShareVideoContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShareUtils {
    private ShareUtils() {
    }

    /**
     * Every saved resource lands in this one directory, so the same fileName overwrites or reuses
     * the earlier file.
     */
    private static String getDir() {
        return GGPlatform.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    public static Uri getImageUri(ShareImageContent imageContent, String fileName) throws IOException {
        String path = imageContent.getFilePath();
        // A given path always wins, and the resource is saved only when the path is empty and the
        // id is nonzero.
        if (TextUtils.isEmpty(path) && imageContent.getImageRes() != 0) {
            path = saveDrawableResToFile(imageContent.getImageRes(), fileName);
        }
        // The path is still empty here when both the path and the id were unset, which leads to
        // the exception below.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            Uri uri = FileUtil.getUriForFile(GGPlatform.getApplicationContext(), file);
            if (uri != null) {
                return uri;
            } else {
                throw new IllegalArgumentException("Get file uri failed");
            }
        } else {
            throw new IllegalArgumentException("Invalid image file path");
        }
    }

    public static Uri getVideoUri(ShareVideoContent videoContent, String fileName) throws IOException {
        String videoFilePath = videoContent.getFilePath();
        // Same precedence as for images: the path first, then the raw resource, which is copied
        // only for a nonzero id.
        if (TextUtils.isEmpty(videoFilePath) && videoContent.getRawVideoRes() != 0) {
            videoFilePath = saveRawToFile(videoContent.getRawVideoRes(), fileName);
        }

        if (!TextUtils.isEmpty(videoFilePath)) {
            File file = new File(videoFilePath);
            Uri uri = FileUtil.getUriForFile(GGPlatform.getApplicationContext(), file);
            if (uri != null) {
                return uri;
            } else {
                throw new IllegalArgumentException("Get file uri failed");
            }
        } else {
            throw new IllegalArgumentException("Invalid video file path");
        }
    }

    /**
     * Save bitmap as PNG to the app's files directory
     *
     * @param bitmap   the bitmap to save
     * @param fileName the file name
     * @return the file path
     * @throws IOException if the file cannot be written
     */
    private static String saveBitmapToFile(Bitmap bitmap, String fileName) throws IOException {
        String dir = getDir();
        // The path that is returned is rebuilt from dir and fileName rather than read from the
        // File object.
        File file = FileUtil.createFile(getDir(), fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            return dir + File.separator + fileName;
        }
    }

    private static String saveDrawableResToFile(int resId, String fileName) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeResource(GGPlatform.getApplicationContext().getResources(), resId);
        if (bitmap == null) {
            // A vector or other XML drawable does not decode; it is drawn at its own size instead.
            Drawable drawable = GGPlatform.getApplicationContext().getDrawable(resId);
            // The drawable's intrinsic size becomes the bitmap size. A drawable with no intrinsic
            // size reports -1, and createBitmap throws for a size of 0 or less.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
        }
        return saveBitmapToFile(bitmap, fileName);
    }

    private static String saveRawToFile(int resId, String fileName) throws IOException {
        File file = FileUtil.createFile(getDir(), fileName);
        // Both streams pass to StreamCopyTask, which closes them; the input is closed here when
        // the output cannot be opened.
        InputStream inputStream = GGPlatform.getApplicationContext().getResources().openRawResource(resId);
        OutputStream outputStream;
        try {
            outputStream = new FileOutputStream(file);
        } catch (IOException e) {
            inputStream.close();
            throw e;
        }
        // After this call the streams belong to StreamCopyTask, so this method neither closes nor
        // flushes them.
        writeStream(inputStream, outputStream);
        // The path has the same dir, separator and fileName form as the one from saveBitmapToFile.
        return getDir() + File.separator + fileName;
    }

    /**
     * The Task is returned, but the callers in this class do not use it.
     */
    private static Task<Void> writeStream(InputStream inputStream, OutputStream outputStream) {
        // Wraps the copy in a bolts Task through Task.call.
        return Task.call(new StreamCopyTask(inputStream, outputStream));
    }
}
