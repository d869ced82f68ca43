/*
 * Finds a reachable URL for a WebView off the main thread, then loads it on the view's thread.
 * reachableUrl probes the given URL with a HEAD request. If that fails, it probes the same URL
 * with its host replaced by the one BackupHostFinder returns.
 */
package com.zalsabex.sdk.networking

import android.webkit.WebView
import com.zalsabex.sdk.networking.interceptor.BackupHostFinder
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * Redirects are not followed, so a 3xx answer counts as reachable without probing its target. No
 * timeouts are set, so OkHttp's defaults apply.
 */
private val probeClient: OkHttpClient by lazy { OkHttpClient.Builder().followRedirects(false).build() }

/**
 * Loads the page from its host, or from the backup host when the main one can't be reached; the
 * callback gets false, on the view's thread, when neither can.
 */
fun loadUrlWithAutoSwitch(webView: WebView, url: String, callback: (Boolean) -> Any?) {
    // The probes block, so they run on a plain thread; webView.post moves the load and the
    // callback back to the view's thread.
    Thread {
        val target = reachableUrl(url)
        webView.post {
            if (target != null) {
                webView.loadUrl(target)
            }
            callback(target != null)
        }
    }.start()
}

private fun reachableUrl(url: String): String? {
    val httpUrl = url.toHttpUrlOrNull() ?: return null
    if (isReachable(httpUrl)) {
        return url
    }
    // If there is no backup host for this host, the search ends with null and the callback gets
    // false.
    val backupHost = BackupHostFinder().findBackupHostName(httpUrl.host) ?: return null
    val backupUrl = httpUrl.newBuilder().host(backupHost).build()
    return if (isReachable(backupUrl)) backupUrl.toString() else null
}

/**
 * Any HTTP response, even a 404 or a 500, counts as reachable; only an I/O failure such as a
 * refused connection or a timeout returns false.
 */
private fun isReachable(url: HttpUrl): Boolean = try {
    probeClient.newCall(Request.Builder().url(url).head().build()).execute().close()
    true
} catch (e: IOException) {
    false
}
