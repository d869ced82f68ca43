/*
 * Builds a URL query string from an ordered list of key/value pairs, encoding each key and each
 * value with URLEncoder in UTF-8.
 */
package com.zalsabex.sdk.helper;

import com.zalsabex.sdk.networking.HttpParam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * A query string, "key=value" pairs URL-encoded and joined by '&'.
     */
    public static String httpParamsToString(List<HttpParam> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (HttpParam param : params) {
            // The separator goes before every pair except the first, so an empty list gives an
            // empty string and a single pair has no '&'.
            if (query.length() > 0) {
                query.append('&');
            }
            // URLEncoder uses form encoding: a space becomes '+', and '&' or '=' inside a key or
            // value become %26 or %3D. For example, key "a b" with value "x&y" gives "a+b=x%26y".
            query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return query.toString();
    }
}
