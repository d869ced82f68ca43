package com.zalsabex.sdk.networking.interceptor;

import f.d0;

/**
 * Supplies the value placed after "Signature " in the Authorization header.
 */
public interface SignatureProvider {
    String getSignature(d0 request);
}
