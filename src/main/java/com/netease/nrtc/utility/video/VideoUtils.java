package com.netease.nrtc.utility.video;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.nrtc.video.render.RenderCommon;
import com.netease.yunxin.base.utils.Size;

/**
 * Video helpers shared by capture, encode and render: buffer sizes, size alignment, display
 * rotation and scaling types.
 */
public final class VideoUtils {
    private static final int ALIGNMENT_DEFAULT = 16;
    /**
     * Read on every alignment call; setAlignment may change it from any thread.
     */
    private static volatile int alignment = ALIGNMENT_DEFAULT;
    private static volatile boolean monitorWindowOrientation;

    private VideoUtils() {
    }

    /**
     * Set while the accelerometer orientation monitor runs, so rotation comes from it rather than
     * from the display.
     */
    public static void enableMonitorWindowOrientation(boolean enable) {
        monitorWindowOrientation = enable;
    }

    /**
     * Bytes of a frame in the given ImageFormat: I420 (1) and NV21 (13) take 12 bits a pixel with
     * chroma sizes rounded up, RGBA (16) 4 bytes.
     */
    public static int calcBufferSize(int format, int width, int height) {
        switch (format) {
            case 1:
            case 13:
                // Odd sizes round chroma up. Example: 3x3 gives 9 + 2*(2*2) = 17 bytes; 640x480
                // gives 460,800.
                return width * height + 2 * (((width + 1) / 2) * ((height + 1) / 2));
            default:
                // Any format other than 1 and 13 is sized as 4 bytes a pixel.
                return width * height * 4;
        }
    }

    public static int getAlignmentDefault() {
        return ALIGNMENT_DEFAULT;
    }

    public static void setAlignment(int value) {
        // Zero or negative falls back to 16, so alignment() never divides by zero.
        alignment = value > 0 ? value : ALIGNMENT_DEFAULT;
    }

    /**
     * Rounds a size down to a multiple of the current alignment, but not below one step.
     */
    public static int alignment(float value) {
        int step = alignment;
        // Example with step 16: 100 gives 96, and 10 is raised to 16.
        return Math.max(step, ((int) value) / step * step);
    }

    /**
     * The largest aligned size of the requested aspect ratio that fits in the input, at most the
     * requested size: the crop-and-scale target of an encoder.
     */
    public static Size scaleSizeWithAlignment(int inputWidth, int inputHeight, int requestWidth, int requestHeight) {
        // Without a request the input size is only aligned.
        if (requestWidth <= 0 || requestHeight <= 0) {
            return new Size(alignment(inputWidth), alignment(inputHeight));
        }
        // The scale never exceeds 1, so the input is never scaled up. It uses the tighter axis, so
        // the request's aspect ratio is kept.
        float scale = Math.min(1f, Math.min(inputWidth / (float) requestWidth, inputHeight / (float) requestHeight));
        // Example: input 640x360 with request 1280x720 gives scale 0.5, then 640x360, aligned to
        // 640x352.
        return new Size(alignment(requestWidth * scale), alignment(requestHeight * scale));
    }

    /**
     * Degrees (0, 90, 180, 270) of a Surface rotation constant (0 to 3); any other value gives 0.
     */
    public static int surfaceRotationToRealWorldRotation(int surfaceRotation) {
        return surfaceRotation >= Surface.ROTATION_0 && surfaceRotation <= Surface.ROTATION_270 ? surfaceRotation * 90 : 0;
    }

    /**
     * The display's rotation in degrees (0, 90, 180, 270).
     */
    public static int getDisplayRotation(Context context) {
        if (context == null) {
            // Without a context the rotation is taken as 0.
            return 0;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return surfaceRotationToRealWorldRotation(wm == null ? Surface.ROTATION_0 : wm.getDefaultDisplay().getRotation());
    }

    /**
     * The display's size in pixels, as a rectangle at the origin.
     */
    public static Rect getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (wm != null) {
            // Without a window manager the size stays 0x0.
            wm.getDefaultDisplay().getRealSize(size);
        }
        return new Rect(0, 0, size.x, size.y);
    }

    /**
     * The public scaling modes: 0 fit, 1 fill, 2 balanced.
     */
    public static RenderCommon.ScalingType videoScalingTypeToGlScalingType(int scalingType) {
        switch (scalingType) {
            case 1:
                return RenderCommon.ScalingType.SCALE_ASPECT_FILL;
            case 2:
                return RenderCommon.ScalingType.SCALE_ASPECT_BALANCED;
            default:
                return RenderCommon.ScalingType.SCALE_ASPECT_FIT;
        }
    }
}
