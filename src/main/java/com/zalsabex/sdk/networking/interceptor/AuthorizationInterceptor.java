/*
 * Adds an Authorization header to each outgoing request, computes its value per request with the
 * injected SignatureProvider, and sends the rebuilt request down the OkHttp chain.
 */
package com.zalsabex.sdk.networking.interceptor;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public final class AuthorizationInterceptor implements Interceptor {
    private final SignatureProvider signatureProvider;

    public AuthorizationInterceptor(SignatureProvider signatureProvider) {
        this.signatureProvider = signatureProvider;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String signature = signatureProvider.getSignature(request);
        // header() replaces any Authorization value already on the request instead of adding a
        // second one.
        return chain.proceed(request.newBuilder().header("Authorization", "Signature " + signature).build());
    }
}
