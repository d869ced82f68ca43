package com.bytedance.sdk.open.tiktok.f.b;

/**
 * Stand-in for the TikTok open SDK's base request (not served).
 */
public class a_2 {
}
