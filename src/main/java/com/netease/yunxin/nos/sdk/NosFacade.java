/*
 * Static entry point of the SDK. setupOnce installs a NosComponent globally, points Logger at its
 * log callback and initializes the TaskScheduler. Both uploadSync variants first require that
 * setup has happened and otherwise fail with code -1. The single-file variant fetches a token when
 * none is given and runs an UploadTask on the calling thread. The list variant zips the files into
 * a temporary file and wraps the callback so the zip is deleted when the upload ends, then
 * delegates to the single-file variant.
 */
package com.netease.yunxin.nos.sdk;

import android.annotation.SuppressLint;
import android.util.Log;

import com.netease.yunxin.nos.core.TaskScheduler;
import com.netease.yunxin.nos.core.TokenFetcher;
import com.netease.yunxin.nos.upload.NosManager;
import com.netease.yunxin.nos.upload.UploadTask;
import com.netease.yunxin.nos.util.Logger;
import com.netease.yunxin.nos.util.Util;

import java.io.File;
import java.util.List;

public class NosFacade {
    private static final String BUCKET_NAME_PLACE_HOLDER = "{bucket}";

    private static final String OBJECT_PLACE_HOLDER = "{object}";

    private static final String TAG = "NosFacade";

    @SuppressLint("StaticFieldLeak")
    private static NosComponent sNosComponent;

    /**
     * Before setup it returns the default template with placeholders left unreplaced. After setup
     * it substitutes every occurrence: with template "{bucket}.cdn.storage.example/{object}",
     * bucket "b" and object "x.jpg" the result is "b.cdn.storage.example/x.jpg".
     */
    public static String buildFormatUrl(NosToken nosToken) {
        if (sNosComponent == null) {
            return BUCKET_NAME_PLACE_HOLDER + ".cdn.storage.example" + '/' + OBJECT_PLACE_HOLDER;
        }
        return sNosComponent.getDownloadUrlFormat().replace(BUCKET_NAME_PLACE_HOLDER, nosToken.getBucket()).replace(OBJECT_PLACE_HOLDER, nosToken.getObjectName());
    }

    /**
     * Returns false and reports failure code -1 when setup has not run; a null callback is
     * tolerated.
     */
    private static boolean checkComponent(Object obj, UploadCallback uploadCallback) {
        if (sNosComponent != null) {
            return true;
        }
        if (uploadCallback != null) {
            uploadCallback.onFailure(obj, -1, "please call setup(NosComponent nosComponent) first");
        }
        return false;
    }

    public static NosComponent getNosComponent() {
        return sNosComponent;
    }

    /**
     * The method lock and the inner block use the same NosFacade.class monitor. A null component
     * is ignored. An existing component is replaced only when z is true, and each install re-runs
     * TaskScheduler init.
     */
    public static synchronized void setupOnce(NosComponent nosComponent, boolean z) {
        synchronized (NosFacade.class) {
            if (nosComponent == null) {
                return;
            }
            if (sNosComponent == null || z) {
                boolean z2 = sNosComponent != null;
                Logger.logCallback = nosComponent.getLogCallback();
                Logger.info(TAG, "setup nos sdk , build info [ branch :master , commit : fea6377 , date : Sun Apr 26 10:37:08 2020 , host : dev@build-machine.example ] , overWrite : " + z2);
                sNosComponent = nosComponent;
                TaskScheduler.getInstance().init();
            }
        }
    }

    /**
     * Runs the whole upload synchronously on the caller's thread. str and str2 are used only to
     * fetch a token when nosToken is null.
     */
    public static void uploadSync(String str, String str2, String str3, Object obj, NosToken nosToken, UploadCallback uploadCallback) {
        if (!checkComponent(obj, uploadCallback)) {
            return;
        }
        if (new File(str3).isDirectory()) {
            if (uploadCallback != null) {
                uploadCallback.onFailure(obj, -1, "file is dir , try zip or use #uploadSync(List<String> , Object , NosToken , UploadCallback)");
                return;
            }
            return;
        }
        if (nosToken == null) {
            nosToken = TokenFetcher.fetchToken(str, str2);
        }
        NosManager instance = NosManager.InstanceHolder.getInstance();
        // Covers both a null argument and a failed fetch.
        if (nosToken == null) {
            if (uploadCallback != null) {
                uploadCallback.onFailure(obj, -1, "token is null");
                return;
            }
            return;
        }
        UploadTask task = new UploadTask(instance.cache, str3, obj, uploadCallback);
        task.token = nosToken;
        task.run();
    }

    public static void uploadSync(String str, String str2, List<String> list, Object obj, NosToken nosToken, UploadCallback uploadCallback) {
        if (!checkComponent(obj, uploadCallback)) {
            return;
        }
        // The nanoTime prefix keeps zips from concurrent calls from overwriting each other in the
        // cache directory.
        String dir = Util.getCacheDirPath(sNosComponent.getContext());
        final File file = new File(dir, System.nanoTime() + "_nos.zip");
        final UploadCallback outerCallback = uploadCallback;
        // deletes the temporary zip once the upload has finished, failed or been canceled
        UploadCallback zipCallback = new UploadCallback() {
            @Override
            public final void onCanceled(Object obj) {
                if (file.exists()) {
                    file.delete();
                }
                if (outerCallback == null) {
                    return;
                }
                outerCallback.onCanceled(obj);
            }

            @Override
            public final void onFailure(Object obj, int i, String str) {
                if (file.exists()) {
                    file.delete();
                }
                if (outerCallback == null) {
                    return;
                }
                outerCallback.onFailure(obj, i, str);
            }

            @Override
            public final void onProgress(Object obj, long j, long j2) {
                if (outerCallback == null) {
                    return;
                }
                outerCallback.onProgress(obj, j, j2);
            }

            @Override
            public final void onSuccess(Object obj, String str) {
                if (file.exists()) {
                    file.delete();
                }
                if (outerCallback == null) {
                    return;
                }
                outerCallback.onSuccess(obj, str);
            }
        };
        try {
            Util.zip(list, file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            // Going through zipCallback rather than outerCallback also removes any partially
            // written zip.
            zipCallback.onFailure(obj, -1, Log.getStackTraceString(e));
            return;
        }
        // The zip is a regular file, so it passes the directory check in the single-file variant.
        uploadSync(str, str2, file.getAbsolutePath(), obj, nosToken, zipCallback);
    }
}
