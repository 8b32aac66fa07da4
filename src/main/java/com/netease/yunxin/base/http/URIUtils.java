/*
 * Percent-encodes the names and values of a query string while leaving its '&' and '=' separators
 * in place.
 */
package com.netease.yunxin.base.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL helpers.
 */
public final class URIUtils {
    private URIUtils() {
    }

    /**
     * Encodes each name and value of a "a=1&b=x y" query, keeping its '&' and '='.
     */
    public static String encodeQuery(String query, String charset) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        // The -1 limit keeps empty trailing parts, so "a=1&" comes back as "a=1&". Only the first
        // '=' of a pair splits it, so "k=a=b" gives "k=a%3Db".
        String[] pairs = query.split("&", -1);
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i];
            if (i > 0) {
                builder.append('&');
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                builder.append(URLEncoder.encode(pair, charset));
            } else {
                builder.append(URLEncoder.encode(pair.substring(0, eq), charset)).append('=')
                        .append(URLEncoder.encode(pair.substring(eq + 1), charset));
            }
        }
        return builder.toString();
    }
}
