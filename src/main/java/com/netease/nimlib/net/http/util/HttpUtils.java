/*
 * Builds a request URL by appending a map of parameters to a base URL as a UTF-8, URL-encoded
 * query string. A null or empty map leaves the URL unchanged.
 */
package com.netease.nimlib.net.http.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URL helpers.
 */
public final class HttpUtils {

    /** The url with the params appended as a URL-encoded query. */
    public static String appendParams(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        // The first pair joins with '?' unless the URL already has a query, and every later pair
        // joins with '&'. For example, "a?x=1" plus {y: "b c"} gives "a?x=1&y=b+c".
        char separator = url.contains("?") ? '&' : '?';
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // String.valueOf turns a null value into the text "null", so a null value never
                // throws here.
                builder.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this wrap is not expected to run.
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }
}
