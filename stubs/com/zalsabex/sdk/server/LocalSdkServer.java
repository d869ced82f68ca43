package com.zalsabex.sdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's own HTTP API: a small server on 127.0.0.1 that answers from what it
 * receives. Login: the email login page redirects to redirect_uri with a code it issues; the token
 * exchanges give the open id and a token that follow from the code (or Twitter token, or Play
 * Games server auth code) sent, and refuse a code they did not issue; the Play Games upload keeps
 * a token it issued under a recall session and recall gives it back. Payments: eligibility
 * follows the region and currency sent; a commit checks the purchase data against its signature
 * (Base64 SHA-256 of the data) and answers the item, amount and transaction id from it, a pending
 * purchase as pending, a token committed before as already done (or, by another open id, as bound
 * to that account); channels and items come from the catalogue set with setChannels, rebate names
 * from the ids sent; the other calls answer when the open id is sent. Point the SDK at it with
 * -Dmsdk.server=http://127.0.0.1:PORT. Run alone: {@code ... LocalSdkServer 8080}.
 */
public final class LocalSdkServer {
    /** The answer to one call. */
    static final class Reply {
        final int status;
        final String body;
        final String location;

        Reply(int status, String body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }

        static Reply json(JSONObject json) {
            return new Reply(200, json.toString(), null);
        }
    }

    interface Route {
        Reply answer(Map<String, String> params) throws Exception;
    }

    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, String> issuedCodes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> issuedTokens = new ConcurrentHashMap<>();
    private final Map<String, String> recallSessions = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final Map<String, String> committedTokens = new ConcurrentHashMap<>();
    private volatile String channels = "[]";
    private static final Map<String, String> REGION_CURRENCIES = new HashMap<>();

    static {
        String[] pairs = {"SG", "SGD", "TW", "TWD", "TH", "THB", "VN", "VND", "ID", "IDR", "PH", "PHP", "MY", "MYR", "US", "USD"};
        for (int i = 0; i < pairs.length; i += 2) {
            REGION_CURRENCIES.put(pairs[i], pairs[i + 1]);
        }
    }
    private HttpServer server;

    public LocalSdkServer() {
        routes.put("/oauth/email/login", this::emailLoginPage);
        routes.put("/oauth/token/exchange", this::exchangeCode);
        routes.put("/oauth/token/twitter", this::exchangeTwitter);
        routes.put("/oauth/token/pgs", this::exchangePlayGames);
        routes.put("/pgs/upload", this::uploadRecallSession);
        routes.put("/pgs/recall", this::recall);
        routes.put("/pay/google/eligibility", this::eligibility);
        routes.put("/pay/google/commit", this::commit);
        routes.put("/pay/channels", params -> channels(params, "channels"));
        routes.put("/pay/v1/channels", params -> channels(params, "channels"));
        routes.put("/pay/items", params -> channels(params, "items"));
        routes.put("/pay/rebates", this::rebates);
        for (String path : new String[]{"/pay/event/pricing", "/pay/event/config", "/pay/event/init", "/pay/event/cancel", "/redeem"}) {
            routes.put(path, this::withOpenId);
        }
    }

    /** The payment channels that the channel and item calls answer with (JSON array text). */
    public void setChannels(String channelsJson) {
        channels = channelsJson;
    }

