package com.bytedance.sdk.open.tiktok.e;

/**
 * Stand-in for the TikTok open SDK's media content (not served): a the media object.
 */
public class f_2 {
    public d_2 a;
}
