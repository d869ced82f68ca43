/*
 * Checks each response for Set-Cookie headers. When the JSON body reports platform 4, it caches
 * the joined cookies as the MSDK token session, but only if no session is stored yet. The response
 * is returned whether or not the body parses, and read or parse failures are only logged.
 */
package com.zalsabex.sdk.networking.interceptor;

import com.zalsabex.sdk.cache.RedeemCache;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.networking.OkHttpExtsKt;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public final class CookiesInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        try {
            JSONObject json = new JSONObject(OkHttpExtsKt.bodyToString(response));
            // A missing platform field reads as 0, which fails the platform 4 check, so nothing is
            // cached.
            int platform = json.optInt("platform", 0);
            saveCookiesIfHave(response, platform);
        } catch (Exception e) {
            BBLogger.e(e);
        }
        return response;
    }

    private void saveCookiesIfHave(Response response, int platform) {
        List<String> cookiesList = response.headers("Set-Cookie");
        if (cookiesList.isEmpty()) {
            return;
        }
        // Several Set-Cookie values are joined with ';'. For example, "a=1" and "b=2" become
        // "a=1;b=2".
        String cookies = String.join(";", cookiesList);
        if (cookies.length() > 0) {
            RedeemCache redeemCache = new RedeemCache();
            // Only stored for platform 4, and only when no session is cached yet.
            if (platform == 4) {
                if (redeemCache.getMsdkTokenSession().length() == 0) {
                    redeemCache.setMsdkTokenSession(cookies);
                }
            }
        }
    }
}
