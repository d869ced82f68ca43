package com.zalsabex.sdk.networking.interceptor;

import com.zalsabex.sdk.GGPlatform;

import e.b0.g_2;
import e.n;
import e.r.a0;
import e.w.c.i;

import java.util.Map;

public final class BackupHostFinder {
    private final Map<String, BackupHostBuilder> backupHostMap =
            a0.g(n.a("connect.primary.example", new BackupHostFinder.DefaultBackupHostBuilder("connect.backup.example")),
                    n.a("msdk.primary.example", new BackupHostFinder.DefaultBackupHostBuilder("msdk.backup.example")),
                    n.a("shop.primary.example", new BackupHostFinder.SimpleBackupHostBuilder("shop.backup.example")));

    private interface BackupHostBuilder {
        String build();
    }

    private static final class DefaultBackupHostBuilder implements BackupHostBuilder {
        private final String backupHost;

        public DefaultBackupHostBuilder(String backupHost) {
            i.f(backupHost, "backupHost");
            this.backupHost = backupHost;
        }

        // Prefixes the backup host with the app id when one is set.
        @Override
        public String build() {
            String appId = GGPlatform.getAppId();
            i.e(appId, "appId");
            // An app id of "42" gives "42.connect.backup.example". An empty app id gives
            // "connect.backup.example".
            return appId.length() == 0 ? backupHost : (appId + '.' + backupHost);
        }
    }

    private static final class SimpleBackupHostBuilder implements BackupHostBuilder {
        private final String backupHost;

        public SimpleBackupHostBuilder(String backupHost) {
            i.f(backupHost, "backupHost");
            this.backupHost = backupHost;
        }

        @Override
        public String build() {
            return backupHost;
        }
    }

    /**
     * Returns the first entry's backup host whose key matches under g_2.D. If no entry matches, or
     * every matching builder returns null, the result is null.
     */
    public final String findBackupHostName(String host) {
        i.f(host, "host");
        for (Map.Entry<String, BackupHostBuilder> entry : backupHostMap.entrySet()) {
            if (g_2.D(host, entry.getKey(), false, 2, null)) {
                String build = entry.getValue().build();
                if (build != null) return build;
            }
        }
        return null;
    }
}
