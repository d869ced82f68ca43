/*
 * Retries a failed request once against a backup host when the failure looks like an unreachable
 * host. Only SocketTimeoutException and UnknownHostException lead to the retry. Other exceptions,
 * and hosts with no backup, are rethrown unchanged.
 */
package com.zalsabex.sdk.networking.interceptor;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class BackupHostInterceptor implements Interceptor {

    private final BackupHostFinder finder;

    public BackupHostInterceptor(BackupHostFinder finder) {
        this.finder = finder;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            return chain.proceed(request);
        } catch (Exception e) {
            if (e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                String host = request.url().host();
                String backupHostName = finder.findBackupHostName(host);
                if (backupHostName != null) {
                    // Only the host changes, so path, query, method, headers and body carry over.
                    // An exception from this second attempt propagates without a further retry.
                    return chain.proceed(request.newBuilder().url(request.url().newBuilder().host(backupHostName).build()).build());
                }
                throw e;
            }
            throw e;
        }
    }
}
