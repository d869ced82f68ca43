/*
 * Hands out OkHttp clients cached per host, signing key and sort flag. Each is derived from one
 * lazily built base client with 15-second connect and read timeouts. Every client adds, in this
 * order, a User-Agent interceptor, an authorization interceptor when a key is given, a backup-host
 * interceptor and a cookies interceptor. The signer computes an HMAC-SHA256 over the request's
 * parameters and reaches the authorization interceptor through SignatureProvider.
 */
package com.zalsabex.sdk.networking

import com.zalsabex.sdk.networking.interceptor.AuthorizationInterceptor
import com.zalsabex.sdk.networking.interceptor.BackupHostFinder
import com.zalsabex.sdk.networking.interceptor.BackupHostInterceptor
import com.zalsabex.sdk.networking.interceptor.CookiesInterceptor
import com.zalsabex.sdk.networking.interceptor.SignatureProvider
import com.zalsabex.sdk.networking.interceptor.UserAgentInterceptor
import okhttp3.FormBody
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Builds the SDK's OkHttp clients, one kept per host (and signing key), all sharing one pool.
 */
object OkHttpClientManager {
    /**
     * Keyed by "host|key|sort". A null key becomes the text "null", for example
     * "<host>|null|false". The map is accessed only inside the synchronized client function.
     */
    private val clients = HashMap<String, OkHttpClient>()

    /**
     * Clients built with newBuilder from this one share its connection pool and dispatcher, so the
     * per-host clients don't open separate pools.
     */
    private val baseClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    @JvmStatic
    fun getClient(host: String): OkHttpClient = client(host, null, false)

    @JvmStatic
    fun getSignatureClient(host: String, key: String): OkHttpClient = client(host, key, false)

    /**
     * Takes the same key as getSignatureClient but gets its own cache entry, because the sort flag
     * is part of the cache key.
     */
    @JvmStatic
    fun getSortSignatureClient(host: String, key: String): OkHttpClient = client(host, key, true)

    /**
     * Synchronized so that two threads asking for the same host get one instance, rather than each
     * building a client and one overwriting the other.
     */
    @Synchronized
    private fun client(host: String, key: String?, sort: Boolean): OkHttpClient =
        clients.getOrPut("$host|$key|$sort") {
            // Application interceptors run in the order they are added. The authorization
            // interceptor therefore sees the request after the User-Agent interceptor and before
            // BackupHostInterceptor and CookiesInterceptor handle it.
            val builder = baseClient.newBuilder().addInterceptor(UserAgentInterceptor())
            if (key != null) {
                builder.addInterceptor(AuthorizationInterceptor(signer(key, sort)))
            }
            builder.addInterceptor(BackupHostInterceptor(BackupHostFinder()))
                .addInterceptor(CookiesInterceptor())
                .build()
        }

    /**
     * HMAC-SHA256 (hex) with the key over "name=value" pairs joined by '&': the query parameters,
     * then the form fields, sorted by name for the sort-signature client.
     */
    private fun signer(key: String, sort: Boolean) = SignatureProvider { request ->
        val params = ArrayList<Pair<String, String>>()
        val url = request.url
        for (i in 0 until url.querySize) {
            // A query parameter that has a name but no value gives null, which is signed as
            // "name=".
            params.add(url.queryParameterName(i) to (url.queryParameterValue(i) ?: ""))
        }
        (request.body as? FormBody)?.let {
            // FormBody.name and value return decoded text, so the signature covers the raw field
            // values rather than their encoded form.
            for (i in 0 until it.size) params.add(it.name(i) to it.value(i))
        }
        // sortBy is stable and compares names only, so duplicate names keep their relative order;
        // for example b=2, a=1, a=0 becomes a=1&a=0&b=2.
        if (sort) params.sortBy { it.first }
        val mac = Mac.getInstance("HmacSHA256")
        // Kotlin's toByteArray encodes the key as UTF-8.
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        // Names and values are joined without escaping. The 32-byte MAC becomes 64 lowercase hex
        // characters.
        mac.doFinal(params.joinToString("&") { "${it.first}=${it.second}" }.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
