package com.bytedance.sdk.open.tiktok.i;

/**
 * Stand-in for the TikTok open SDK's share format (not served).
 */
public enum a_2 {
    DEFAULT,
    GREEN_SCREEN
}
