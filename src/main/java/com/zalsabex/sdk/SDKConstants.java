/*
 * Builds every server URL through url() from one of three fixed hosts plus a path, and holds two
 * settings any caller may change: the environment and the email login content. The URL getters
 * here read only the msdk.server property, never the environment, so setEnvironment changes
 * nothing they return.
 */
package com.zalsabex.sdk;

/**
 * The SDK's environment and server URLs. The setting "msdk.server" (a system property such as
 * "http://127.0.0.1:8080") points every URL at that one server instead.
 */
public final class SDKConstants {
    public enum GGEnvironment {
        TEST,
        PRODUCTION
    }

    public static final class EMAIL_LOGIN_CONTENT {
        /** No content parameter is sent with the email login page. */
        public static final String NULL = "NULL";
    }

    /**
     * Login and Play Games calls go to CONNECT_HOST, payment calls to SHOP_HOST, and redeem to
     * MSDK_HOST.
     */
    private static final String CONNECT_HOST = "https://connect.primary.example";
    private static final String MSDK_HOST = "https://msdk.primary.example";
    private static final String SHOP_HOST = "https://shop.primary.example";

    private static GGEnvironment environment = GGEnvironment.PRODUCTION;
    /**
     * The default is the literal string "NULL", not a null reference, so a comparison with it
     * needs equals.
     */
    private static String emailLoginContent = EMAIL_LOGIN_CONTENT.NULL;

    private SDKConstants() {
    }

    private static String url(String host, String path) {
        return System.getProperty("msdk.server", host) + path;
    }

    public static GGEnvironment getEnvironment() {
        return environment;
    }

    public static void setEnvironment(GGEnvironment environment) {
        SDKConstants.environment = environment;
    }

    public static String getEmailLoginContent() {
        return emailLoginContent;
    }

    public static void setEmailLoginContent(String content) {
        emailLoginContent = content;
    }

    /** The query string follows directly. */
    public static String getEmailOAuthUrl() {
        return url(CONNECT_HOST, "/oauth/email/login?");
    }

    public static String getOAuthTokenUrl() {
        return url(CONNECT_HOST, "/oauth/token/exchange");
    }

    public static String getTwitterTokenUrl() {
        return url(CONNECT_HOST, "/oauth/token/twitter");
    }

    public static String getPGSTokenUrl() {
        return url(CONNECT_HOST, "/oauth/token/pgs");
    }

    public static String getPGSRecallUrl() {
        return url(CONNECT_HOST, "/pgs/recall");
    }

    public static String getPGSUploadUrl() {
        return url(CONNECT_HOST, "/pgs/upload");
    }

    public static String getGooglePayEligibilityUrl() {
        return url(SHOP_HOST, "/pay/google/eligibility");
    }

    public static String getGoogleCommitPayUrl() {
        return url(SHOP_HOST, "/pay/google/commit");
    }

    public static String getEventPricing() {
        return url(SHOP_HOST, "/pay/event/pricing");
    }

    public static String getEventConfig() {
        return url(SHOP_HOST, "/pay/event/config");
    }

    public static String getPaymentItems() {
        return url(SHOP_HOST, "/pay/items");
    }

    public static String getChannelsGetUrl() {
        return url(SHOP_HOST, "/pay/channels");
    }

    /**
     * Same shop host as getChannelsGetUrl, with "/v1" in the path.
     */
    public static String getChannelsGetUrlV1() {
        return url(SHOP_HOST, "/pay/v1/channels");
    }

    public static String getRebateOptionsUrl() {
        return url(SHOP_HOST, "/pay/rebates");
    }

    public static String getPayEventCancel() {
        return url(SHOP_HOST, "/pay/event/cancel");
    }

    public static String getPayEventInit() {
        return url(SHOP_HOST, "/pay/event/init");
    }

    public static String getRedeemURL() {
        return url(MSDK_HOST, "/redeem");
    }
}
