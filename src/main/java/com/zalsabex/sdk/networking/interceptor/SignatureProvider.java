/*
 * Supplies the signature that AuthorizationInterceptor writes after "Signature " in the
 * Authorization header.
 */
package com.zalsabex.sdk.networking.interceptor;

import okhttp3.Request;

public interface SignatureProvider {
    String getSignature(Request request);
}
