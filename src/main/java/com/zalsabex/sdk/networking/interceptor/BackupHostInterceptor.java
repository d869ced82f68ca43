package com.zalsabex.sdk.networking.interceptor;

import e.w.c.i;

import f.d0;
import f.f0;
import f.y;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class BackupHostInterceptor implements y {

    private final BackupHostFinder finder;

    public BackupHostInterceptor(BackupHostFinder finder) {
        i.f(finder, "finder");
        this.finder = finder;
    }

    /**
     * Only a timeout or an unknown host triggers one retry against the backup host. Any other
     * exception, or a host with no backup, is rethrown unchanged. A failure in the retry is not
     * caught.
     */
    @Override
    public f0 intercept(a_2 chain) {
        i.f(chain, "chain");
        d0 request = chain.v();
        try {
            return chain.a(request);
        } catch (Exception e) {
            if (e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                String host = request.j().i();
                String backupHostName = finder.findBackupHostName(host);
                if (backupHostName != null) {
                    return chain.a(request.h().u(request.j().k().n(backupHostName).c()).b());
                }
                throw e;
            }
            throw e;
        }
    }
}
