package com.netease.nimlib.http.form;

import com.netease.yunxin.base.http.HttpStack;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/**
 * Blocking form and byte posts through HttpStack. A failure before any reply is a code of -1
 * with the error set.
 */
class FormHttpClient {

    /**
     * 30 * 1000, given to HttpStack as the timeout of each post.
     */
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
        StringBuilder form = new StringBuilder();
        try {
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // & goes only between pairs; null or empty params give an empty body.
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    // Keys and values are encoded, so & or = in them cannot split the form.
                    // String.valueOf turns a null value into "null": {a: "x y", b: null} gives
                    // a=x+y&b=null.
                    form.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), charset));
                }
            }
            // The body bytes use the charset named in the header. An unknown charset throws
            // UnsupportedEncodingException, an IOException, and that gives the -1 response.
            return postBytes(url, Collections.singletonMap("Content-Type",
                    "application/x-www-form-urlencoded; charset=" + charset), form.toString().getBytes(charset));
        } catch (IOException e) {
            ResponseType<String> response = new ResponseType<>();
            response.code = -1;
            response.error = e;
            return response;
        }
    }

    /** Posts the body as it is, with the header map as request headers. */
    static ResponseType<String> postBytes(String url, Map<String, String> header, byte[] body) {
        HttpStack.HttpStackResponse reply = HttpStack.doPost(url, header, body, TIMEOUT);
        ResponseType<String> response = new ResponseType<>();
        response.code = reply.code;
        // -1 means no reply came; HttpStack's text becomes the error and content stays null. Any
        // other code, even an error status, keeps the text as content.
        if (reply.code == -1) {
            response.error = new IOException(reply.result);
        } else {
            response.content = reply.result;
        }
        return response;
    }
}
