package com.bytedance.sdk.open.tiktok.i;

import com.bytedance.sdk.open.tiktok.e.f_2;

/**
 * Stand-in for the TikTok open SDK's share request (not served): h the media, d the caller
 * activity that takes the response, g the share format.
 */
public class b_2 extends com.bytedance.sdk.open.tiktok.f.b.a_2 {
    public f_2 h;
    public String d;
    public a_2 g;
}