    public LocalSdkServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to give as msdk.server. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseQuery(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (body.startsWith("{")) {
                JSONObject json = new JSONObject(body);
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, json.get(key).toString());
                }
            } else {
                parseQuery(body, params);
            }
        } catch (Exception e) {
            params.clear();
        }
        Route route = routes.get(exchange.getRequestURI().getPath());
        Reply reply;
        try {
            reply = route == null ? new Reply(404, "{\"error\":\"not_found\"}", null) : route.answer(params);
        } catch (Exception e) {
            reply = new Reply(500, "{\"error\":\"server_error\"}", null);
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().add("Location", reply.location);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseQuery(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static Reply error(String name) throws JSONException {
        return Reply.json(new JSONObject().put("result", 1).put("error", name));
    }

    /** Issues a token for the open id and platform, and keeps it. */
    private JSONObject issueToken(String openId, int platform) throws JSONException {
        String accessToken = "at-" + UUID.randomUUID();
        JSONObject token = new JSONObject()
                .put("result", 0)
                .put("open_id", openId)
                .put("access_token", accessToken)
                .put("refresh_token", "rt-" + UUID.randomUUID())
                .put("expiry_time", System.currentTimeMillis() / 1000 + 86400)
                .put("platform", platform);
        issuedTokens.put(accessToken, token);
        return token;
    }

    /** The login page: the user signs in and is sent to redirect_uri with a new code. */
    private Reply emailLoginPage(Map<String, String> params) throws JSONException {
        String redirectUri = params.get("redirect_uri");
        if (redirectUri == null || params.get("app_id") == null) {
            return new Reply(400, "{\"error\":\"error_params\"}", null);
        }
        String code = "code" + counter.incrementAndGet();
        issuedCodes.put(code, params.get("app_id"));
        return new Reply(302, "", redirectUri + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
    }

    /** A code is good once, for the app it was issued to. */
    private Reply exchangeCode(Map<String, String> params) throws JSONException {
        String code = params.get("code");
        String appId = code == null ? null : issuedCodes.remove(code);
        if (appId == null || !appId.equals(params.get("client_id"))) {
            return error("invalid_grant");
        }
        return Reply.json(issueToken("email-" + code, 13));
    }

    private Reply exchangeTwitter(Map<String, String> params) throws JSONException {
        String token = params.get("token");
        if (token == null || token.isEmpty() || params.get("secret") == null || params.get("secret").isEmpty()) {
            return error("error_params");
        }
        return Reply.json(issueToken("twitter-" + token, 11));
    }

    /** Play Games server auth codes name their player: "pgs-auth:<player>:<clientId>". */
    private Reply exchangePlayGames(Map<String, String> params) throws JSONException {
        String[] code = String.valueOf(params.get("server_auth_code")).split(":");
        if (code.length != 3 || !code[0].equals("pgs-auth")) {
            return error("invalid_grant");
        }
        return Reply.json(issueToken("pgs-" + code[1], 14));
    }

    private Reply uploadRecallSession(Map<String, String> params) throws JSONException {
        String accessToken = params.get("access_token");
        if (accessToken == null || !issuedTokens.containsKey(accessToken)) {
            return error("error_token");
        }
        recallSessions.put(params.get("session_id"), accessToken);
        return Reply.json(new JSONObject().put("result", 0));
    }

    private Reply recall(Map<String, String> params) throws JSONException {
        String accessToken = recallSessions.get(String.valueOf(params.get("session_id")));
        if (accessToken == null) {
            return error("error_params");
        }
        return Reply.json(issuedTokens.get(accessToken));
    }

    private Reply eligibility(Map<String, String> params) throws JSONException {
        String currency = REGION_CURRENCIES.get(params.get("country"));
        return Reply.json(new JSONObject().put("result", 0)
                .put("eligible", currency != null && currency.equals(params.get("currency"))));
    }

    private Reply commit(Map<String, String> params) throws Exception {
        String data = params.get("purchase_data");
        // A real Google Play data_signature is an RSA signature over the purchase JSON, so it
        // would not match this digest.
        String signature = data == null ? null : java.util.Base64.getEncoder().encodeToString(
                java.security.MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
        if (signature == null || !signature.equals(params.get("data_signature"))) {
            return Reply.json(new JSONObject().put("result", 1).put("error", "error_params").put("message", "invalid purchase signature"));
        }
        JSONObject purchase = new JSONObject(data);
        if (purchase.optInt("purchaseState") == 2) {
            return Reply.json(new JSONObject().put("result", 101).put("message", "pending transaction"));
        }
        String openId = String.valueOf(params.get("open_id"));
        String committedBy = committedTokens.putIfAbsent(purchase.getString("purchaseToken"), openId);
        if (committedBy != null && !committedBy.equals(openId)) {
            return Reply.json(new JSONObject().put("result", 102).put("message", "bound to another account"));
        }
        int quantity = purchase.optInt("quantity", 1);
        return Reply.json(new JSONObject().put("result", 0)
                .put("message", committedBy == null ? "committed" : "already done")
                .put("txn_id", "txn-" + purchase.optString("orderId"))
                .put("item_name", purchase.getJSONArray("productIds").getString(0))
                .put("app_point_amount", 100 * quantity)
                .put("rebate_card_id", 0)
                .put("remaining_days", 0));
    }

    private Reply channels(Map<String, String> params, String key) throws JSONException {
        if (params.get("open_id") == null) {
            return error("error_params");
        }
        org.json.JSONArray list = new org.json.JSONArray(channels);
        if (key.equals("items")) {
            org.json.JSONArray items = new org.json.JSONArray();
            for (int i = 0; i < list.length(); i++) {
                org.json.JSONArray channelItems = list.getJSONObject(i).getJSONArray("items");
                for (int j = 0; j < channelItems.length(); j++) {
                    items.put(channelItems.get(j));
                }
            }
            list = items;
        }
        return Reply.json(new JSONObject().put("result", 0).put(key, list));
    }

    private Reply rebates(Map<String, String> params) throws JSONException {
        String ids = params.get("rebate_ids");
        if (ids == null || params.get("open_id") == null) {
            return error("error_params");
        }
        org.json.JSONArray rebates = new org.json.JSONArray();
        for (String id : ids.split(",")) {
            rebates.put(new JSONObject().put("rebate_id", Long.parseLong(id)).put("name", "Rebate " + id));
        }
        return Reply.json(new JSONObject().put("result", 0).put("rebates", rebates));
    }

    private Reply withOpenId(Map<String, String> params) throws JSONException {
        return params.get("open_id") == null ? error("error_params")
                : Reply.json(new JSONObject().put("result", 0).put("open_id", params.get("open_id")));
    }

    public static void main(String[] args) throws Exception {
        LocalSdkServer server = new LocalSdkServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("SDK API stand-in on " + server.getUrl());
    }
}
