/*
 * Checks small helpers under Robolectric. These are JSON serialization of plain fields,
 * TwitterPostItem text and content URI building, PermissionUtils' request, rationale and granted
 * paths, and receiver registration through registerReceiverCompat. Each test stands alone; only
 * the FileProvider test needs shared static state reset first.
 */
package com.zalsabex.sdk.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zalsabex.sdk.JsonSerializable;
import com.zalsabex.sdk.JsonSerializer;
import com.zalsabex.sdk.exts.ContextExtsKt;
import com.zalsabex.sdk.twitter.TwitterPostItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The declared field order, name then level, is the order the expected JSON lists them in.
     */
    static class Profile implements JsonSerializable {
        String name = "ann";
        int level = 3;
    }

    @Test
    public void jsonSerializerWritesTheObject() {
        assertEquals("{\"name\":\"ann\",\"level\":3}", JsonSerializer.toJson(new Profile()));
    }

    @Test
    public void twitterPostBuildsTextAndFileUris() throws Exception {
        // Must run before any URI is built, so FileProvider's roots point at this test's files
        // directory.
        com.zalsabex.sdk.SessionFixture.forgetFileProviderRoots();
        File image = FileUtil.createFile(app.getFilesDir() + "/share", "a.png");
        TwitterPostItem post = new TwitterPostItem.Builder().text("Hi").link("x")
                .imagePath(image.getPath()).videoPath("/proc/elsewhere.mp4").build();

        // Text and link are joined with a newline; when both are empty, the content is the empty
        // string, with no lone newline.
        assertEquals("Hi\nx", post.getContent());
        assertEquals("", new TwitterPostItem.Builder().text("").link("").build().getContent());
        Uri uri = post.getImageUri(app);
        // A file under the app's files directory maps to the "files" root of the provider
        // authority.
        assertEquals("content://com.ixtefen.msdk.fileprovider/files/share/a.png", uri.toString());
        // A path outside every provider root gives null rather than throwing, and so does a post
        // with no image path.
        assertNull(post.getVideoUri(app));
        assertNull(new TwitterPostItem.Builder().build().getImageUri(app));
    }

    @Test
    public void permissionsAreCheckedAndRequestedOrExplained() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String camera = Manifest.permission.CAMERA;

        // The permission is not granted and no rationale is due, so a request is made with code 7
        // and the call returns false.
        assertFalse(PermissionUtils.requestPermission(activity, camera, 7, android.R.string.ok));
        assertArrayEquals(new String[]{camera}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        // When a rationale is due, the message resource is shown as a toast and no new request is
        // made, so the last request code stays 7.
        assertFalse(PermissionUtils.requestPermission(activity, camera, 8, android.R.string.ok));
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(app.getString(android.R.string.ok), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(camera);
        // Once the permission is granted, the call returns true without requesting again; the
        // message id 0 is never used.
        assertTrue(PermissionUtils.requestPermission(activity, camera, 9, 0));
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(PermissionUtils.checkReadPhoneStatePermission(app));
        // This check passes here even though the test never grants the permission.
        assertTrue(PermissionUtils.checkWriteExternalStoragePermission(app));
    }

    @Test
    public void registerReceiverCompatRegistersTheReceiver() {
        List<String> received = new ArrayList<>();
        ContextExtsKt.registerReceiverCompat(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("msdk.test"));
        // The broadcast is addressed to this app's own package, and idling the main looper runs
        // the receiver, which delivers it exactly once.
        app.sendBroadcast(new Intent("msdk.test").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }
}
