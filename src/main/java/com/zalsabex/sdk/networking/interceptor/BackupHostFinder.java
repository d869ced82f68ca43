/*
 * Maps known primary host suffixes to backup hosts for failover. Each suffix has a builder that
 * makes the backup name when it is asked for. One builder prefixes the platform app id when that
 * id is set, and the other returns a fixed name. findBackupHostName walks the map and returns the
 * first non-null name whose suffix matches.
 */
package com.zalsabex.sdk.networking.interceptor;

import com.zalsabex.sdk.GGPlatform;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.Map;

public final class BackupHostFinder {
    /**
     * Kotlin's mapOf keeps insertion order, so the entries are tried as connect, then msdk, then
     * shop.
     */
    private final Map<String, BackupHostBuilder> backupHostMap =
            MapsKt.mapOf(TuplesKt.to("connect.primary.example", new BackupHostFinder.DefaultBackupHostBuilder("connect.backup.example")),
                    TuplesKt.to("msdk.primary.example", new BackupHostFinder.DefaultBackupHostBuilder("msdk.backup.example")),
                    TuplesKt.to("shop.primary.example", new BackupHostFinder.SimpleBackupHostBuilder("shop.backup.example")));

    private interface BackupHostBuilder {
        String build();
    }

    private static final class DefaultBackupHostBuilder implements BackupHostBuilder {
        private final String backupHost;

        public DefaultBackupHostBuilder(String backupHost) {
            this.backupHost = backupHost;
        }

        // Prefixes the backup host with the app id when one is set.
        @Override
        public String build() {
            String appId = GGPlatform.getAppId();
            // With an app id of 100, connect.backup.example becomes 100.connect.backup.example. An
            // empty id leaves the backup host unchanged.
            return appId.length() == 0 ? backupHost : (appId + '.' + backupHost);
        }
    }

    private static final class SimpleBackupHostBuilder implements BackupHostBuilder {
        private final String backupHost;

        public SimpleBackupHostBuilder(String backupHost) {
            this.backupHost = backupHost;
        }

        @Override
        public String build() {
            return backupHost;
        }
    }

    /**
     * Returns the first entry's backup host whose key ends the host. If no entry matches, or
     * every matching builder returns null, the result is null.
     */
    public final String findBackupHostName(String host) {
        for (Map.Entry<String, BackupHostBuilder> entry : backupHostMap.entrySet()) {
            // The key is matched as a suffix, so a host such as api.shop.primary.example maps to
            // shop.backup.example.
            if (host.endsWith(entry.getKey())) {
                String build = entry.getValue().build();
                if (build != null) return build;
            }
        }
        return null;
    }
}
