package com.zalsabex.sdk.networking.interceptor;

import e.w.c.i;

import f.d0;
import f.f0;
import f.y;

public final class AuthorizationInterceptor implements y {
    private final SignatureProvider signatureProvider;

    public AuthorizationInterceptor(SignatureProvider signatureProvider) {
        i.f(signatureProvider, "signatureProvider");
        this.signatureProvider = signatureProvider;
    }

    /**
     * Sets the Authorization header to "Signature " plus the provider's value, e.g. "Signature
     * abc123".
     */
    @Override
    public f0 intercept(a_2 chain) {
        i.f(chain, "chain");
        d0 request = chain.v();
        String signature = signatureProvider.getSignature(request);
        return chain.a(request.h().h("Authorization", "Signature " + signature).b());
    }
}
