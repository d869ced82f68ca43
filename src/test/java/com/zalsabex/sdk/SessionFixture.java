/*
 * Gives other tests a ready login session and a FileProvider whose roots fit the current test.
 * login() leaves the session it opens as the SDK's current session and returns that session.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Intent;

import com.zalsabex.sdk.data.TokenProvider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Opens a session as a game does, through a Twitter login against the SDK API stand-in; and
 * clears what Robolectric tests would otherwise share.
 */
public final class SessionFixture {
    private SessionFixture() {
    }

    public static GGLoginSession login(Activity game, String twitterToken) throws InterruptedException {
        CountDownLatch opened = new CountDownLatch(1);
        GGPlatform.setLoginProvider(TokenProvider.TWITTER);
        GGPlatform.login(game, (session, errorCode) -> opened.countDown());
        // The result is sent straight to request code 140 without reading the started intent, so
        // this only works while Twitter login uses that code.
        GGPlatform.onActivityResult(140, Activity.RESULT_OK, new Intent().putExtra("tk", twitterToken).putExtra("ts", "s"));
        // Same polling as LoginTest.await, but it throws an IllegalStateException rather than
        // failing an assertion, since this class is not itself a test.
        for (int i = 0; i < 250 && opened.getCount() > 0; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            opened.await(20, TimeUnit.MILLISECONDS);
        }
        if (opened.getCount() > 0) {
            throw new IllegalStateException("no session");
        }
        // Drops the authorize intent that login started, so the caller's test sees only the
        // activities it starts itself.
        org.robolectric.Shadows.shadowOf(game).clearNextStartedActivities();
        return GGLoginSession.getCurrentSession();
    }

    /**
     * FileProvider keeps each authority's roots for the process, but Robolectric gives each test
     * new app directories.
     */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // sCache is a private static field, read through reflection; clearing it makes
        // FileProvider rebuild its roots from the current directories on its next use.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
