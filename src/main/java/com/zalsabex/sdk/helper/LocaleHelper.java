/*
 * Returns the device's first configured locale and formats a locale as a BCP 47 language tag for
 * server requests.
 */
package com.zalsabex.sdk.helper;

import android.content.Context;

import java.util.Locale;

public final class LocaleHelper {
    private LocaleHelper() {
    }

    public static Locale getDefaultLocale(Context context) {
        // Index 0 of the configuration's locale list is the user's top preferred locale;
        // Configuration.getLocales exists from API 24.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * The locale as the server takes it, e.g. "en-US".
     */
    public static String getLocaleStringForServer(Locale locale) {
        return locale.toLanguageTag();
    }
}
