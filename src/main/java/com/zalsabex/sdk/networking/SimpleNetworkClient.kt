package com.zalsabex.sdk.networking

import com.zalsabex.sdk.helper.BBLogger
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Class for invoking network calls
 */
class SimpleNetworkClient private constructor() {

    /**
     * Kotlin's lazy is synchronized by default, so concurrent first calls still create only one
     * instance.
     */
    companion object {
        /**
         * Static method always returns a singleton instance of `SimpleNetworkClient`.
         */
        @JvmStatic
        val instance: SimpleNetworkClient by lazy { SimpleNetworkClient() }
    }

    /**
     * Helper method for making GET request through `OkHttpClient` object. It adds other
     * optional http headers, GET parameters and returns JSON response as an object. If
     * response does not fall within 2xx http response code unless `allowFailedResponse`
     * is true, `null` will be returned.
     *
     * @param client OkHttpClient object used for the call
     * @param url HTTP request URL
     * @param getData Map<String, String> object containing GET parameters
     * @param headers List<HttpParam> object containing optional headers
     * @param allowFailedResponse Boolean flag to indicate if response want to be considered regardless of response code
     * @return JSONObject object containing JSON response
     */
    private fun makeGetRequest(
        client: OkHttpClient,
        url: HttpUrl,
        getData: Map<String, String>,
        headers: List<HttpParam>?,
        allowFailedResponse: Boolean
    ): JSONObject? {
        // build URL
        val urlBuilder = url.newBuilder()

        // append GET request query parameters
        for ((key, value) in getData) {
            // Values are percent-encoded by HttpUrl. Parameters are appended, so any query already
            // in baseUrl is kept, and a repeated key appears twice rather than being replaced.
            urlBuilder.addQueryParameter(key, value)
        }
        val URL = urlBuilder.build().toString()

        // build request HTTP headers
        val requestBuilder = Request.Builder()
        headers?.let {
            for (header in it) {
                // addHeader appends, so a name given twice is sent twice and is never replaced.
                requestBuilder.addHeader(header.key, header.value)
            }
        }

        val request: Request = requestBuilder
            .url(URL)
            .get()
            .build()
        try {
            // execute() blocks the calling thread until the response arrives or the call fails.
            val okResponse = client.newCall(request).execute()

            // With allowFailedResponse set, a non-2xx body is parsed too. If that body is not
            // JSON, the parse throws, the error is logged below, and null is returned anyway.
            if (okResponse.isSuccessful || allowFailedResponse) {
                val responseJsonString = okResponse.body?.string()
                return responseJsonString?.let {
                    JSONObject(it)
                }
            } else {
                okResponse.close()
                return null
            }
        } catch (exception: Exception) {
            // Network errors and JSON parse errors are logged and swallowed here. The caller gets
            // null, the same as for a rejected status code, so the two cases cannot be told apart.
            BBLogger.e(exception)
        }

        return null
    }

    /**
     * Helper method for making POST request through `OkHttpClient` object. It adds other
     * optional http headers and returns JSON response as an object. If response does not
     * fall within 2xx http response code unless `allowFailedResponse` is true, `null` will
     * be returned.
     *
     * @param client OkHttpClient object used for the call
     * @param url HTTP request URL
     * @param headers List<HttpParam> object containing optional headers
     * @param requestBody RequestBody object containing POST request data
     * @param allowFailedResponse Boolean flag to indicate if response want to be considered regardless of response code
     * @return JSONObject object containing JSON response
     */
    private fun makePostRequest(
        client: OkHttpClient,
        url: String,
        headers: List<HttpParam>?,
        requestBody: RequestBody,
        allowFailedResponse: Boolean
    ): JSONObject? {
        val requestBuilder = Request.Builder()
        headers?.let {
            for (header in headers) {
                requestBuilder.addHeader(header.key, header.value)
            }
        }

        val request: Request = requestBuilder
            .url(url)
            .post(requestBody)
            .build()

        try {
            val okResponse = client.newCall(request).execute()

            // This follows the same rule as the GET path. A null body or a failed status that is
            // not allowed gives null. A body that is not JSON is logged and gives null.
            if ((okResponse.isSuccessful) || allowFailedResponse) {
                val responseJsonString = okResponse.body?.string()
                return responseJsonString?.let {
                    JSONObject(it)
                }
            } else {
                okResponse.close()
                return null
            }
        } catch (exception: Exception) {
            BBLogger.e(exception)
        }

        return null
    }

