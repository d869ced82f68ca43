/*
 * Stores two kinds of payment state in the private file "msdk_pay_cache": a region and currency
 * per key the caller chooses, and a finished flag per purchase. Every getInstance call and every
 * static call builds a new wrapper over the same file, so all of them see the same values.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.ixtefen.pay.android.data.UserTransactionInfo;
import com.zalsabex.sdk.GGPlatform;

/**
 * Remembers each user's transaction region and currency, and the purchases already finished.
 */
public class PayCachePreference {
    private final SharedPreferences prefs;

    private PayCachePreference(Context context) {
        prefs = context.getSharedPreferences("msdk_pay_cache", Context.MODE_PRIVATE);
    }

    public static PayCachePreference getInstance() {
        // Uses the context from GGPlatform.initialize; before that it is null, and opening the
        // preferences throws.
        return getInstance(GGPlatform.getApplicationContext());
    }

    public static PayCachePreference getInstance(Context context) {
        return new PayCachePreference(context);
    }

    /**
     * Never null; region and currency are null when nothing was saved under the key.
     */
    public UserTransactionInfo getTransactionInfo(String key) {
        UserTransactionInfo info = new UserTransactionInfo();
        // The "region_" and "currency_" prefixes let values for many keys share one file; saving
        // under key "u1" writes "region_u1" and "currency_u1".
        info.region = prefs.getString("region_" + key, null);
        info.currency = prefs.getString("currency_" + key, null);
        return info;
    }

    public void saveTransactionInfo(String key, String region, String currency) {
        prefs.edit().putString("region_" + key, region).putString("currency_" + key, currency).apply();
    }

    /**
     * Marks the purchase as finished.
     */
    public static void cache(Context context, Purchase purchase) {
        // The flag is keyed by what purchase.e() returns and is never removed here, so hit stays
        // true for that purchase afterwards.
        new PayCachePreference(context).prefs.edit().putBoolean("done_" + purchase.e(), true).apply();
    }

    public static boolean hit(Context context, Purchase purchase) {
        return new PayCachePreference(context).prefs.getBoolean("done_" + purchase.e(), false);
    }
}
