package com.zalsabex.sdk.networking

/**
 * One HTTP header or parameter.
 */
data class HttpParam(val key: String, val value: String)
