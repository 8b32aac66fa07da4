/*
 * Sends one POST over HttpURLConnection and folds every outcome into an HttpStackResponse: the
 * status and body text when a server answers, or -1 and the exception text when anything throws
 * first. The short overloads post no headers and no body. The full one sets the timeouts and
 * headers, writes the body (gzipped if asked), reads the answer through readString and disconnects
 * in the finally block whether or not the request worked.
 */
package com.netease.yunxin.base.http;

import com.netease.yunxin.base.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Blocking HTTP POST. A request that fails before an answer comes back gives code -1 with the
 * error in result, never null.
 */
public final class HttpStack {
    private static final int DEFAULT_TIMEOUT = 10000;

    private HttpStack() {
    }

    public static HttpStackResponse doPost(String url) {
        return doPost(url, null, null, DEFAULT_TIMEOUT);
    }

    public static HttpStackResponse doPost(String url, int timeout) {
        return doPost(url, null, null, timeout);
    }

    /**
     * Posts body (may be null) with the given headers; the body is gzipped when the headers say
     * "Content-Encoding: gzip". The timeout in ms bounds both connecting and reading.
     */
    public static HttpStackResponse doPost(String url, Map<String, String> headers, byte[] body, int timeout) {
        HttpStackResponse response = new HttpStackResponse();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setUseCaches(false);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            // The gzip stream wraps the connection's stream, so the close below finishes the gzip
            // data and writes its trailer before the response is requested; without that close the
            // compressed body would be incomplete.
            if (headers != null && "gzip".equals(headers.get("Content-Encoding"))) {
                out = new GZIPOutputStream(out);
            }
            if (body != null) {
                out.write(body);
            }
            out.close();
            response.code = conn.getResponseCode();
            // For statuses of 400 and up the body comes on the error stream, and getInputStream
            // would throw instead, so a 404 still yields the server's text with code 404 rather
            // than -1.
            InputStream in = response.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            response.result = readString(in);
        } catch (Exception e) {
            response.code = -1;
            response.result = e.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    static String readString(InputStream in) throws IOException {
        // getErrorStream can give null when the server sent no body, and that becomes an empty
        // result.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever charset the response declares.
            return bytes.toString("UTF-8");
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    /**
     * The HTTP status (or -1) and the body as text.
     */
    public static class HttpStackResponse {
        public int code;

        public String result;

        @Override
        public String toString() {
            return "code:" + code + ", result:" + result;
        }
    }
}
