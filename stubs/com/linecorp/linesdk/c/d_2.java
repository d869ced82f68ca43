package com.linecorp.linesdk.c;

import android.content.Context;

/**
 * Stand-in for the LINE SDK's encryptor holder (not served): b(Context) prepares the token
 * encryption; the stand-in cache stores tokens as they are, so there is nothing to prepare.
 */
public final class d_2 {
    private d_2() {
    }

    public static void b(Context context) {
    }
}