    /**
     * Helper method for serializing form post data
     */
    private fun makePostRequest(
        client: OkHttpClient,
        url: String,
        headers: List<HttpParam>?,
        postData: Map<String, String>,
        allowFailedResponse: Boolean
    ): JSONObject? {
        val requestBodyBuilder = FormBody.Builder()
        for ((paramKey, paramValue) in postData) {
            requestBodyBuilder.add(paramKey, paramValue)
        }

        // Pairs are form-encoded in the map's iteration order.
        return makePostRequest(client, url, headers, requestBodyBuilder.build(), allowFailedResponse)
    }

    /**
     * Method for making GET Request
     * @param baseUrl Request URL
     * @param getData GET parameters passed to URL
     */
    @JvmOverloads
    fun makeGetRequest(
        baseUrl: String,
        getData: Map<String, String>,
        allowFailedResponse: Boolean = false,
        headers: List<HttpParam>? = null
    ): JSONObject? {
        // A malformed baseUrl returns null without logging. The OkHttp client is then chosen by
        // the URL's host name.
        val url = baseUrl.toHttpUrlOrNull() ?: return null

        val hostname = url.host

        val client = OkHttpClientManager.getClient(hostname)

        return makeGetRequest(
            client,
            url,
            getData,
            headers,
            allowFailedResponse
        )
    }

    fun makeGetRequest(
        baseUrl: String,
        getData: Map<String, String>,
        signatureKey: String
    ): JSONObject? {
        val url = baseUrl.toHttpUrlOrNull() ?: return null

        val hostname = url.host

        // This overload always sends no extra headers and treats any non-2xx response as null.
        val client = OkHttpClientManager.getSortSignatureClient(hostname, signatureKey)

        return makeGetRequest(
            client,
            url,
            getData,
            null,
            false
        )
    }

    /**
     * Method for making POST Request with JSON body
     * @param url Request URL
     * @param headers Request headers
     * @param postJsonData POST parameters added by request body in JSON format
     */
    @JvmOverloads
    fun makePostRequest(
        url: String,
        headers: List<HttpParam>? = null,
        postJsonData: JSONObject,
        allowFailedResponse: Boolean = false
    ): JSONObject? {
        val httpUrl = url.toHttpUrlOrNull() ?: return null

        val hostname = httpUrl.host

        val client: OkHttpClient = OkHttpClientManager.getClient(hostname)

        val JSON: MediaType = "application/json".toMediaType()

        // The body is the compact string form of the JSONObject, sent as application/json.
        val requestBody: RequestBody = postJsonData.toString().toRequestBody(
            JSON
        )

        return makePostRequest(
            client,
            url,
            headers,
            requestBody,
            allowFailedResponse
        )
    }

    /**
     * Make POST request with extra header and signature
     */
    fun makePostRequest(
        url: String,
        headers: List<HttpParam>?,
        postData: Map<String, String>,
        signatureKey: String
    ): JSONObject? {
        // Arguments are passed by position into the six-argument overload. The signature client
        // becomes noCertClient, which wins over hashSignatureKey, so the null there is never
        // consulted. An unparsable URL gives null without logging.
        return url.toHttpUrlOrNull()?.host?.let {
            makePostRequest(
                url,
                headers,
                postData,
                false,
                null,
                OkHttpClientManager.getSortSignatureClient(
                    it,
                    signatureKey
                )
            )
        }
    }

    /**
     * Method for making POST Request with HTTP URL Encoded Form Data type
     * @param url Request URL
     * @param headers Request headers
     * @param postData POST parameters added by request body in urlencoded form
     */
    @JvmOverloads
    fun makePostRequest(
        url: String,
        headers: List<HttpParam>? = null,
        postData: Map<String, String>,
        allowFailedResponse: Boolean = false,
        hashSignatureKey: String? = null,
        noCertClient: OkHttpClient? = null
    ): JSONObject? {
        val httpUrl = url.toHttpUrlOrNull() ?: return null

        val hostname = httpUrl.host

        // a given client takes precedence over the signature key
        val client = noCertClient ?: if (!hashSignatureKey.isNullOrEmpty()) {
            // An empty key counts as no key, so the plain client for the host is used instead.
            OkHttpClientManager.getSignatureClient(hostname, hashSignatureKey)
        } else {
            OkHttpClientManager.getClient(hostname)
        }

        return makePostRequest(
            client,
            url,
            headers,
            postData,
            allowFailedResponse
        )
    }
}
