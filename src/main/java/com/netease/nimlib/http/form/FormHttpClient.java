package com.netease.nimlib.http.form;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking form and byte posts over HttpURLConnection. A failure before any reply is a code of -1
 * with the error set.
 */
class FormHttpClient {

    private static final int TIMEOUT = 30 * 1000;

    static final class ResponseType<T> {
        T content;
        int code;
        Throwable error;
    }

    static ResponseType<String> post(String url, Map<String, String> params) {
        return post(url, params, "UTF-8");
    }

    /** Posts the params, if any, as a URL-encoded form body in the given charset. */
    static ResponseType<String> post(String url, Map<String, String> params, String charset) {
        ResponseType<String> response = new ResponseType<>();
        try {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), charset));
                }
            }
            HttpURLConnection connection = open(url);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
            return send(connection, form.toString().getBytes(charset), response);
        } catch (IOException e) {
            response.code = -1;
            response.error = e;
            return response;
        }
    }

    /** Posts the body as it is, with the header map as request headers. */
    static ResponseType<String> postBytes(String url, Map<String, String> header, byte[] body) {
        ResponseType<String> response = new ResponseType<>();
        try {
            HttpURLConnection connection = open(url);
            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            return send(connection, body == null ? new byte[0] : body, response);
        } catch (IOException e) {
            response.code = -1;
            response.error = e;
            return response;
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setDoOutput(true);
        return connection;
    }

    private static ResponseType<String> send(HttpURLConnection connection, byte[] body,
                                             ResponseType<String> response) throws IOException {
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            response.code = connection.getResponseCode();
            InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    for (int n; (n = stream.read(chunk)) > 0; ) {
                        content.write(chunk, 0, n);
                    }
                    response.content = content.toString("UTF-8");
                }
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
