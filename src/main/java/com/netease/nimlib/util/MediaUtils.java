/*
 * Media helpers: writes a video thumbnail only once, and reads image dimensions without decoding
 * pixels. getFileImageSize opens the file, passes the stream to getImageSize, and closes it.
 */
package com.netease.nimlib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.netease.nimlib.media.common.file.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MediaUtils {

    public static void saveVideoThumbnail(String videoPath, String thumbPath) {
        // An existing thumbnail file is kept, so repeated calls do no video decoding.
        if (!FileUtils.isFileExists(thumbPath)) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
                    MediaStore.Video.Thumbnails.MINI_KIND);
            FileUtils.saveBitmap(bitmap, thumbPath, true);
        }
    }

    public static int[] getFileImageSize(File file) {
        InputStream imageIn = null;
        // Stays {0, 0} when the file can't be opened.
        int result[] = new int[]{0, 0};
        try {
            imageIn = new FileInputStream(file);
            result = getImageSize(imageIn);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (imageIn != null) {
                try {
                    imageIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static int[] getImageSize(InputStream imageIn) {
        int[] result = new int[]{
                0,
                0
        };
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so decodeStream returns no bitmap, and width and height are
        // read from options.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageIn, null, options);

        // The initial zeros are always overwritten by whatever the decoder set, including after a
        // failed decode.
        result[0] = options.outWidth;
        result[1] = options.outHeight;

        return result;
    }
}
