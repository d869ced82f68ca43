package com.linecorp.linesdk.d.c;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.a_2;
import com.linecorp.linesdk.c.a.e_2;

/**
 * Stand-in for the LINE SDK's API client implementation (not served), over the authentication
 * and talk API clients and the channel's token cache. The calls that need a valid token carry
 * c_2, so the builder's proxy refreshes the token once on a 403.
 */
public class b_2 implements com.linecorp.linesdk.d.a_2 {
    private final String channelId;
    private final com.linecorp.linesdk.c.a.c_2 authApi;
    private final e_2 talkApi;
    private final com.linecorp.linesdk.c.b_2 tokenCache;

    public b_2(String channelId, com.linecorp.linesdk.c.a.c_2 authApi, e_2 talkApi,
               com.linecorp.linesdk.c.b_2 tokenCache) {
        this.channelId = channelId;
        this.authApi = authApi;
        this.talkApi = talkApi;
        this.tokenCache = tokenCache;
    }

    @Override
    public a_2<LineAccessToken> a() {
        LineAccessToken token = tokenCache.a();
        return token == null ? a_2.error(401, "no access token") : a_2.success(token);
    }

    @Override
    @c_2
    public a_2<LineCredential> b() {
        return talkApi.b(tokenCache.a());
    }

    @Override
    @c_2
    public a_2<LineProfile> c() {
        return talkApi.a(tokenCache.a());
    }

    @Override
    public a_2<LineAccessToken> d() {
        a_2<LineAccessToken> result = authApi.a(channelId, tokenCache.a());
        if (result.g()) {
            tokenCache.a(result.e());
        }
        return result;
    }

    @Override
    public a_2<?> logout() {
        a_2<Boolean> result = authApi.b(channelId, tokenCache.a());
        if (result.g()) {
            tokenCache.b();
        }
        return result;
    }
}
