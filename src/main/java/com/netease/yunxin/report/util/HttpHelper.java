/*
 * Sends an HTTP POST with the given headers and body, and returns the status, body text and
 * Last-Modified time, or null on any failure. openConnection sets timeouts, installs a TLS context
 * backed by DefaultTrustManager for HTTPS, applies the headers, and writes the body,
 * gzip-compressed when the headers ask for it. post then reads the response and always
 * disconnects.
 */
package com.netease.yunxin.report.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

/**
 * the helper class of http
 */
@SuppressWarnings("all")
public final class HttpHelper {

    private static String IF_MODIFIED_SINCE = "If-Modified-Since";
    private static String IF_NONE_MATCH = "If-None-Match";
    private static String ETAG = "ETag";
    private static String CONTENT_ENCODING = "Content-Encoding";

    /**
     * Every exception yields null, including the IOException that getInputStream throws for 4xx
     * and 5xx statuses. Callers therefore get an HttpResponse only when a response body could be
     * read.
     */
    public static HttpResponse post(String url, Map<String, String> hs, byte[] data) {
        HttpResponse result = null;
        HttpURLConnection conn = null;
        try {
            conn = openConnection(new URL(url), "POST", hs, data);
            int rc = conn.getResponseCode();
            // getLastModified returns 0 when the response has no Last-Modified header.
            long lastModify = conn.getLastModified();
            String rs = readStream(conn.getInputStream());
            result = new HttpResponse();
            result.code = rc;
            result.body = rs;
            result.lastModified = lastModify;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    private static String readStream(InputStream stream) throws IOException {
        // A null stream is treated as an empty body.
        if (stream == null)
            return "";
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(stream);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] tmp = new byte[1024];
            int len;
            while ((len = in.read(tmp)) >= 0)
                bos.write(tmp, 0, len);
            // Decodes with the platform default charset.
            return bos.toString();
        } finally {
            FileUtils2.closeQuietly(in);
        }
    }

    private static HttpURLConnection openConnection(URL url, String method, Map<String, String> hs, byte[] data) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Copies the global follow-redirects setting onto this connection.
        conn.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        conn.setRequestMethod(method);
        // Allows 10 seconds for connecting and 10 seconds for each read.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection connection = (HttpsURLConnection) conn;
            // If building the TLS context fails, the error is only printed and the connection
            // keeps its default socket factory and hostname verifier.
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{new DefaultTrustManager()}, null);
                connection.setSSLSocketFactory(sslContext.getSocketFactory());
                connection.setHostnameVerifier((hostname, session) -> verifyHostname(hostname, session));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (hs != null) {
            for (Map.Entry<String, String> stringStringEntry : hs.entrySet()) {
                conn.setRequestProperty(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
        // A null or empty body sends no output at all.
        if (data != null && data.length != 0) {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            // The body is compressed only when the Content-Encoding header is exactly "gzip". The
            // header itself is sent unchanged, so it matches the compressed body.
            if (hs != null && "gzip".equals(hs.get(CONTENT_ENCODING)))
                out = new GZIPOutputStream(new BufferedOutputStream(out));
            out.write(data);
            out.flush();
            // Closing finishes the gzip trailer and must happen before post reads the response
            // code.
            FileUtils2.closeQuietly(out);
        }
        return conn;
    }

    private static boolean verifyHostname(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    /**
     * toString omits lastModified.
     */
    public static final class HttpResponse {
        public int code;
        public String body;
        public long lastModified;

        @Override
        public String toString() {
            return "code:" + code + ", res:" + body;
        }
    }
}
