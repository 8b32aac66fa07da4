/*
 * Saves snapshot bitmaps as JPEG files in the app-specific external "snapshot" directory and
 * reports the outcome. onSnapshotData builds a unique file path only when the snapshot succeeded,
 * and saveBitmap compresses and writes the bitmap. saveAndNotify then calls the callback with the
 * saved path, or with false and null when any step produced no path.
 */
package com.netease.nrtc.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.netease.yunxin.base.utils.StringUtils;
import com.netease.yunxin.base.utils.SystemPermissionUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class SnapshotSaver implements ISnapshooter {

    public interface SnapshotCallback {
        void onSnapshot(boolean success, String path);
    }

    private SnapshotCallback callback;
    private Context context;
    /**
     * The counter is static, so file names stay distinct across all instances, even when two
     * snapshots fall in the same second.
     */
    private static AtomicInteger snapshotCounter = new AtomicInteger(0);

    public SnapshotSaver(Context context, SnapshotCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    private String createSnapshotPath(Context context) {
        // Returns null if write permission is missing, if the external "snapshot" directory is
        // unavailable, or if its path is empty.
        if(SystemPermissionUtils.checkWriteExternalStoragePermission(context)) {
            if(context.getExternalFilesDir("snapshot") == null) {
                return null;
            } else {
                File snapshotDir = context.getExternalFilesDir("snapshot");
                String dirPath = null;
                if(snapshotDir != null) {
                    dirPath = snapshotDir.getAbsolutePath();
                }

                if(StringUtils.isNotEmpty(dirPath)) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
                    String time = dateFormat.format(new Date());
                    // File names follow snapshot_<yyyy_MM_dd_HH_mm_ss>_<counter>.jpeg. The counter
                    // is read before it is incremented, so the first file after the class loads
                    // ends in _0.jpeg.
                    String filePath = dirPath + "/snapshot_" + time + "_" + snapshotCounter.getAndIncrement() + ".jpeg";
                    File file = new File(filePath);
                    if(file.exists()) {
                        file.delete();
                    }

                    return file.getAbsolutePath();
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    private void saveAndNotify(String path, Bitmap bitmap) {
        String savedPath = saveBitmap(path, bitmap);
        if(this.callback != null) {
            if(StringUtils.isNotEmpty(savedPath)) {
                this.callback.onSnapshot(true, savedPath);
            } else {
                this.callback.onSnapshot(false, null);
            }
        }

    }

    private String saveBitmap(String path, Bitmap bitmap) {
        // Returns the input path on success, or null if the bitmap is null, the path is empty or
        // writing throws.
        String result = path;
        if(bitmap != null && !TextUtils.isEmpty(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Quality 100 is the maximum JPEG quality; the whole image is encoded in memory before
            // the file is opened.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            BufferedOutputStream out = null;

            try {
                out = new BufferedOutputStream(new FileOutputStream(path));
                out.write(bytes.toByteArray());
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
                // The finally block still runs after this return, closing both streams and
                // recycling the bitmap.
                return result;
            } finally {
                if(out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    bytes.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The bitmap is recycled on success and on failure alike, so the caller must not
                // use it after saving. A null or empty path skips this branch and leaves the
                // bitmap unrecycled.
                bitmap.recycle();
            }

            return result;
        } else {
            return null;
        }
    }

    @Override
    public void onSnapshotData(final boolean isSuccess, final Bitmap snapshot) {
        // A failed snapshot keeps the path null, which makes saveBitmap return null and the
        // callback report failure.
        String path = null;
        if (isSuccess) {
            path = createSnapshotPath(context);
        }
        saveAndNotify(path, snapshot);
    }
}
