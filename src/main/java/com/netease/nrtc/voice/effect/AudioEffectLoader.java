/*
 * Decodes sound-effect files in the background, hands the PCM to a native player and reports each
 * outcome to an AudioEventListener as a numeric status. preload cancels or unloads anything
 * already under the same id, then posts an AudioEffectPreloadTask to a dedicated HandlerThread.
 * That task calls onPreloadFinished on the same thread, which caches the data natively and records
 * the id. preloadTasks and loadedEffects are concurrent maps touched by both the caller's thread
 * and the handler thread.
 */
package com.netease.nrtc.voice.effect;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.netease.nrtc.voice.AudioEventListener;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.LooperUtils;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

@Keep
public class AudioEffectLoader implements AudioEffectPreloadTask.PreloadCallback {

    /**
     * Bound to the HandlerThread started in the constructor, so posted preload tasks run there one
     * after another and never decode at the same time.
     */
    private Handler handler;
    private AudioEventListener listener;
    private ConcurrentHashMap<Integer, AudioEffectPreloadTask> preloadTasks;
    private ConcurrentHashMap<Integer, String> loadedEffects;
    /**
     * Set from native code through setNativePlayerId and passed as the first argument of both
     * cacheAudioEffect and unloadCache.
     */
    private long nativePlayerId;

    private AudioEffectLoader(AudioEventListener listener) {
        this.listener = listener;
        this.preloadTasks = new ConcurrentHashMap<>();
        this.loadedEffects = new ConcurrentHashMap<>();
        HandlerThread thread = new HandlerThread("preload_load_audio_effect");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    @CalledByNative
    @Keep
    private void setNativePlayerId(long nativePlayerId) {
        this.nativePlayerId = nativePlayerId;
    }

    public static AudioEffectLoader create(AudioEventListener listener) {
        return new AudioEffectLoader(listener);
    }

    private void dispatchEvent(int id, int event) {
        if (listener == null) {
            return;
        }
        listener.onAudioStatus(id, event);
    }

    /**
     * removeCallbacks drops the task if it has not started yet, and cancel() sets the flag a
     * running task checks between decoded chunks. A canceled task's onPreloadFinished returns
     * early, so no event is sent for it.
     */
    private boolean cancelPreload(int id) {
        AudioEffectPreloadTask task = preloadTasks.get(id);
        if (task != null) {
            handler.removeCallbacks(task);
            task.cancel();
            preloadTasks.remove(id);
            return true;
        }
        return false;
    }

    /**
     * Frees the native copy of an effect that finished caching; returns false when the id was
     * never cached or was already unloaded.
     */
    private boolean unloadCachedEffect(int id) {
        String cache = loadedEffects.get(id);
        if (cache != null) {
            unloadCache(nativePlayerId, id);
            loadedEffects.remove(id);
            return true;
        }
        return false;
    }

    /**
     * Cancels pending and running tasks, forgets every id, then passes the handler to
     * LooperUtils.quitSafely to stop the decode thread.
     */
    public void release() {
        Collection<AudioEffectPreloadTask> tasks = preloadTasks.values();
        if (!tasks.isEmpty()) {
            for (AudioEffectPreloadTask task : tasks) {
                task.cancel();
            }
        }
        preloadTasks.clear();
        loadedEffects.clear();
        handler.removeCallbacks(null);
        LooperUtils.quitSafely(handler);
    }

    /**
     * Calling again with an id replaces that id's earlier effect, and a null or empty path
     * (TextUtils.isEmpty) works as an unload.
     */
    public void preload(int id, String path) {
        boolean cancelled = cancelPreload(id);
        boolean unloaded = unloadCachedEffect(id);
        // An empty path counts as an error only when there was nothing under this id to cancel or
        // unload.
        if (TextUtils.isEmpty(path)) {
            if (!cancelled && !unloaded) {
                // 3204: preload error
                dispatchEvent(id, 3204);
            }
            Trace.i("AudioEffectLoader", "preload audio effect , id = " + id + " , path = " + path);
            return;
        }
        // Counted after this id was cleared above: with 4 entries the check passes and a fifth is
        // added, but with 5 the request is rejected, so at most 5 effects are pending or cached
        // together.
        if (preloadTasks.size() + loadedEffects.size() > 4L) {
            // 3202: too many effects preloaded
            dispatchEvent(id, 3202);
            Trace.w("AudioEffectLoader", "preload audio effect count limited , please unload others first, id = " + id + " , path = " + path);
            return;
        }
        AudioEffectPreloadTask task = new AudioEffectPreloadTask(id, path, this);
        handler.post(task);
        preloadTasks.put(id, task);
        Trace.i("AudioEffectLoader", "preload audio effect , id = " + id + " , isCanceled = " + cancelled + ", isUnLoad =  " + unloaded + " , path = " + path);
    }

    @Override
    public void onPreloadFinished(AudioEffectPreloadTask task, int code) {
        // Runs on the handler thread. The entry is removed only while it still maps to this task,
        // so a newer task under the same id is kept.
        preloadTasks.remove(task.getId(), task);
        Trace.i("AudioEffectLoader", "preload audio effect  , result = " + code + " id = " + task.getId() + ", canceled = " + task.isCanceled() + ", model = " + task.getModel());
        if (task.isCanceled()) {
            return;
        }
        // 3201: decoded successfully
        if (code == 3201) {
            AudioEffectModel model = task.getModel();
            // Sends the decoded buffer and its byte count to native code. A nonzero return turns
            // the outcome into 3204 and leaves the id out of loadedEffects.
            int ret = cacheAudioEffect(nativePlayerId, task.getId(), model.getData(), model.getDataLength(), model.getSampleRate(), model.getChannelCount());
            if (ret == 0) {
                loadedEffects.put(task.getId(), task.getPath());
            } else {
                Trace.i("AudioEffectLoader", nativePlayerId, "preload audio effect success but cache to native failed");
                code = 3204;
            }
        }
        // Uncanceled tasks report 3201, 3203 or 3204 here.
        dispatchEvent(task.getId(), code);
    }

    private native int cacheAudioEffect(long id, int effectId, ByteBuffer pcm, int dataLength, int sampleRate, int channel);

    private native void unloadCache(long id, int effectId);

}
