package com.bytedance.sdk.open.tiktok.c;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bytedance.sdk.open.tiktok.e.e_2;
import com.bytedance.sdk.open.tiktok.e.h_2;
import com.bytedance.sdk.open.tiktok.f.b.b_2;

import java.util.ArrayList;

/**
 * Stand-in for the TikTok open API (not served), a plain stand-in for the TikTok app's side. a
 * (share) sends the request to the installed TikTok app by intent (action SHARE with the client
 * key, the caller activity, the share format and the media URIs), or returns false when neither
 * TikTok package is installed. b (handleIntent) reads a response intent, extras RESP_CODE and
 * RESP_MESSAGE, into onResp, and any other intent into onErrorIntent.
 */
public class a_2 {
    public static final String ACTION_SHARE = "com.tiktok.open.sdk.SHARE";
    public static final String EXTRA_CLIENT_KEY = "tiktok.client_key";
    public static final String EXTRA_CALLER = "tiktok.caller";
    public static final String EXTRA_FORMAT = "tiktok.format";
    public static final String EXTRA_MEDIA = "tiktok.media";
    public static final String RESP_CODE = "tiktok.resp.code";
    public static final String RESP_MESSAGE = "tiktok.resp.message";
    private static final String[] PACKAGES = {"com.zhiliaoapp.musically", "com.ss.android.ugc.trill"};

    private final Activity activity;
    private final String clientKey;

    public a_2(Activity activity, String clientKey) {
        this.activity = activity;
        this.clientKey = clientKey;
    }

    public boolean a(com.bytedance.sdk.open.tiktok.i.b_2 request) {
        for (String packageName : PACKAGES) {
            try {
                activity.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            ArrayList<String> media = request.h.a instanceof e_2 ? ((e_2) request.h.a).a : ((h_2) request.h.a).a;
            activity.startActivity(new Intent(ACTION_SHARE).setPackage(packageName)
                    .putExtra(EXTRA_CLIENT_KEY, clientKey)
                    .putExtra(EXTRA_CALLER, request.d)
                    .putExtra(EXTRA_FORMAT, request.g.name())
                    .putStringArrayListExtra(EXTRA_MEDIA, media));
            return true;
        }
        return false;
    }

    public boolean b(Intent intent, com.bytedance.sdk.open.tiktok.f.a.a_2 handler) {
        if (intent == null || !intent.hasExtra(RESP_CODE)) {
            handler.onErrorIntent(intent);
            return false;
        }
        b_2 response = new b_2();
        response.a = intent.getIntExtra(RESP_CODE, -1);
        response.b = intent.getStringExtra(RESP_MESSAGE);
        handler.onResp(response);
        return true;
    }
}
