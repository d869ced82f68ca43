/*
 * Overwrites the User-Agent header on each outgoing request with a fixed value.
 */
package com.zalsabex.sdk.networking.interceptor;

import com.zalsabex.sdk.networking.GarenaUserAgent;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;

public final class UserAgentInterceptor implements Interceptor {
    /**
     * Built once when the interceptor is created and reused for every request.
     */
    private final String userAgent = new GarenaUserAgent().toString();

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build());
    }
}
