/*
 * Runnable adapter around UploadEngine. create checks the arguments and builds an engine from the
 * request's token, bucket and object name, together with the file, the extra object, the session
 * string and the request itself. The private constructor attaches the transfer callback to the
 * engine, and run starts the engine on the current thread.
 */
package com.netease.yunxin.nos.upload;

import android.content.Context;

import com.netease.yunxin.nos.core.UploadEngine;
import com.netease.yunxin.nos.exception.UploadException;
import com.netease.yunxin.nos.model.TransferCallback;
import com.netease.yunxin.nos.model.UploadRequest;
import com.netease.yunxin.nos.util.Util;

import java.io.File;

public class UploadRunner implements Runnable {
    private static final String TAG = Util.getTag(UploadRunner.class);

    private UploadEngine engine;

    /**
     * str is the saved upload context from UploadTask, null for a fresh upload; failures in the
     * checks surface as UploadException before anything runs.
     */
    public static UploadRunner create(Context context, File file, Object obj, String str, UploadRequest uploadRequest, TransferCallback transferCallback) throws UploadException {
        Util.checkArguments(context, file, obj, uploadRequest, transferCallback);
        UploadEngine uploadEngine = new UploadEngine(context, uploadRequest.token, uploadRequest.bucket, uploadRequest.objectName, file, obj, str, uploadRequest);
        return new UploadRunner(uploadEngine, transferCallback);
    }

    private UploadRunner(UploadEngine uploadEngine, TransferCallback transferCallback) {
        this.engine = uploadEngine;
        // The callback is attached before run, so every engine event reaches it.
        uploadEngine.callback = transferCallback;
    }

    @Override
    public void run() {
        this.engine.start();
    }
}
