/*
 * Runs one file upload and resumes it when possible. run looks up two SharedPreferences entries
 * keyed by file path: "fc/" holds a saved upload context and "bo/" holds the token that upload
 * used. When a context exists, the stored token replaces the one supplied. run then derives a MIME
 * type from the extension, builds an UploadRequest and runs UploadRunner synchronously with an
 * UploadListener. The listener writes both entries when the engine saves a session, clears them on
 * success or on a 403 failure, and forwards events to the UploadCallback.
 */
package com.netease.yunxin.nos.upload;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.netease.yunxin.nos.core.CacheStore;
import com.netease.yunxin.nos.core.StatsReporter;
import com.netease.yunxin.nos.model.TransferCallback;
import com.netease.yunxin.nos.model.UploadEvent;
import com.netease.yunxin.nos.model.UploadRequest;
import com.netease.yunxin.nos.sdk.NosFacade;
import com.netease.yunxin.nos.sdk.NosToken;
import com.netease.yunxin.nos.sdk.UploadCallback;

import java.io.File;

public final class UploadTask implements Runnable {
    private final CacheStore store;

    private String filePath;

    private Object extra;

    private UploadCallback callback;

    private UploadRunner uploader;

    public NosToken token;

    public UploadTask(CacheStore cacheStore, String str, Object obj, UploadCallback uploadCallback) {
        this.store = cacheStore;
        this.filePath = str;
        this.extra = obj;
        this.callback = uploadCallback;
    }

    @Override
    public final void run() {
        String contentType;
        String str = this.filePath;
        SharedPreferences preferences = CacheStore.getPreferences();
        NosToken cachedToken = null;
        String uploadContext = preferences.getString("fc/" + str, null);
        // a saved upload context means the upload is resumed with the token it was started with
        if (!TextUtils.isEmpty(uploadContext)) {
            String tokenString = CacheStore.getPreferences().getString("bo/" + str, null);
            if (tokenString != null) {
                cachedToken = NosToken.parseTokenFromString(tokenString);
            }
            // If the stored token is missing or cannot be parsed, the supplied token is kept but
            // the saved context is still passed on.
            if (cachedToken != null) {
                this.token = cachedToken;
            }
        }
        // this.token must be non-null here; NosFacade checks this before creating the task.
        UploadRequest uploadRequest = new UploadRequest(this.token.getToken(), this.token.getBucket(), this.token.getObjectName());
        if (TextUtils.isEmpty(str)) {
            contentType = "";
        } else {
            String extension = getExtension(str.toLowerCase());
            // Example: "Photo.JPG" becomes "photo.jpg", giving extension "jpg". An unknown
            // extension makes getMimeTypeFromExtension return null, so contentType can be null as
            // well as "".
            contentType = !TextUtils.isEmpty(extension) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : "";
        }
        uploadRequest.contentType = contentType;
        try {
            // Requires setup to have run, since the context comes from the global component.
            this.uploader = UploadRunner.create(NosFacade.getNosComponent().getContext(), new File(str), this.extra, uploadContext, uploadRequest, new UploadListener(this.store, str, this.token, this.callback));
            this.uploader.run();
        } catch (Exception e) {
            if (this.callback != null) {
                // Any exception from creating or running the upload is reported as code 400 with
                // its message.
                this.callback.onFailure(this.extra, 400, "exception: " + e.getMessage());
            }
        }
    }

    // returns the part after the last dot, or "" when there is none or it is not purely alphanumeric
    private static String getExtension(String name) {
        // Examples: "a.tar.gz" gives "gz"; "dir.v2/file" gives "" because '/' follows the last
        // dot. run lowercases the name first, so the uppercase range only matters for other
        // callers.
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex == -1) {
            return "";
        }
        for (int i = dotIndex + 1; i < name.length(); i++) {
            char ch = name.charAt(i);
            if ((ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9')) {
                return "";
            }
        }
        return name.substring(dotIndex + 1);
    }

    static final class UploadListener implements TransferCallback {
        private final CacheStore store;

        private String filePath;

        private UploadCallback callback;

        private NosToken token;

        @Override
        public final void onCanceled(UploadEvent uploadEvent) {
            if (this.callback != null) {
                this.callback.onCanceled(uploadEvent.extra);
            }
        }

        @Override
        public final void onFailure(UploadEvent uploadEvent) {
            if (this.callback != null) {
                this.callback.onFailure(uploadEvent.extra, uploadEvent.code, uploadEvent.message);
            }
            // A 403 drops the saved context and token so the next attempt starts fresh with a new
            // token. Other failures keep them so the upload can be resumed, and report a stats
            // event.
            if (uploadEvent.code == 403) {
                CacheStore.removeContext(this.filePath);
                CacheStore.removeToken(this.filePath);
                return;
            }
            StatsReporter.report(NosFacade.getNosComponent().getContext(), "netease_pomelo_nos_lbs", null);
        }

        @Override
        public final void onProgress(Object obj, long j, long j2) {
            if (this.callback != null) {
                this.callback.onProgress(obj, j, j2);
            }
        }

        @Override
        public final void onSessionSaved(String str) {
            // Two separate editors are used, each committed asynchronously by apply, so the
            // context and the token are written independently.
            SharedPreferences.Editor editor = CacheStore.getPreferences().edit();
            editor.putString("fc/" + this.filePath, str);
            editor.apply();
            SharedPreferences.Editor editor2 = CacheStore.getPreferences().edit();
            editor2.putString("bo/" + this.filePath, NosToken.saveTokenToString(this.token));
            editor2.apply();
        }

        @Override
        public final void onSuccess(UploadEvent uploadEvent) {
            // The saved state is cleared before the callback runs, and the success value is the
            // token's object name, not anything from the event.
            CacheStore.removeContext(this.filePath);
            CacheStore.removeToken(this.filePath);
            if (this.callback != null) {
                this.callback.onSuccess(uploadEvent.extra, this.token.getObjectName());
            }
        }

        UploadListener(CacheStore cacheStore, String str, NosToken nosToken, UploadCallback uploadCallback) {
            this.store = cacheStore;
            this.filePath = str;
            this.token = nosToken;
            this.callback = uploadCallback;
        }
    }
}
