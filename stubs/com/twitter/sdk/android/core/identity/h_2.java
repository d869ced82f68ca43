package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.c_2;
import com.twitter.sdk.android.core.j;
import com.twitter.sdk.android.core.s;
import com.twitter.sdk.android.core.t;
import com.twitter.sdk.android.core.v;

/**
 * Stand-in for Twitter Kit's TwitterAuthClient (not served), a plain sign-in service: authorize
 * (a) asks the Twitter app to authorize under request code d(); onActivityResult (f) turns its
 * answer (extras "tk" and "ts") into the active session and success, and a cancel into failure.
 */
public class h_2 {
    public static final String ACTION_AUTHORIZE = "com.twitter.android.sdk.AUTHORIZE";
    private static final int REQUEST_CODE = 140;

    private c_2<v> callback;

    public int d() {
        return REQUEST_CODE;
    }

    public void a(Activity activity, c_2<v> callback) {
        this.callback = callback;
        // Only the app's authorize intent is started; Twitter Kit falls back to a web OAuth flow
        // when the app is missing, and this stub does not.
        activity.startActivityForResult(new Intent(ACTION_AUTHORIZE), REQUEST_CODE);
    }

    public void f(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        c_2<v> pending = callback;
        callback = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            v session = new v(new TwitterAuthToken(data.getStringExtra("tk"), data.getStringExtra("ts")));
            s.g().h().setActiveSession(session);
            pending.success(new j<>(session));
        } else {
            pending.failure(new t("Authorize canceled."));
        }
    }
}
