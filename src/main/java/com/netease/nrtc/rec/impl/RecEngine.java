/*
 * Drives local recording around a native recorder handle. init creates the handle, stores the
 * controller and listener, and starts a disk check that reposts itself every second until free
 * space runs low. The start methods attach the handle through the controller and remember what is
 * recording. The stop methods detach with handle 0 and flush native output for that uid or for
 * audio. The public methods do their work under one lock, and the start and stop methods return
 * false until init has succeeded.
 */
package com.netease.nrtc.rec.impl;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.netease.nrtc.rec.Recorder;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.StringUtils;
import com.netease.yunxin.base.utils.jni.LibraryUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@Keep
public class RecEngine implements Recorder {
    private static final String LOG_TAG = "RecordEngine";

    Recorder.RecordListener listener;
    private Recorder.RecordController recorder;
    private long nativeHandle;
    /**
     * Bound to the looper of the thread that constructs this object, and diskCheckTask runs on
     * that thread.
     */
    Handler handler = new Handler(Looper.myLooper());
    boolean initialized = false;
    final Object lock = new Object();
    /**
     * Default audio type passed to create, unless setAudioType2 changes it before init.
     */
    private int audioType = 4;
    private Runnable diskCheckTask = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            final File root = Environment.getExternalStorageDirectory();
            StatFs statFs = null;
            try {
                statFs = new StatFs(root.getPath());
            } catch (IllegalArgumentException e) {
                Trace.d(LOG_TAG, "StatFs exception, " + e.getMessage());
            }
            if (statFs == null) {
                return;
            }
            // The long getters exist from Jelly Bean MR2 on, and older releases use the int ones.
            // For example, 4096-byte blocks with 5120 available give exactly 20971520 bytes, which
            // already counts as low.
            long blockSize = Compatibility.runningOnJellyBeanMR2OrHigher() ? statFs.getBlockSizeLong() : statFs.getBlockSize();
            long availableBlocks = Compatibility.runningOnJellyBeanMR2OrHigher() ? statFs.getAvailableBlocksLong() : statFs.getAvailableBlocks();
            long freeBytes = blockSize * availableBlocks;
            // 可用空间不超过 20MB 时通知并停止检查
            if (freeBytes <= 20971520) {
                synchronized (lock) {
                    // Checked under lock because dispose2 may already have cleared the listener
                    // and the initialized flag.
                    if (initialized && listener != null) {
                        listener.onLowStorage(freeBytes);
                    }
                }
                return;
            }
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Holds the uids (boxed as Long) whose AV recording the controller accepted; an entry stays
     * until stopAvRecording removes it.
     */
    private Set userRecordings;
    private boolean audioRecording;

    native long create(String filePath, boolean useSystemMuxer, int audioType);

    native void dispose(long handle);

    native void flush(long handle, long uid, int type);

    native void setAudioType(long handle, int type);

    public RecEngine() {
        Trace.d(LOG_TAG, "ctor");
        userRecordings = new HashSet();
        audioRecording = false;
    }

    /**
     * Copies the uids to an array first, because stopAvRecording removes each uid from the set and
     * would break iteration over the set itself. Callers already hold lock, and Java monitors are
     * reentrant, so the nested synchronized blocks do not block.
     */
    private void stopAllUserRecordings() {
        if (userRecordings != null && userRecordings.size() > 0) {
            Long[] uids = new Long[userRecordings.size()];
            userRecordings.toArray(uids);
            for (Long uid : uids) {
                stopAvRecording(uid);
            }
            userRecordings.clear();
        }
    }

    /**
     * The listener may be null, since init accepts null and dispose2 clears it; in that case these
     * forwarders do nothing.
     */
    @Keep
    private void onAudioRecordingStart(String filePath) {
        if (listener != null) {
            listener.onAudioRecordingStart(filePath);
        }
    }

    @Keep
    private void onAudioRecordingCompletion(String filePath) {
        if (listener != null) {
            listener.onAudioRecordingCompletion(filePath);
        }
    }

    @Keep
    private void onAVRecordingStart(long uid, String filePath) {
        if (listener != null) {
            listener.onAvRecordingStart(uid, filePath);
        }
    }

    @Keep
    private void onAVRecordingCompletion(long uid, String filePath) {
        if (listener != null) {
            listener.onAvRecordingCompletion(uid, filePath);
        }
    }

    @Override
    public void dispose2() {
        Trace.i(LOG_TAG, "dispose local recorder");
        synchronized (lock) {
            if (!initialized) {
                Trace.w(LOG_TAG, "local record is not initialized");
                return;
            }
            // The disk check is cancelled and every recording is detached and flushed while
            // initialized is still true, since the stop methods refuse to run otherwise. Only
            // after that is the native handle released.
            handler.removeCallbacks(diskCheckTask);
            stopAllUserRecordings();
            stopAudioRecording();
            dispose(nativeHandle);
            recorder = null;
            listener = null;
            initialized = false;
            Trace.ReturnTrace();
        }
    }

