package com.bytedance.sdk.open.tiktok.e;

import java.util.ArrayList;

/**
 * Stand-in for the TikTok open SDK's image object (not served): a the image URIs.
 */
public class e_2 extends d_2 {
    public final ArrayList<String> a;

    public e_2(ArrayList<String> images) {
        this.a = images;
    }
}
