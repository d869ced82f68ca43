/*
 * Each share is started through GGPluginManager.execute on a Robolectric activity, and the test
 * reads back the intents that the photo, text, URL and tiktok.share plugins start. Installed apps
 * and their version codes are faked through the shadow package manager, and each outcome is
 * recorded in results as errorCode|message. Results for the photo, text and URL shares come back
 * through onActivityResult with the request codes those plugins use. Replies to tiktok.share
 * arrive through TiktokShareResponseActivity or a broadcast. setUp sets the client key metadata
 * before initSDK and writes a 1234-byte file that the shares send as a content URI.
 */
package com.zalsabex.sdk.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.bytedance.sdk.open.tiktok.c.a_2;
import com.ixtefen.msdk.R;
import com.ixtefen.pay.android.GGErrorCode;
import com.zalsabex.sdk.GGPhotoShare;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.GGTextShare;
import com.zalsabex.sdk.SessionFixture;
import com.zalsabex.sdk.plugin.impl.tiktok.TiktokInitializer;
import com.zalsabex.sdk.plugin.impl.tiktok.TiktokShareResponseActivity;
import com.zalsabex.sdk.server.LocalSdkServer;
import com.zalsabex.sdk.tiktok.TiktokGreenScreenImageShareContent;
import com.zalsabex.sdk.tiktok.TiktokGreenScreenVideoShareContent;
import com.zalsabex.sdk.tiktok.TiktokImageShareContent;
import com.zalsabex.sdk.tiktok.TiktokVideoShareContent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The share plugins run through the plugin manager as a game runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    /**
     * Joins code and message with a bar, and an empty message leaves nothing after the bar, as in
     * 0|.
     */
    private final GGPlatform.Callback<PluginResult> callback = result -> results.add(result.errorCode + "|" + result.message);
    private LocalSdkServer server;
    private Activity game;
    private String openId;
    private File image;

    @Before
    public void setUp() throws Exception {
        SessionFixture.forgetFileProviderRoots();
        server = new LocalSdkServer().start(0);
        System.setProperty("msdk.server", server.getUrl());
        Bundle metaData = new Bundle();
        metaData.putString("msdk.tiktok.client_key", "tiktok-key");
        // initSDK reads the client key from this metadata, so it must be set first; the last test
        // empties it and initializes again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        GGPlatform.initialize(app, "42", "app-key");
        TiktokInitializer.initSDK(app);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        openId = SessionFixture.login(game, "t" + System.nanoTime()).getOpenId();
        image = new File(app.getFilesDir(), "shot.png");
        // 1234 zero bytes, a size that comes back in the ImgDataLength extra of the photo share.
        Files.write(image.toPath(), new byte[1234]);
    }

    @After
    public void tearDown() {
        System.clearProperty("msdk.server");
        server.stop();
    }

    /**
     * Each install of a package name replaces its version code, which the fallback test relies on
     * when it moves gaslite from 200 to 400 to 300.
     */
    private void install(String packageName, long version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(version);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * execute must accept the plugin id. The returned value is the next activity started for a
     * result, or null when the plugin failed before starting one.
     */
    private ShadowActivity.IntentForResult run(String id, Object param) {
        assertTrue(GGPluginManager.getInstance().execute(game, id, param, callback));
        return shadowOf(game).getNextStartedActivityForResult();
    }

    @Test
    public void gasPhotoShareSendsTheFileAsContentUri() {
        install("com.ixtefen.gas", 400);
        ShadowActivity.IntentForResult started = run("gas.share.photo",
                new GGPhotoShare().setFile(image.getPath()).setMediaTag("tag").setScene(2).setGameId(9));

        Intent intent = started.intent;
        // 2895 is the request code of the photo share, and the text and URL shares use 2894 and
        // 2896 below.
        assertEquals(2895, started.requestCode);
        assertEquals("com.ixtefen.gas", intent.getComponent().getPackageName());
        assertEquals("com.ixtefen.gas.intent.GAME_SHARE", intent.getAction());
        // The file in the files directory is shared through the msdk file provider as a content
        // URI, with read permission granted to the receiving app.
        assertEquals("content://com.ixtefen.msdk.fileprovider/files/shot.png", intent.getData().toString());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(1, intent.getIntExtra("com.ixtefen.msdk.share.ItemType", -1));
        assertEquals(1234, intent.getIntExtra("com.ixtefen.msdk.share.ImgDataLength", -1));
        assertEquals(openId, intent.getStringExtra("com.ixtefen.msdk.share.OpenId"));
        assertEquals("PRODUCTION", intent.getStringExtra("com.ixtefen.msdk.share.SDKEnv"));

        // onActivityResult returns true for a code the manager handles, and RESULT_OK publishes
        // code 0 with an empty message.
        assertTrue(GGPluginManager.getInstance().onActivityResult(game, 2895, Activity.RESULT_OK, null));
        assertEquals(Arrays.asList("0|"), results);
    }

    @Test
    public void gasPhotoFallsBackOrFailsByTheCaseItMeets() {
        // With no app installed the share fails with APP_NOT_INSTALLED, and with gaslite at
        // version 200 it fails with UNSUPPORTED_API; neither starts an activity.
        assertNull(run("gas.share.photo", new GGPhotoShare().setFile(image.getPath())));
        install("com.ixtefen.gaslite", 200);
        assertNull(run("gas.share.photo", new GGPhotoShare().setFile(image.getPath())));
        // A null parameter gives ERROR_IN_PARAMS before any app check starts an intent.
        assertNull(run("gas.share.photo", null));
        install("com.ixtefen.gaslite", 400);
        // At version 400 a path that does not exist fails with UNKNOWN_ERROR and the message File
        // doesn't exist.
        assertNull(run("gas.share.photo", new GGPhotoShare().setFile(image.getPath() + ".gone")));
        assertEquals(Arrays.asList(GGErrorCode.APP_NOT_INSTALLED.getCode() + "|", GGErrorCode.UNSUPPORTED_API.getCode() + "|",
                GGErrorCode.ERROR_IN_PARAMS.getCode() + "|", GGErrorCode.UNKNOWN_ERROR.getCode() + "|File doesn't exist"), results);

        // A share without a file, sent while gaslite is at version 400, still starts an intent
        // with the share action but no explicit component.
        Intent noPath = run("gas.share.photo", new GGPhotoShare().setMediaTag("t")).intent;
        install("com.ixtefen.gaslite", 300);
        Intent noBigImage = run("gas.share.photo", new GGPhotoShare().setFile(image.getPath())).intent;
        for (Intent plain : new Intent[]{noPath, noBigImage}) {
            assertNull(plain.getComponent());
            assertEquals("com.ixtefen.gas.intent.GAME_SHARE", plain.getAction());
        }
        // At version 300 the image goes in EXTRA_STREAM as the same content URI, again with no
        // explicit component.
        assertEquals("content://com.ixtefen.msdk.fileprovider/files/shot.png",
                noBigImage.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void gasTextAndUrlSharesPublishTheirActivityResult() {
        install("com.ixtefen.gaslite", 300);
        // At version 300 the text share targets gaslite explicitly, unlike the photo share, and
        // the thumb data length of 3 is sent as ImgDataLength.
        Intent text = run("gas.share.text", new GGTextShare().setTitle("Hi").setDesc("there").setThumbData(new byte[3])).intent;
        assertEquals("com.ixtefen.gaslite", text.getComponent().getPackageName());
        assertEquals("Hi", text.getStringExtra("com.ixtefen.msdk.share.Title"));
        assertEquals("there", text.getStringExtra("com.ixtefen.msdk.share.Description"));
        assertEquals(3, text.getIntExtra("com.ixtefen.msdk.share.ImgDataLength", -1));
        // RESULT_CANCELED on code 2894 publishes UNKNOWN_ERROR, while RESULT_OK on 2896 below
        // publishes 0.
        GGPluginManager.getInstance().onActivityResult(game, 2894, Activity.RESULT_CANCELED, null);

        Intent url = run("gas.share.url", new GGTextShare().setUrl("https://example.org/x")).intent;
        assertEquals("https://example.org/x", url.getStringExtra("com.ixtefen.msdk.share.Url"));
        // ItemType is 2 for a URL share, against 1 for a photo share.
        assertEquals(2, url.getIntExtra("com.ixtefen.msdk.share.ItemType", -1));
        GGPluginManager.getInstance().onActivityResult(game, 2896, Activity.RESULT_OK, null);

        assertEquals(Arrays.asList(GGErrorCode.UNKNOWN_ERROR.getCode() + "|", "0|"), results);
    }

    /** Runs the TikTok share and returns the intent that reached the TikTok app. */
    private Intent tiktok(Object content) throws InterruptedException {
        // The count taken first lets only a newly published result end the wait.
        int published = results.size();
        GGPluginManager.getInstance().execute(game, "tiktok.share", content, callback);
        // Polls the main looper up to 250 times with 20 ms sleeps because the share completes
        // asynchronously. It returns the started intent, or null when a result was published
        // without one.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(game).getNextStartedActivity();
            if (started != null || results.size() > published) {
                return started;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no share");
    }

    private void respond(Intent response) {
        // Launching the response activity with this intent is how these tests deliver a reply from
        // the target app.
        Robolectric.buildActivity(TiktokShareResponseActivity.class, response).setup();
    }

    @Test
    public void tiktokSharesSendPreparedFilesAndPublishOneResult() throws Exception {
        // Version 1 of the target package is enough for every share below to be sent.
        install("com.zhiliaoapp.musically", 1);
        String files = "content://com.ixtefen.msdk.fileprovider/files/";
        // Each case holds the content, the expected format extra and the expected media URIs.
        // Drawable resources are copied to files named tiktok_share plus their position, so the
        // second image becomes tiktok_share1 and the first video tiktok_share0. A single green
        // screen image becomes tiktok_share without a number, and existing files keep their own
        // path.
        Object[][] cases = {
                {new TiktokImageShareContent.Builder().addImage(image.getPath()).addImage(R.drawable.msdk_googleplay_icon).build(),
                        "DEFAULT", Arrays.asList(files + "shot.png", files + "tiktok_share1")},
                {new TiktokVideoShareContent.Builder().addVideo(R.drawable.msdk_googleplay_icon).addVideo(image.getPath()).build(),
                        "DEFAULT", Arrays.asList(files + "tiktok_share0", files + "shot.png")},
                {new TiktokGreenScreenImageShareContent.Builder().setImageRes(R.drawable.msdk_googleplay_icon).build(),
                        "GREEN_SCREEN", Arrays.asList(files + "tiktok_share")},
                {new TiktokGreenScreenVideoShareContent.Builder().setVideo(image.getPath()).build(),
                        "GREEN_SCREEN", Arrays.asList(files + "shot.png")},
        };
        for (Object[] c : cases) {
            Intent share = tiktok(c[0]);
            assertEquals("com.zhiliaoapp.musically", share.getPackage());
            // The caller extra must be the canonical name of TiktokShareResponseActivity.
            assertEquals(TiktokShareResponseActivity.class.getCanonicalName(), share.getStringExtra(a_2.EXTRA_CALLER));
            assertEquals(c[1], share.getStringExtra(a_2.EXTRA_FORMAT));
            assertEquals(c[2], share.getStringArrayListExtra(a_2.EXTRA_MEDIA));
        }
        // The copied resource has content, and no share publishes a result while it only waits for
        // a reply.
        assertTrue(new File(app.getFilesDir(), "tiktok_share0").length() > 0);
        assertTrue(results.isEmpty());

        // Code 0 publishes 0|Success, code 20 with a message publishes ERROR with 20:denied, and
        // the broadcast counts as success.
        respond(new Intent().putExtra(a_2.RESP_CODE, 0));
        tiktok(new TiktokGreenScreenVideoShareContent.Builder().setVideo(image.getPath()).build());
        respond(new Intent().putExtra(a_2.RESP_CODE, 20).putExtra(a_2.RESP_MESSAGE, "denied"));
        tiktok(new TiktokGreenScreenVideoShareContent.Builder().setVideo(image.getPath()).build());
        app.sendBroadcast(new Intent("com.aweme.opensdk.action.stay.in.dy").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        tiktok(new TiktokGreenScreenVideoShareContent.Builder().setVideo(image.getPath()).build());
        // A reply without a code gives ERROR_IN_PARAMS. The reply and broadcast after it publish
        // nothing, since that share already has its one result.
        respond(new Intent());
        respond(new Intent().putExtra(a_2.RESP_CODE, 0));
        app.sendBroadcast(new Intent("com.aweme.opensdk.action.stay.in.dy").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Another activity ending while a share waits leaves that share's receiver in place.
        tiktok(new TiktokGreenScreenVideoShareContent.Builder().setVideo(image.getPath()).build());
        Robolectric.buildActivity(Activity.class).setup().destroy();
        app.sendBroadcast(new Intent("com.aweme.opensdk.action.stay.in.dy").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        // Five shares were answered, so exactly five results are expected in the order the replies
        // came.
        assertEquals(Arrays.asList("0|Success", GGErrorCode.ERROR.getCode() + "|20:denied", "0|Success",
                GGErrorCode.ERROR_IN_PARAMS.getCode() + "|" + GGErrorCode.ERROR_IN_PARAMS.getStringValue(), "0|Success"),
                results);
    }

    @Test
    public void tiktokRefusesInvalidContentMissingKeyAndMissingApp() throws Exception {
        // An empty image path is refused as ERROR with the params text, and a valid video with the
        // target package not installed gives APP_NOT_INSTALLED; neither starts an activity.
        assertNull(tiktok(new TiktokImageShareContent.Builder().addImage("").build()));
        assertNull(tiktok(new TiktokVideoShareContent.Builder().addVideo(image.getPath()).build()));
        com.bytedance.sdk.open.tiktok.a_2.b(null);
        // With the metadata emptied, initSDK runs again without a client key, so the next share
        // reports the not-initialized message under ERROR_IN_PARAMS.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = new Bundle();
        TiktokInitializer.initSDK(app);
        assertNull(tiktok(new TiktokVideoShareContent.Builder().addVideo(image.getPath()).build()));

        assertEquals(Arrays.asList(GGErrorCode.ERROR.getCode() + "|" + GGErrorCode.ERROR_IN_PARAMS.getStringValue(),
                GGErrorCode.APP_NOT_INSTALLED.getCode() + "|" + GGErrorCode.APP_NOT_INSTALLED.getStringValue(),
                GGErrorCode.ERROR_IN_PARAMS.getCode() + "|Tiktok SDK hasn't initialized, have you configured tiktok secret key?"),
                results);
    }
}
