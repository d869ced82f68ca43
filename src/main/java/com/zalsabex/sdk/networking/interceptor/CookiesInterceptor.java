package com.zalsabex.sdk.networking.interceptor;

import com.zalsabex.sdk.cache.RedeemCache;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.networking.OkHttpExtsKt;

import e.r.k;
import e.w.c.i;

import f.d0;
import f.f0;
import f.y;

import java.util.List;

import org.json.JSONObject;

public final class CookiesInterceptor implements y {

    @Override
    public f0 intercept(a_2 chain) {
        i.f(chain, "chain");
        d0 request = chain.v();
        f0 response = chain.a(request);
        try {
            JSONObject json = new JSONObject(OkHttpExtsKt.bodyToString(response));
            int platform = json.optInt("platform", 0);
            saveCookiesIfHave(response, platform);
        } catch (Exception e) {
            BBLogger.e(e);
        }
        return response;
    }

    private void saveCookiesIfHave(f0 response, int platform) {
        List<String> cookies_list = response.Q("Set-Cookie");
        // If there is no Set-Cookie header, there is nothing to store.
        if (cookies_list.isEmpty()) {
            return;
        }
        String cookies = k.E(cookies_list, ";", null, null, 0, null, null, 62, null);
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
