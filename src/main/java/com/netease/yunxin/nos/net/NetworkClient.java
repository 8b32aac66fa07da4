/*
 * Sends one HTTP request per execute call and folds the outcome into an UploadResponse without
 * throwing: headers are copied on, a byte range is streamed as the body, and the answer or error
 * stream is read as UTF-8 and parsed as a JSON object. HTTPS connections first get their socket
 * factory and host check from secure.
 */
package com.netease.yunxin.nos.net;

import com.netease.yunxin.nos.model.UploadResponse;
import com.netease.yunxin.nos.sdk.NosComponent;
import com.netease.yunxin.nos.sdk.NosFacade;
import com.netease.yunxin.nos.ssl.DelegatingTrustManager;
import com.netease.yunxin.nos.util.JsonUtils2;
import com.netease.yunxin.nos.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * HTTP for the upload library. Over TLS, certificates are checked against the system store, and
 * a server reached by address may present the component's upload verify host name.
 */
public final class NetworkClient {
    /**
     * Used for both connect and read, in milliseconds, so a stalled request fails after 30 s in
     * either phase with code -1.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Sends the request; a JSON body of the answer is parsed, and a request that got no answer
     * gives code -1 with its error.
     */
    public UploadResponse execute(String method, String url, Map<String, String> headers, byte[] data, int offset, int length) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            if (conn instanceof HttpsURLConnection) {
                secure((HttpsURLConnection) conn);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Null data sends no body; a non-null array, even an empty one, sends exactly length
            // bytes from offset with a fixed Content-Length, without buffering the whole body.
            if (data != null) {
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(length);
                OutputStream out = conn.getOutputStream();
                out.write(data, offset, length);
                out.close();
            }
            int code = conn.getResponseCode();
            // HttpURLConnection gives 4xx and 5xx answers through the error stream; an empty or
            // non-JSON answer leaves the body null while the code is kept.
            String body = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            return new UploadResponse(code, JsonUtils2.parseObject(body), null);
        } catch (Exception e) {
            Logger.error("NetworkClient", method + " " + url + " failed: " + e);
            return new UploadResponse(-1, null, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void secure(HttpsURLConnection conn) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new DelegatingTrustManager()}, null);
        conn.setSSLSocketFactory(context.getSocketFactory());
        NosComponent component = NosFacade.getNosComponent();
        final String verifyHost = component != null ? component.getUploadVerifyHost() : null;
        final HostnameVerifier system = HttpsURLConnection.getDefaultHostnameVerifier();
        // A host passes if the system verifier accepts the name connected to, or, when the
        // component sets a verify host, accepts that name for the same session.
        conn.setHostnameVerifier((hostname, session) -> system.verify(hostname, session)
                || (verifyHost != null && system.verify(verifyHost, session)));
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can be null, e.g. when the answer has no body; that reads as an empty
        // string.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
