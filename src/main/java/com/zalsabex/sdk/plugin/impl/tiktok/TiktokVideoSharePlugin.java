/*
 * Shares images or videos through the TikTok OpenSDK. executeAction drops any earlier receiver,
 * gets an openApi for the activity and runs prepareFilePaths in the background, which turns each
 * content item into a Uri string and grants read access on it to two packages. On the UI thread
 * onFilePathsReady builds the request, registers a TiktokBroadcastReceiver, stores it with the
 * activity in holder and calls openApi.a. The result arrives later through the receiver or
 * TiktokShareResponseActivity via the handle methods, which publish only while holder points to a
 * live activity; the three-argument publishResult then unregisters the receiver and clears holder.
 */
package com.zalsabex.sdk.plugin.impl.tiktok;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import bolts.CancellationToken;
import bolts.Task;

import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.helper.ActivityCancellationTokenSource;
import com.zalsabex.sdk.helper.SimpleActivityLifecycleCallback;
import com.zalsabex.sdk.tiktok.TiktokGreenScreenImageShareContent;
import com.zalsabex.sdk.tiktok.TiktokGreenScreenVideoShareContent;
import com.zalsabex.sdk.tiktok.TiktokImageShareContent;
import com.zalsabex.sdk.tiktok.TiktokVideoShareContent;
import com.bytedance.sdk.open.tiktok.e.d_2;
import com.bytedance.sdk.open.tiktok.e.e_2;
import com.bytedance.sdk.open.tiktok.e.f_2;
import com.bytedance.sdk.open.tiktok.e.h_2;
import com.bytedance.sdk.open.tiktok.i.a_2;
import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareImageContent;
import com.ixtefen.android.share.model.ShareVideoContent;
import com.ixtefen.android.share.util.ShareUtils;
import com.ixtefen.pay.android.GGErrorCode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TiktokVideoSharePlugin extends TikTokBasePlugin<ShareContent> {
    private static final String FILE_NAME = "tiktok_share";
    /**
     * The only state shared between a share request and its later result; it is null before the
     * first share and after the three-argument publishResult, so a result arriving then is dropped
     * by getActivity.
     */
    private ActivityRefHolder holder = null;

    /**
     * Grants read permission on the Uri to each of two fixed package names, so either package can
     * read the file the Uri names.
     */
    private static void grantPermission(Context context, Uri uri) {
        context.grantUriPermission("com.zhiliaoapp.musically", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.grantUriPermission("com.ss.android.ugc.trill", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Override
    public String getId() {
        return "tiktok.share";
    }

    /**
     * Any SDK error intent is reported as ERROR_IN_PARAMS with that code's stock message; nothing
     * from the intent is used.
     */
    public void handleSDKError(Intent intent) {
        Activity activity = getActivity();
        if (activity != null) {
            publishResult(activity, GGErrorCode.ERROR_IN_PARAMS.getCode(), GGErrorCode.ERROR_IN_PARAMS.getStringValue());
        }
    }

    /**
     * When response.d() is true SUCCESS is published; otherwise ERROR is published with fields a
     * and b joined by a colon, so values 4 and "msg" give "4:msg".
     */
    public void handleSDKResponse(com.bytedance.sdk.open.tiktok.f.b.b_2 response) {
        Activity activity = getActivity();
        if (activity != null) {
            if (response.d()) {
                publishResult(activity, GGErrorCode.SUCCESS);
            } else {
                String errorMessage = "" + response.a + ":" + response.b;
                publishResult(activity, GGErrorCode.ERROR.getCode(), errorMessage);
            }
        }
    }

    public void handleUnknownBroadcastError() {
        Activity activity = getActivity();
        if (activity != null) {
            publishResult(activity, GGErrorCode.ERROR.getCode(), GGErrorCode.ERROR.getStringValue());
        }
    }

    /**
     * Called by the receiver when its action arrives, and reported as a success.
     */
    public void handleUserInTiktokResponse() {
        Activity activity = getActivity();
        if (activity != null) {
            publishResult(activity, GGErrorCode.SUCCESS);
        }
    }

    @Override
    protected void executeAction(final Activity activity, final ShareContent content) {
        // Drops the receiver of any earlier unfinished share first, so a late result from the old
        // share cannot reach this one; getActivity returns null until onFilePathsReady sets holder
        // again.
        if (holder != null) {
            holder.unregisterReceiver();
        }
        holder = null;

        com.bytedance.sdk.open.tiktok.c.a_2 openApi = com.bytedance.sdk.open.tiktok.a_2.a(activity);
        // A null openApi stops the share before any file work, with the message pointing at the
        // missing secret key.
        if (openApi == null) {
            publishResult(activity,GGErrorCode.ERROR_IN_PARAMS.getCode(),"Tiktok SDK hasn't initialized, have you configured tiktok secret key?" );
            return;
        }

        // The token comes from ActivityCancellationTokenSource for this activity; continueWith
        // runs the continuation on the UI thread after the task completes in any state.
        prepareFilePaths(content, ActivityCancellationTokenSource.of(activity).getToken())
                .continueWith(new TiktokShareContinuation(this, content, activity, openApi), Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Runs on the UI thread after prepareFilePaths. The receiver and holder are set before
     * openApi.a is called, so a result arriving as soon as the request goes out still finds the
     * activity; a false return publishes APP_NOT_INSTALLED. The return value is always null.
     */
    public Object onFilePathsReady(ShareContent content, Activity activity, com.bytedance.sdk.open.tiktok.c.a_2 openApi, Task task) {
        // When isFaulted() is true, the message of getError() is published and no request is sent.
        if(!task.isFaulted()) {
            // The result is copied into an ArrayList because createShareRequest takes that type.
            com.bytedance.sdk.open.tiktok.i.b_2 request = createShareRequest(content, new ArrayList<>((Collection) task.getResult()));

            TiktokBroadcastReceiver receiver = TiktokBroadcastReceiver.register(activity);
            // If Activity is destroyed and "unregisterReceiver" is not called,
            // that BroadcastReceiver will not be garbage collected. Make sure to
            // remove Receiver and unregister it when Activity is destroyed.
            holder = new ActivityRefHolder(activity, receiver);

            if(!openApi.a(request)) {
                publishResult(activity, GGErrorCode.APP_NOT_INSTALLED);
            }
            return null;
        } else {
            publishResult(activity, GGErrorCode.ERROR.getCode(), task.getError().getMessage());
            return null;
        }
    }

    /**
     * Invalid content fails at once without starting a background thread. Otherwise the background
     * task picks a builder by runtime type; an IOException from a builder faults the task and
     * onFilePathsReady publishes its message. Content of none of the four types yields an empty
     * list.
     */
    public Task<List<String>> prepareFilePaths(final ShareContent content, final CancellationToken token) {
        if (!content.isValid()) {
            return Task.forError(new IllegalArgumentException(GGErrorCode.ERROR_IN_PARAMS.getStringValue()));
        }
        return Task.callInBackground(() -> {
            if(content instanceof TiktokImageShareContent) {
                return prepareImageFilePaths((TiktokImageShareContent) content);
            } else if(content instanceof TiktokGreenScreenImageShareContent) {
                return prepareGreenScreenImageFilePaths((TiktokGreenScreenImageShareContent) content);
            } else if(content instanceof TiktokVideoShareContent){
                return prepareVideoFilePaths((TiktokVideoShareContent) content);
            } else if(content instanceof TiktokGreenScreenVideoShareContent) {
                return prepareGreenScreenVideoFilePaths((TiktokGreenScreenVideoShareContent) content);
            } else {
                return Collections.emptyList();
            }
        }, token);
    }

    /**
     * After publishing, the receiver is unregistered and holder cleared; getActivity then returns
     * null, so later callbacks for the same share are ignored.
     */
    @Override
    protected void publishResult(Activity context, int errorCode, String errorMessage) {
        super.publishResult(context, errorCode, errorMessage);

        if (holder != null) {
            holder.unregisterReceiver();
            holder = null;
        }
    }

    /**
     * Names files by position, so three images become "tiktok_share0", "tiktok_share1" and
     * "tiktok_share2"; the output keeps the input order, and an empty input gives an empty list.
     */
    private List<String> prepareImageFilePaths(final TiktokImageShareContent content) throws IOException {
        List<ShareImageContent> imageContentList = content.getImageContents();
        List<String> filePaths = new ArrayList<>(imageContentList.size());
        int idx = 0;
        for (ShareImageContent imageContent : imageContentList) {
            String fileName = FILE_NAME + idx;
            Uri uri = ShareUtils.getImageUri(imageContent, fileName);
            grantPermission(GGPlatform.getApplicationContext(), uri);
            filePaths.add(uri.toString());
            idx++;
        }
        return filePaths;
    }

    /**
     * A green-screen image share has a single image, named "tiktok_share" with no index.
     */
    private List<String> prepareGreenScreenImageFilePaths(
            final TiktokGreenScreenImageShareContent content) throws IOException {
        Uri uri = ShareUtils.getImageUri(content.getImageContent(), FILE_NAME);
        grantPermission(GGPlatform.getApplicationContext(), uri);
        return Collections.singletonList(uri.toString());
    }

    /**
     * Uses the same positional naming as prepareImageFilePaths, so video files reuse names such as
     * "tiktok_share0".
     */
    private List<String> prepareVideoFilePaths(final TiktokVideoShareContent content) throws IOException {
        List<ShareVideoContent> videoContentList = content.getVideoContents();
        List<String> filePaths = new ArrayList<>(videoContentList.size());
        int idx = 0;
        for (ShareVideoContent videoContent : videoContentList) {
            String fileName = FILE_NAME + idx;
            Uri uri = ShareUtils.getVideoUri(videoContent, fileName);
            grantPermission(GGPlatform.getApplicationContext(), uri);
            filePaths.add(uri.toString());
            idx++;
        }
        return filePaths;
    }

    private List<String> prepareGreenScreenVideoFilePaths(final TiktokGreenScreenVideoShareContent content)
            throws IOException {
        Uri uri = ShareUtils.getVideoUri(content.getVideoContent(), FILE_NAME);
        grantPermission(GGPlatform.getApplicationContext(), uri);
        return Collections.singletonList(uri.toString());
    }

    /**
     * Both image kinds put the Uri strings into an e_2; all other content goes into an h_2 through
     * its field a. shareType stays DEFAULT unless the content is one of the two green-screen
     * types. The request carries the media, the canonical class name of
     * TiktokShareResponseActivity and the share type.
     */
    private com.bytedance.sdk.open.tiktok.i.b_2 createShareRequest(ShareContent content, ArrayList<String> localIdList) {
        a_2 shareType = a_2.DEFAULT;
        f_2 shareMedia = new f_2();
        d_2 mediaContent;
        if(content instanceof TiktokImageShareContent || content instanceof TiktokGreenScreenImageShareContent) {
            mediaContent = new e_2(localIdList);
            if(content instanceof TiktokGreenScreenImageShareContent) {
                shareType = a_2.GREEN_SCREEN;
            }
        } else {
            h_2 videoMedia = new h_2();
            videoMedia.a = localIdList;
            mediaContent = videoMedia;
            if(content instanceof TiktokGreenScreenVideoShareContent) {
                shareType = a_2.GREEN_SCREEN;
            }
        }
        shareMedia.a = mediaContent;
        com.bytedance.sdk.open.tiktok.i.b_2 req = new com.bytedance.sdk.open.tiktok.i.b_2();
        req.h = shareMedia;
        req.d = TiktokShareResponseActivity.class.getCanonicalName();
        req.g = shareType;
        return req;
    }

    /**
     * Ties a receiver to the activity it was registered on through a weak reference, and
     * unregisters the receiver when that activity is destroyed even if no result has arrived.
     */
    private static class ActivityRefHolder {
        private TiktokBroadcastReceiver receiver;
        private final WeakReference<Activity> activityRef;

        public ActivityRefHolder(Activity activity, TiktokBroadcastReceiver receiver) {
            activityRef = new WeakReference<>(activity);
            this.receiver = receiver;
            // The callback removes itself and the receiver when this activity is destroyed.
            activity.getApplication().registerActivityLifecycleCallbacks(new SimpleActivityLifecycleCallback() {
                @Override
                public void onActivityDestroyed(Activity activity) {
                    super.onActivityDestroyed(activity);
                    // Application-wide callbacks fire for every activity, so only the stored one
                    // is handled; the callback then removes itself so callbacks do not pile up
                    // across shares.
                    if (activity != activityRef.get()) {
                        return;
                    }
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    unregisterReceiver();
                }
            });
        }

        /**
         * Unregisters through the activity that registered the receiver. Clearing the field makes
         * a second call a no-op. Unregistering twice would throw IllegalArgumentException.
         */
        public void unregisterReceiver() {
            Activity activity = activityRef.get();
            if (receiver != null && activity != null) {
                activity.unregisterReceiver(receiver);
                receiver = null;
            }
        }
    }

    /**
     * Returns null when no share is pending or the activity has been collected, and each handle
     * method then publishes nothing.
     */
    private Activity getActivity() {
        return holder != null ? holder.activityRef.get() : null;
    }
}
