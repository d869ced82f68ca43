/*
 * Sends one HTTP request with OkHttp and returns either the raw reply text or a timeout flag.
 * executeStringSync does the work on the calling thread. A GET puts the parameters in the URL
 * query and a POST puts them in a form body. The client comes from OkHttpClientManager, chosen by
 * host and by whether a signing key is set. executeParallel wraps the same call in a Bolts
 * background task and passes the result to the optional callback. Call setSignatureKey before
 * executing for it to take effect.
 */
package com.zalsabex.sdk.networking;

import android.text.TextUtils;

import com.zalsabex.sdk.helper.BBLogger;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

import bolts.Task;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One call to the SDK server with the given parameters (query for GET, form for POST), signed
 * with the key when one is set. The reply text comes back whatever its status, and a timeout is
 * told apart from other failures, which give no reply.
 */
public class HttpRequestTask {
    public enum RequestType {
        GET,
        POST
    }

    /**
     * Both fields keep their defaults (false and null) when the URL can't be parsed or a
     * non-timeout I/O error occurs, so callers must check response for null.
     */
    public static class StringResult {
        public boolean hasTimedOut;
        public String response;
    }

    public interface StringCallback {
        void onResult(StringResult result);
    }

    private final RequestType type;
    private final Map<String, String> params;
    private final StringCallback callback;
    /**
     * Not final because setSignatureKey sets it after construction; a null or empty key selects
     * the unsigned client.
     */
    private String signatureKey;

    public HttpRequestTask(RequestType type, Map<String, String> params) {
        this(type, params, null);
    }

    /**
     * The map is read only when the request executes. With a null callback, executeParallel drops
     * the result.
     */
    public HttpRequestTask(RequestType type, Map<String, String> params, StringCallback callback) {
        this.type = type;
        this.params = params;
        this.callback = callback;
    }

    public HttpRequestTask setSignatureKey(String signatureKey) {
        this.signatureKey = signatureKey;
        return this;
    }

    public StringResult executeStringSync(String url) {
        StringResult result = new StringResult();
        // HttpUrl.parse returns null for anything that isn't a valid http or https URL; the empty
        // result then looks like a failure with no timeout.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return result;
        }
        Request.Builder request = new Request.Builder();
        OkHttpClient client;
        if (type == RequestType.GET) {
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // addQueryParameter percent-encodes the key and the value and appends them after
                // any query the URL already has.
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
            request.url(urlBuilder.build()).get();
            // GET uses the sort-signature client, so the signature is computed over the parameters
            // sorted by name. This matters because the query order taken from the map is otherwise
            // arbitrary.
            client = TextUtils.isEmpty(signatureKey) ? OkHttpClientManager.getClient(httpUrl.host())
                    : OkHttpClientManager.getSortSignatureClient(httpUrl.host(), signatureKey);
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // A null value is sent as an empty field, because FormBody.Builder.add requires a
                // non-null value.
                form.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
            }
            request.url(httpUrl).post(form.build());
            // POST uses the unsorted signer, so the fields are signed in the order they were
            // added, which is the map's iteration order.
            client = TextUtils.isEmpty(signatureKey) ? OkHttpClientManager.getClient(httpUrl.host())
                    : OkHttpClientManager.getSignatureClient(httpUrl.host(), signatureKey);
        }
        // try-with-resources closes the response, which returns its connection to the pool. The
        // body is read whatever the HTTP status, so an error page also comes back as text.
        try (Response response = client.newCall(request.build()).execute()) {
            result.response = response.body().string();
        } catch (SocketTimeoutException e) {
            result.hasTimedOut = true;
        } catch (IOException e) {
            BBLogger.e(e);
        }
        return result;
    }

    /**
     * Runs in the background; the result goes to the callback.
     */
    public void executeParallel(String url) {
        // Bolts runs this on its background executor, so the callback is invoked on that thread,
        // not the UI thread. The task itself is not returned to the caller.
        Task.callInBackground(() -> {
            StringResult result = executeStringSync(url);
            if (callback != null) {
                callback.onResult(result);
            }
            return null;
        });
    }
}
