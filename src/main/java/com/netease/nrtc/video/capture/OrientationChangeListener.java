/*
 * Listens to orientation sensor events on behalf of a ScreenVideoCapturer2. When the configuration
 * orientation differs from the one last recorded, it reads the real display size into the capturer
 * and rebuilds the capturer's virtual display at that size. The work writes the capturer's
 * package-private fields directly.
 */
package com.netease.nrtc.video.capture;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;

import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

class OrientationChangeListener extends OrientationEventListener {
    final ScreenVideoCapturer2 screenCapturer;

    OrientationChangeListener(ScreenVideoCapturer2 capturer, Context context, int rate) {
        super(context, rate);
        this.screenCapturer = capturer;
    }

    @Override
    public void onOrientationChanged(int i) {
        // The sensor calls back on the main thread; the display is rebuilt on the helper thread,
        // where stopCapture releases it, so a stop cannot interleave with the rebuild.
        ThreadUtils.runOnThread(this.screenCapturer.mSurfaceTextureHelper.getHandler(), () -> {
            int currentOrientation = this.screenCapturer.mApplicationContext.getResources().getConfiguration().orientation;
            // The sensor angle argument is ignored. Only a change of configuration orientation,
            // such as portrait to landscape, triggers a rebuild.
            if (this.screenCapturer.mOrientation != currentOrientation) {
                DisplayMetrics displayMetrics = this.screenCapturer.getDisplayMetrics();

                screenCapturer.mWidth = displayMetrics.widthPixels;
                screenCapturer.mHeight = displayMetrics.heightPixels;
                Trace.i("ScreenVideoCapturer", "OrientationChanged: " + currentOrientation + " width "
                        + screenCapturer.mWidth + "height " + screenCapturer.mHeight);

                // After stopCapture the display is null, so only the new size and orientation are
                // recorded.
                if (this.screenCapturer.mVirtualDisplay != null) {
                    this.screenCapturer.mVirtualDisplay.release();
                    this.screenCapturer.createVirtualDisplay();
                }

                this.screenCapturer.mOrientation = currentOrientation;
            }
        });
    }
}
