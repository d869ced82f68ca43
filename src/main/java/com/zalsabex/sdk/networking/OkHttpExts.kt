package com.zalsabex.sdk.networking

import okhttp3.Response

/**
 * The body as text, read from a peek so that the response keeps its body.
 */
fun bodyToString(response: Response): String = response.peekBody(Long.MAX_VALUE).string()