    @Override
    public void stop() {
        Trace.i(LOG_TAG, "stop local recordings");
        synchronized (lock) {
            stopAllUserRecordings();
            stopAudioRecording();
        }
    }

    @Override
    public void setAudioType2(int type) {
        synchronized (lock) {
            // Stored even before init so that create picks it up; once initialized, the value is
            // also pushed to the live handle.
            audioType = type;
            if (initialized) {
                setAudioType(nativeHandle, type);
            }
        }
    }

    @Override
    public boolean startAvRecording(long uid) {
        Trace.i(LOG_TAG, "request for starting av local recording, uid:" + uid);
        synchronized (lock) {
            if (!initialized) {
                Trace.w(LOG_TAG, "local record is not initialized");
                return false;
            }
            // A repeated start for a uid that is already recording reports success without calling
            // the controller again; a uid is added to the set only when the controller reports
            // success.
            if (userRecordings.contains(uid)) {
                Trace.w(LOG_TAG, " user " + uid + " is already start av recoding!");
                return true;
            }
            boolean success = recorder.setUserRecording(uid, nativeHandle);
            if (success) {
                userRecordings.add(uid);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean init(Recorder.RecordController controller, Recorder.RecordListener listener, String filePath) {
        // Unlocked fast path; the check is repeated under lock, so two racing init calls create
        // only one handle.
        if (initialized) {
            Trace.w(LOG_TAG, "local record is already initialized");
            return true;
        }
        Trace.i(LOG_TAG, "init local recorder, file path:" + filePath);
        // The listener is not checked here, so it may be null.
        Checker.checkArgument(controller != null);
        Checker.checkArgument(StringUtils.isNotEmpty(filePath));

        synchronized (lock) {
            if (initialized) {
                Trace.w(LOG_TAG, "local record is already initialized");
                return initialized;
            }
            recorder = controller;
            this.listener = listener;
            boolean mp4v2Missing = StringUtils.isEmpty(LibraryUtils.findLibrary("nrtc_mp4v2"));
            // The system-muxer flag is true only on Jelly Bean MR2 or later when no nrtc_mp4v2
            // library is found. A returned handle of 0 leaves the recorder uninitialized, so every
            // later start and stop returns false.
            nativeHandle = create(filePath, Compatibility.runningOnJellyBeanMR2OrHigher() && mp4v2Missing, audioType);
            initialized = (nativeHandle != 0);
            if (initialized) {
                Trace.CreateTrace();
                handler.postDelayed(diskCheckTask, 1000);
            }
            return initialized;
        }
    }

    @Override
    public boolean startAudioRecording() {
        Trace.i(LOG_TAG, "request for starting audio local recording");
        synchronized (lock) {
            if (!initialized) {
                Trace.w(LOG_TAG, "local record is not initialized");
                return false;
            }
            if (!audioRecording) {
                // Stores the controller's answer, so a refused attach leaves audioRecording false
                // and the next call tries again.
                audioRecording = recorder.setAudioRecording(nativeHandle);
            } else {
                Trace.w(LOG_TAG, "local audio recording is already start!");
            }
            return audioRecording;
        }
    }

    @Override
    public boolean stopAvRecording(long uid) {
        Trace.i(LOG_TAG, "stop av local recording, uid:" + uid);
        synchronized (lock) {
            if (!initialized) {
                Trace.w(LOG_TAG, "local record is not initialized");
                return false;
            }
            if (userRecordings.contains(uid)) {
                // Detaches with handle 0, then flushes type 1 for this uid. Stopping a uid that
                // was never recording still returns true.
                recorder.setUserRecording(uid, 0);
                userRecordings.remove(uid);
                flush(nativeHandle, uid, 1);
                return true;
            }
            Trace.w(LOG_TAG, "user " + uid + " is not start av recording!");
            return true;
        }
    }

    @Override
    public boolean stopAudioRecording() {
        Trace.i(LOG_TAG, "stop audio local recording");
        synchronized (lock) {
            if (!initialized) {
                Trace.w(LOG_TAG, "local record is not initialized");
                return false;
            }
            if (audioRecording) {
                // Audio flushes with uid 0 and type 2. Stopping when no audio is recording still
                // returns true.
                recorder.setAudioRecording(0);
                flush(nativeHandle, 0, 2);
                audioRecording = false;
                return true;
            }
            Trace.w(LOG_TAG, "local audio recording is already stop!");
            return true;
        }
    }
}
