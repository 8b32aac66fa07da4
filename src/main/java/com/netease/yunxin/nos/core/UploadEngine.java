/*
 * Runs one file upload to its end on the calling thread: start picks a server, builds the headers,
 * resumes a saved context if one is given, then posts the file chunk by chunk. Progress and each
 * new server context go to callback as they arrive, so a caller can keep the context for a later
 * resume. Each path that returns from start ends with a single onFailure or onSuccess. The
 * callback field must be set before start, which calls it without a null test.
 */
package com.netease.yunxin.nos.core;

import android.content.Context;
import android.text.TextUtils;

import com.netease.yunxin.nos.model.TransferCallback;
import com.netease.yunxin.nos.model.UploadEvent;
import com.netease.yunxin.nos.model.UploadRequest;
import com.netease.yunxin.nos.model.UploadResponse;
import com.netease.yunxin.nos.net.NetworkClient;
import com.netease.yunxin.nos.sdk.NosComponent;
import com.netease.yunxin.nos.sdk.NosFacade;
import com.netease.yunxin.nos.upload.NosManager;
import com.netease.yunxin.nos.util.Logger;
import com.netease.yunxin.nos.util.Util;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads one file in chunks, on the calling thread.
 * <ol>
 * <li>Server lookup: GET {lbsLink}?version=1.0&bucketname={bucket} answers {"upload":[server, ...]};
 * the component's default upload link is used when it fails.</li>
 * <li>A saved context is resumed: GET {server}/{bucket}/{object}?uploadContext&version=1.0&context={c}
 * answers {"offset":n}; an unknown context (any other answer but 403) starts over.</li>
 * <li>Chunks: POST {server}/{bucket}/{object}?offset={n}&complete={last}&version=1.0[&context={c}]
 * answers {"context":c,"offset":n}.</li>
 * </ol>
 * The token goes in the "x-upload-token" header; 403 means it was refused.
 */
public class UploadEngine {
    private static final String TAG = Util.getTag(UploadEngine.class);

    /**
     * Chunks are 131072 bytes; a 307200-byte file goes as 131072, 131072 and 45056, and only the
     * last is sent with complete=true.
     */
    private static final int CHUNK_SIZE = 128 * 1024;

    private static final String TOKEN_HEADER = "x-upload-token";

    public TransferCallback callback;

    private final String token;

    private final String bucket;

    private final String objectName;

    private final File file;

    private final Object extra;

    private final String savedContext;

    private final UploadRequest request;

    public UploadEngine(Context context, String token, String bucket, String objectName, File file, Object extra, String savedContext, UploadRequest request) {
        this.token = token;
        this.bucket = bucket;
        this.objectName = objectName;
        this.file = file;
        this.extra = extra;
        this.savedContext = savedContext;
        this.request = request;
    }

    public void start() {
        NetworkClient client = NosManager.getClient();
        // Bucket and object name are URL-encoded as path parts; the server part from lookupServer
        // is used as it is.
        String objectUrl = lookupServer(client) + "/" + encode(bucket) + "/" + encode(objectName);
        Map<String, String> headers = new HashMap<>();
        if (request.headers != null) {
            headers.putAll(request.headers);
        }
        // Put after the caller's headers so the token, and below it the content type, win over a
        // header of the same name in the request.
        headers.put(TOKEN_HEADER, token);
        if (!TextUtils.isEmpty(request.contentType)) {
            headers.put("Content-Type", request.contentType);
        }
        long total = file.length();
        long offset = 0;
        String context = savedContext;
        if (!TextUtils.isEmpty(context)) {
            UploadResponse resume = client.execute("GET", objectUrl + "?uploadContext&version=1.0&context=" + encode(context), headers, null, 0, 0);
            if (resume.code == 403) {
                fail(resume);
                return;
            }
            if (resume.code == 200 && resume.body != null) {
                // A 200 answer without an offset field gives 0, so the upload restarts from the
                // first byte under the old context.
                offset = resume.body.optLong("offset");
            } else {
                Logger.info(TAG, "context unknown to the server, starting over: " + resume.code);
                // With the context dropped, the first chunk goes without one and the server's
                // answer supplies a new context.
                context = null;
            }
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] chunk = new byte[CHUNK_SIZE];
            do {
                // Math.min keeps the last chunk short; an empty file, or a resumed offset equal to
                // the size, gives one 0-byte POST with complete=true.
                int length = (int) Math.min(CHUNK_SIZE, total - offset);
                in.seek(offset);
                in.readFully(chunk, 0, length);
                boolean complete = offset + length >= total;
                String url = objectUrl + "?offset=" + offset + "&complete=" + complete + "&version=1.0"
                        + (context != null ? "&context=" + encode(context) : "");
                UploadResponse response = client.execute("POST", url, headers, chunk, 0, length);
                if (response.code != 200 || response.body == null) {
                    fail(response);
                    return;
                }
                String newContext = response.body.optString("context");
                // onSessionSaved fires only when the context is new or changed, not for every
                // chunk that repeats it.
                if (!TextUtils.isEmpty(newContext) && !newContext.equals(context)) {
                    context = newContext;
                    callback.onSessionSaved(context);
                }
                offset += length;
                // Reported after each accepted chunk, e.g. 262144 of 307200 after the second.
                callback.onProgress(extra, offset, total);
            } while (offset < total);
        } catch (IOException e) {
            // A file that cannot be opened or read, or that shrinks mid-upload so readFully hits
            // its end, is reported with code 400.
            callback.onFailure(new UploadEvent(extra, 400, "read file failed: " + e));
            return;
        }
        Logger.info(TAG, "uploaded " + total + " bytes as " + objectName);
        callback.onSuccess(new UploadEvent(extra, 200, objectName));
    }

    private String lookupServer(NetworkClient client) {
        NosComponent component = NosFacade.getNosComponent();
        UploadResponse response = client.execute("GET", component.getLbsLink() + "?version=1.0&bucketname=" + encode(bucket), null, null, 0, 0);
        // Only a 200 answer with a JSON body is read; the first entry of its upload array is used.
        JSONArray servers = response.code == 200 && response.body != null ? response.body.optJSONArray("upload") : null;
        if (servers != null && !TextUtils.isEmpty(servers.optString(0))) {
            return servers.optString(0);
        }
        Logger.info(TAG, "server lookup failed (" + response.code + "), using " + component.getUploadDefaultLink());
        return component.getUploadDefaultLink();
    }

    private void fail(UploadResponse response) {
        // The message prefers the answer's JSON text, then "no answer" for a request that got none
        // (-1), then the bare HTTP code.
        String message = response.body != null ? response.body.toString() : response.code == -1 ? "no answer" : "HTTP " + response.code;
        Logger.error(TAG, "upload failed, code " + response.code + ": " + message);
        callback.onFailure(new UploadEvent(extra, response.code, message));
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
