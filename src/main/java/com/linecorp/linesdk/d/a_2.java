package com.linecorp.linesdk.d;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

/**
 * API client; every call returns a result object of type {@link com.linecorp.linesdk.a_2}.
 */
public interface a_2 {

    // Access token result
    com.linecorp.linesdk.a_2<LineAccessToken> a();

    // Credential result
    com.linecorp.linesdk.a_2<LineCredential> b();

    // Profile result
    com.linecorp.linesdk.a_2<LineProfile> c();

    // Access token refresh; used before retrying a call that failed with error code 403
    com.linecorp.linesdk.a_2<LineAccessToken> d();

    /**
     * The payload type is left open, so a logout result carries no typed value, only its success
     * or error state.
     */
    com.linecorp.linesdk.a_2<?> logout();
}
