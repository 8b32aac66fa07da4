/*
 * Holds a native recorder handle for the video sender and forwards record setup to native code.
 * init creates and initializes the handle; until it succeeds, and after dispose sets it back to 0,
 * getRec returns 0 and registerRecording and setRecordType return false.
 */
package com.netease.nrtc.video.channel;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;

@Keep
public class VideoSenderRec {

    private SenderManager.VideoEncodeType recordType;

    private long handle;

    @Keep
    private static native long nativeCreate();

    @Keep
    private static native long nativeGetRec(long rec, int videoEncType);

    @Keep
    private static native void nativeInit(long object);

    @Keep
    private static native void nativeRegisterAVRecording(long record, long object);

    @Keep
    private static native void nativeSetRecording(long recorder, int mode);

    @Keep
    private static native void nativeDispose(long rec);

    long getRec(SenderManager.VideoEncodeType type) {
        if (handle == 0) {
            return 0;
        }
        return nativeGetRec(handle, type.videoType());
    }

    public boolean init() {
        Trace.i("VideoSenderRec", "Sender Rec create");
        handle = nativeCreate();
        if (handle == 0) {
            return false;
        }
        nativeInit(handle);
        return true;
    }

    public boolean registerRecording(long enginePointer) {
        if (handle == 0) {
            return false;
        }
        nativeRegisterAVRecording(handle, enginePointer);
        return true;
    }

    /**
     * Asking again for the current type returns true without touching native code or the encoder;
     * a new type switches the native recording mode and then starts the given encoder if one is
     * passed.
     */
    boolean setRecordType(SenderManager.VideoEncodeType type, VideoEncoder encoder) {
        if (handle == 0) {
            return false;
        } else if (recordType == type) {
            return true;
        }
        recordType = type;
        nativeSetRecording(handle, type.videoType());
        if (encoder != null) {
            encoder.start();
        }
        return true;
    }

    /**
     * The handle is zeroed after the native call so later calls see the not-ready state;
     * recordType is left as it was.
     */
    public void dispose() {
        nativeDispose(handle);
        handle = 0L;
        Trace.i("VideoSenderRec", "Sender Rec dispose");
    }
}
