/*
 * Builds an a_2 client for one channel id from three collaborators that share the application
 * context and the base Uri. Unless d is true, the client is returned behind a dynamic proxy whose
 * handler reruns c_2-annotated methods after a successful token refresh when the first result
 * carries error code 403.
 */
package com.linecorp.linesdk.d;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.linecorp.linesdk.c.a.c_2;
import com.linecorp.linesdk.c.a.e_2;
import com.linecorp.linesdk.c.d_2;

import java.lang.reflect.Proxy;

public class b_2 {
    private final Context a;
    private final String b;
    private Uri c;
    // When false, d_2.b(...) is called on build
    private boolean e;
    // When true, the client is returned without the token refresh proxy
    private boolean d;

    public b_2(Context context, String channelId) {
        if (TextUtils.isEmpty(channelId)) {
            throw new IllegalArgumentException("channel id is empty");
        }

        // Keeps the application-wide context rather than the caller's one.
        this.a = context.getApplicationContext();
        this.b = channelId;
        this.c = Uri.parse("https://access.line.me/v2");
    }

    public a_2 a() {
        if (!e) {
            d_2.b(a);
        }

        final com.linecorp.linesdk.d.c.b_2 apiClient = new com.linecorp.linesdk.d.c.b_2(b,
                new c_2(a, c),
                new e_2(a, c),
                new com.linecorp.linesdk.c.b_2(a, b));

        // The proxy implements only a_2, so callers cannot cast it to the concrete client class.
        return d ? apiClient : (a_2) Proxy.newProxyInstance(
                com.linecorp.linesdk.d.c.b_2.class.getClassLoader(),
                new Class<?>[]{a_2.class},
                new com.linecorp.linesdk.d.c.a_2(apiClient, (byte) 0));
    }
}
