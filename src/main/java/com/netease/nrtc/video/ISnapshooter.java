/*
 * Receives a snapshot result: a success flag and the captured Bitmap.
 */
package com.netease.nrtc.video;

import android.graphics.Bitmap;

import com.netease.yunxin.base.annotation.Keep;

@Keep
public interface ISnapshooter {
    @Keep
    void onSnapshotData(boolean isSuccess, Bitmap bmp);
}
