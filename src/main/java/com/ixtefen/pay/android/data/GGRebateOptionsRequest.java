/*
 * Builds the form parameters for a rebate options request. The builder collects app, user,
 * platform, token, server, role, rebate ids and an optional locale. Build wraps that builder
 * object itself, so setter calls made after Build still show in getParams. getParams turns numbers
 * into decimal strings, joins the rebate ids with commas and converts the locale through
 * LocaleHelper.
 */
package com.ixtefen.pay.android.data;

import android.content.Context;
import android.text.TextUtils;

import com.zalsabex.sdk.helper.LocaleHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Asks the SDK server for the names of rebate options.
 */
public class GGRebateOptionsRequest {
    private final GGRebateOptionsRequestBuilder builder;

    private GGRebateOptionsRequest(GGRebateOptionsRequestBuilder builder) {
        this.builder = builder;
    }

    /**
     * The locale is the request's, or else the context's default; rebate ids are joined by ','.
     */
    public Map<String, String> getParams(Context context) {
        Map<String, String> params = new HashMap<>();
        // String values go in as set; an unset one maps its key to null, which HashMap accepts.
        params.put("app_id", builder.appId);
        params.put("open_id", builder.openId);
        params.put("platform", String.valueOf(builder.platform));
        params.put("access_token", builder.token);
        params.put("app_server_id", String.valueOf(builder.serverId));
        params.put("app_role_id", String.valueOf(builder.roleId));
        // TextUtils.join uses each id's toString, so ids 3 and 7 become "3,7".
        params.put("rebate_ids", TextUtils.join(",", builder.rebateIds));
        Locale locale = builder.locale != null ? builder.locale : LocaleHelper.getDefaultLocale(context);
        params.put("locale", LocaleHelper.getLocaleStringForServer(locale));
        return params;
    }

    /**
     * Every setter returns the builder for chaining; unset ints stay 0 and unset references stay
     * null.
     */
    public static class GGRebateOptionsRequestBuilder {
        private String appId;
        private String openId;
        private int platform;
        private String token;
        private int serverId;
        private int roleId;
        private List<Long> rebateIds;
        private Locale locale;

        public GGRebateOptionsRequestBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public GGRebateOptionsRequestBuilder setOpenId(String openId) {
            this.openId = openId;
            return this;
        }

        public GGRebateOptionsRequestBuilder setPlatform(int platform) {
            this.platform = platform;
            return this;
        }

        public GGRebateOptionsRequestBuilder setToken(String token) {
            this.token = token;
            return this;
        }

        public GGRebateOptionsRequestBuilder setServerId(int serverId) {
            this.serverId = serverId;
            return this;
        }

        public GGRebateOptionsRequestBuilder setRoleId(int roleId) {
            this.roleId = roleId;
            return this;
        }

        public GGRebateOptionsRequestBuilder setRebateIds(List<Long> rebateIds) {
            this.rebateIds = rebateIds;
            return this;
        }

        public GGRebateOptionsRequestBuilder setLocale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public GGRebateOptionsRequest Build() {
            return new GGRebateOptionsRequest(this);
        }
    }
}
