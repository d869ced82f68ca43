package com.zalsabex.sdk.networking.interceptor;

import com.zalsabex.sdk.networking.GarenaUserAgent;

import e.w.c.i;

import f.f0;
import f.y;

public final class UserAgentInterceptor implements y {
    /**
     * Built once per interceptor and reused for every request.
     */
    private final String userAgent = new GarenaUserAgent().toString();

    @Override
    public f0 intercept(y.a_2 chain) {
        i.f(chain, "chain");
        return chain.a(chain.v().h().h("User-Agent", userAgent).b());
    }
}
