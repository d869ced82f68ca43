/*
 * Builds the form parameters for an event price request. The values come from the client payment
 * request, the platform channel source, a locale formatted for the server, and the given region.
 * The full map is returned for sending, and a copy without the access token goes to the debug log.
 */
package com.zalsabex.sdk.networking.model;

import android.content.Context;

import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.LocaleHelper;
import com.ixtefen.pay.android.GGPayRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class EventPriceReq extends BaseReq {
    public static Map<String, String> toParams(Context context, GGPayRequest request, String region) {
        HashMap<String, String> parameter = new HashMap<>();
        parameter.put("access_token", request.getClientPaymentRequest().getToken());
        parameter.put("open_id", request.getClientPaymentRequest().getBuyerId());
        parameter.put("app_id", request.getClientPaymentRequest().getAppId());
        parameter.put("client_type", String.valueOf(2));
        parameter.put("app_server_id", String.valueOf(request.getClientPaymentRequest().getAppServerId()));
        parameter.put("app_role_id", String.valueOf(request.getClientPaymentRequest().getRoleId()));
        parameter.put("platform", String.valueOf(request.getClientPaymentRequest().getPlatform()));
        parameter.put("source", GGPlatform.getChannelSource().toString());
        Locale locale;
        // The request's own locale takes precedence. The device default from the context is used
        // only when that locale is null.
        if (request.getClientPaymentRequest().getLocale() != null) {
            locale = request.getClientPaymentRequest().getLocale();
        } else {
            locale = LocaleHelper.getDefaultLocale(context);
        }
        parameter.put("locale", LocaleHelper.getLocaleStringForServer(locale));
        // This value is the same for every request and does not depend on the payment request.
        parameter.put("for_channel_id", String.valueOf(201069));
        parameter.put("region", region);
        // The access token is kept out of the log.
        Map<String, String> loggable = new HashMap<>(parameter);
        loggable.remove("access_token");
        BBLogger.d("EventPrice Get Request Data %s", loggable.toString());
        return parameter;
    }
}
