/*
 * Runs form and raw-byte HTTP POSTs on a background priority executor and hands each result back
 * on the main thread through a callback. The singleton must get init with a Context first, which
 * builds the executor and a Handler on the main looper that both task types share. Until then,
 * executeForm and postBytes return without sending anything and never call back. Each task calls
 * FormHttpClient synchronously in run, then posts a Runnable to mainHandler that hands the
 * content, status code and error to the callback.
 */
package com.netease.nimlib.http.form;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.netease.nimlib.thread.executor.PriorityExecutor;
import com.netease.nimlib.net.http.util.HttpUtils;

import java.util.Map;

public class FormHttpManager {
    /**
     * Created lazily in getInstance, which is synchronized so that concurrent first calls still
     * create a single instance.
     */
    private static FormHttpManager instance;
    private PriorityExecutor executor;
    private Handler mainHandler;
    /**
     * Set only by init; every request path checks it so that executor and mainHandler are non-null
     * when used.
     */
    private boolean initialized = false;

    private FormHttpManager() {

    }

    public static synchronized FormHttpManager getInstance() {
        if (instance == null) {
            instance = new FormHttpManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Only the first call builds the executor and handler; later calls, even with another
        // Context, change nothing.
        if (!initialized) {
            PriorityExecutor.ThreadPoolConfig config = new PriorityExecutor.ThreadPoolConfig(1, 2, 30 * 1000, true);
            executor = new PriorityExecutor("NIM_SDK_HTTP", config);
            // Bound to the main looper so that every callback runs on the main thread, not on an
            // executor worker.
            mainHandler = new Handler(context.getMainLooper());
            initialized = true;
        }
    }

    public void postForm(String url, Map<String, String> form, ResponseCallback callback) {
        // the form is carried in the url, so no body and no charset are sent
        executeForm(HttpUtils.appendParams(url, form), null, null, false, callback);
    }

    public void postFormWithCharset(String url, Map<String, String> form, String charset, ResponseCallback callback) {
        // Passing true makes the task use the three-argument FormHttpClient.post with this
        // charset.
        executeForm(url, form, charset, true, callback);
    }

    /**
     * If this is called before init, the request is dropped and the callback never fires.
     */
    public void executeForm(String url, Map<String, String> form, String charset, boolean charsetEnable, ResponseCallback callback) {
        if (!initialized) {
            return;
        }
        FormStringRequestTask task = new FormStringRequestTask(url, form, charset, callback, charsetEnable);
        executor.execute(task);
    }

    public void postBytes(String url, Map<String, String> header, byte[] body, ResponseCallback callback) {
        if (!initialized) {
            return;
        }
        FormBytesRequestTask task = new FormBytesRequestTask(url, header, body, callback);
        executor.execute(task);
    }

    public interface ResponseCallback {
        /**
         * Gets content, code and error straight from the client's response object, always on the
         * main thread.
         */
        void onResponse(String content, int statusCode, Throwable throwable);
    }

    public class FormStringRequestTask implements Runnable {

        private String url;
        private Map<String, String> params;
        private boolean useCharset;
        private String charset;
        ResponseCallback callback;

        public FormStringRequestTask(String url, Map<String, String> params, String charset, ResponseCallback callback, boolean useCharset) {
            this.url = url;
            this.params = params;
            this.charset = charset;
            this.callback = callback;
            this.useCharset = useCharset;
        }

        @Override
        public void run() {
            // Declared final so the Runnable posted below can capture it after the blocking call
            // on the worker thread returns.
            final FormHttpClient.ResponseType<String> response;
            if (useCharset) {
                response = FormHttpClient.post(url, params, charset);
            } else {
                response = FormHttpClient.post(url, params);
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A null callback still sends the request; its result is discarded.
                    if (callback != null) {
                        callback.onResponse(response.content, response.code, response.error);
                    }
                }
            });
        }

    }

    public class FormBytesRequestTask implements Runnable {

        private String url;
        /**
         * Filled from postBytes' header argument and passed to FormHttpClient.postBytes.
         */
        private Map<String, String> params;
        private byte[] body;
        private ResponseCallback callback;

        public FormBytesRequestTask(String url, Map<String, String> params, byte[] body, ResponseCallback callback) {
            this.url = url;
            this.params = params;
            this.body = body;
            this.callback = callback;
        }


        @Override
        public void run() {
            final FormHttpClient.ResponseType<String> response = FormHttpClient.postBytes(url, params, body);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliverResponse(response);
                }
            });
        }

        /**
         * Runs on the main thread; logs the status code and content, or "null", only when a
         * callback is set, then forwards the response.
         */
        private void deliverResponse(FormHttpClient.ResponseType<String> response) {
            if (callback != null) {
                Log.i("@LMN/表单请求的回复" + response.code, null == response.content ? "null" : response.content);
                callback.onResponse(response.content, response.code, response.error);
            }
        }

    }
}
