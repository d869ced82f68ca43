package com.bytedance.sdk.open.tiktok.e;

/**
 * Stand-in for the TikTok open SDK's media object (not served).
 */
public abstract class d_2 {
}
