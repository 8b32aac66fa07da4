package com.netease.yunxin.base.http;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a JSON body on its own thread and reports the answer to the events: the body for HTTP
 * 200, else the status (or -1 when no answer came) and a reason.
 */
public class AsyncHttpURLConnection {
    private final String url;

    private final String message;

    private final AsyncHttpEvents events;

    /**
     * Preset with the JSON content type; setHead can overwrite it or add other headers.
     */
    private final Map<String, String> headers = new HashMap<>();

    private int timeout = 10000;

    public AsyncHttpURLConnection(String url, String message, AsyncHttpEvents events) {
        this.url = url;
        this.message = message;
        this.events = events;
        headers.put("Content-Type", "application/json;charset=utf-8");
    }

    public void setHead(Map<String, String> head) {
        if (head != null) {
            headers.putAll(head);
        }
    }

    /**
     * Connect and read timeout, in ms.
     */
    public void setTimeOut(int timeout) {
        this.timeout = timeout;
    }

    public void send() {
        // The body is encoded on the caller's thread, and a null message posts no body.
        byte[] body = message == null ? null : message.getBytes(StandardCharsets.UTF_8);
        // Each send starts a new thread, and nothing joins or cancels it.
        new Thread(() -> {
            HttpStack.HttpStackResponse response = HttpStack.doPost(url, headers, body, timeout);
            if (response.code == 200) {
                events.onHttpComplete(response.result);
            } else {
                // For -1 the reason is the exception text as it stands; otherwise it carries the
                // status, e.g. "HTTP 404: ...".
                events.onHttpError(response.code, response.code == -1 ? response.result : "HTTP " + response.code + ": " + response.result);
            }
        }, "AsyncHttpURLConnection").start();
    }

    /**
     * Receives the outcome, on the connection's thread.
     */
    public interface AsyncHttpEvents {
        void onHttpComplete(String response);

        void onHttpError(int code, String reason);
    }
}
