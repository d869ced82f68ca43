package com.bytedance.sdk.open.tiktok.e;

import java.util.ArrayList;

/**
 * Stand-in for the TikTok open SDK's video object (not served): a the video URIs.
 */
public class h_2 extends d_2 {
    public ArrayList<String> a;
}
