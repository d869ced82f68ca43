package com.bytedance.sdk.open.tiktok.f.b;

/**
 * Stand-in for the TikTok open SDK's base response (not served): a the error code (0 is
 * success), b the error message, d() whether it succeeded.
 */
public class b_2 {
    public int a;
    public String b;

    public boolean d() {
        return a == 0;
    }
}
