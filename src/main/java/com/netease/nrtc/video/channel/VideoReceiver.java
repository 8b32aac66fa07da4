/*
 * Receives packed video frames for one remote session, unpacks them, and decodes and renders them
 * through a native receiver on its own worker thread. inputFrame unpacks each packet into a
 * recycled EncodedFrame and starts the worker when needed. It then queues the frame and posts
 * FrameTask, which decodes one frame per run and reposts itself while frames remain. Worker-side
 * state (native receiver, EGL base, native renderer) is built in initWorker and torn down in
 * releaseWorkerResources, and a watchdog stops the worker after 30 seconds without input. Settings
 * such as codec type, orientation and renderer are written from caller threads under small
 * per-field locks and read by the worker; renderer callbacks and listener notifications are moved
 * onto the worker handler, so they are dropped while the worker is stopped.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;

import com.netease.nrtc.compat.CompatManager;
import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.profile.ProfileManager;
import com.netease.nrtc.report.StatsCollector;
import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.EncodedFrame;
import com.netease.nrtc.video.FrameQueue;
import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.SnapshotSaver;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.codec.VideoCodecNames.CodecSpec;
import com.netease.nrtc.video.coding.VideoPacketCodec.VideoPacketUnpacker;
import com.netease.nrtc.video.engine.ReceiveStats;
import com.netease.nrtc.video.engine.VideoCodecSelector;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.video.frame.FrameRecycler;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.GenericVideoRender;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;
import com.netease.nrtc.video.render.RendererEvents;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.thread.ThreadChecker;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

class VideoReceiver extends VideoChannel implements SnapshotSaver.SnapshotCallback, RendererEvents {
    String tag = "VideoReceiver";
    private VideoListener listener;
    private long sessionId;
    private Context context;
    private VideoNative nativeReceiver = new VideoNative();
    private FrameRecycler frameRecycler;
    private FrameQueue frameQueue;
    private FrameTask frameTask;
    private VideoPacketUnpacker frameUnpacker;
    /**
     * One-shot flags that limit each first-frame milestone to a single log line or notification;
     * stop and stopWorker never reset them.
     */
    private boolean firstFrameReadyReported = false;
    private boolean firstFrameReceived = false;
    private boolean firstIFrameReceived = false;
    /**
     * Passed to the unpacker for every packet; a value of zero or less also makes inputFrame
     * derive the key-frame flag from the payload itself.
     */
    private int protocolVersion;
    private CodecSpec codecConfig = new CodecSpec(2);
    private int codecType = 5;
    private static AtomicInteger threadIndex = new AtomicInteger(0);
    /**
     * Elapsed-realtime timestamp of the last packet accepted by inputFrame; the watchdog compares
     * against it.
     */
    AtomicLong lastReceiveTime = new AtomicLong(0);
    /**
     * Counts switches from hardware to software decoding; getDecodeStats reports it and resets it
     * to zero.
     */
    private AtomicInteger fallbackCount = new AtomicInteger(0);
    /**
     * Set whenever the decoder must be registered again; FrameTask clears it only when a key frame
     * arrives.
     */
    private boolean needCodecRegister = true;
    private final Object codecLock = new Object();

    @GuardedBy("mRenderLock")
    private NativeVideoRenderer nativeRenderer = null;
    @GuardedBy("mRenderLock")
    private IVideoRender videoRender = null;
    private final Object renderLock = new Object();

    private boolean receiving = false;
    private final Object receivingLock = new Object();

    private boolean rendering = false;
    private final Object renderingLock = new Object();

    private final Object sessionLock = new Object();

    private int deviceOrientation = 0;
    private final Object orientationLock = new Object();

    private HandlerThread workerThread;
    final Object workerLock = new Object();
    Handler handler;
    private ThreadChecker threadChecker;

    private boolean autoRotate = true;
    private final Object autoRotateLock = new Object();

    @GuardedBy("mRenderLock")
    private boolean renderMirror;
    @GuardedBy("mRenderLock")
    private int renderScaling;

    private final Object protocolLock = new Object();
    private final Object eglLock = new Object();
    private final Object ptrLock = new Object();

    /**
     * Kept so that initWorker can reapply the recording pointer to each newly created native
     * receiver after a worker restart.
     */
    @GuardedBy("mNativeRecPtrLock")
    private long nativeRecPtr;

    @GuardedBy("mSharedEglContextLock")
    private EglBase.Context sharedEglContext;
    private EglBase eglBase;

    @GuardedBy("mStatisticsLock")
    private long frameCount;
    @GuardedBy("mStatisticsLock")
    private long decodedCount;
    @GuardedBy("mStatisticsLock")
    private int renderFps;
    @GuardedBy("mStatisticsLock")
    private int frameWidth;
    @GuardedBy("mStatisticsLock")
    private int frameHeight;
    /**
     * Wall-clock time of the last successful decode; it stays zero until the first decode, which
     * FrameTask uses to seed it.
     */
    private long lastFrameTime;
    @GuardedBy("mStatisticsLock")
    private int renderDelayAccum = 0;
    private final Object statsLock = new Object();
    /**
     * Gap in milliseconds above which a decode interval is added to the stuck total; defaults to
     * 400 unless the compat config supplies another value.
     */
    private final long maxFrameDelay =
            (Integer) CompatManager.getValue(ConfigKeys.VIDEO_STATISTIC_STUCK_THD, 400);

    /**
     * Written by setPriority and passed to onFrameError; volatile because inputFrame reads it
     * without a lock.
     */
    private volatile int videoType = -1;

    private final ISnapshooter snapshooter;

    VideoReceiver(Context context, EglBase.Context eglBaseContext,
                  FrameRecycler recycler,
                  VideoListener listener,
                  long sessionId,
                  int protocolVersion) {
        // Only fields are set here; the native receiver itself is created later by initWorker on
        // the worker thread.
        synchronized (workerLock) {
            this.context = context;
            this.listener = listener;
            this.sessionId = sessionId;
            this.protocolVersion = protocolVersion;
            this.frameRecycler = recycler;
            this.frameQueue = new FrameQueue();
            this.threadChecker = new ThreadChecker();
            this.frameUnpacker = new VideoPacketUnpacker();
            this.sharedEglContext = eglBaseContext;
            snapshooter = new SnapshotSaver(this.context, this);
            Trace.i(tag, sessionId, "create receiver");
        }
    }

    /**
     * Runs only on the worker thread; each run handles at most one frame with a usable size and
     * then reposts itself, so other posted work such as renderer refreshes and callbacks can run
     * between frames.
     */
    private class FrameTask implements Runnable {
        private int decodeResult = -1;
        /**
         * Set by stopWorker; checked before each poll and before reposting, so a cancelled task
         * stops chaining itself.
         */
        private AtomicBoolean cancelled = new AtomicBoolean(false);

        void cancel() {
            cancelled.set(true);
        }

        @Override
        public void run() {

            threadChecker.checkIsOnValidThread();

            // The loop only repeats for frames skipped by the size check; once a frame is
            // processed, the return below ends the run.
            while (!cancelled.get()) {
                EncodedFrame frame = frameQueue.poll();
                // An empty queue ends the chain; the next successful inputFrame posts the task
                // again.
                if (frame == null) {
                    break;
                }
                ProfileManager.getBackend().endWithId("receive", "receive_post",
                        String.valueOf(getSessionId()), String.valueOf(frame.frameId));
                int degrees = 0;
                // Example: device orientation 90, frame rotation 0 and display rotation 0 give 360
                // - 90 + 0 + 0 = 270; orientation 0, frame rotation 90 and display 90 give 360 +
                // 90 + 270 = 720, reduced to 0.
                if (isAutoRotate()) {
                    degrees = 360 - getDeviceOrientation() + frame.rotation
                            + (360 - VideoUtils.getDisplayRotation(context)) % 360;
                    degrees %= 360;
                }
                // Frames with no positive area are skipped before any decoder work, and the next
                // queued frame is polled.
                if (frame.width * frame.height <= 0) {
                    continue;
                }
                // Reported once, from the worker thread, on the first frame with a usable size.
                if (!firstFrameReadyReported) {
                    Trace.i(tag, "onFirstFrameReadyForDecoder ->" + sessionId);
                    if (null != listener) {
                        listener.onFirstFrameAvailable(getSessionId());
                    }
                    firstFrameReadyReported = true;
                }
                synchronized (codecLock) {
                    // Registration uses this key frame's dimensions; delta frames never trigger
                    // it, even while the flag is set.
                    if (needCodecRegister && frame.keyFrame) {
                        // If registering a hardware decoder fails, hardware decoding is turned off
                        // in VideoCodecSelector and registration is tried once more; the retry's
                        // result is not checked, and the flag is cleared either way.
                        if (registerCodec(frame.width, frame.height) != 0) {
                            Trace.e(tag, getSessionId(), "register codec failed!");
                            if (VideoCodecSelector.isHardwareCodec(codecConfig.getCodecId())) {
                                fallbackCount.incrementAndGet();
                                Trace.e(tag, getSessionId(), "codec fallback to sw!");
                                VideoCodecSelector.setDecoderHwEnabled(false);
                                VideoCodecSelector.setForceHardwareDecoder(false);
                                registerCodec(frame.width, frame.height);
                            }
                        }
                        needCodecRegister = false;
                    }
                }
                // While rendering is off, frames are consumed with result 0 and counted as decoded
                // without reaching the native receiver.
                if (isRendering()) {
                    decodeResult = nativeReceiver.renderRemoteFrame(
                            frame.data, frame.dataLen, frame.keyFrame, frame.width,
                            frame.height, degrees, frame.timestampMs, frame.isComplete);
                } else {
                    decodeResult = 0;
                }
                // The specific result -13 from a hardware decoder triggers the same switch to
                // software as a failed registration and re-arms registration for the next key
                // frame; any negative result skips the statistics below.
                if (decodeResult < 0) {
                    if (isHardwareCodec() && decodeResult == -13) {
                        fallbackCount.incrementAndGet();
                        VideoCodecSelector.setDecoderHwEnabled(false);
                        VideoCodecSelector.setForceHardwareDecoder(false);
                        synchronized (codecLock) {
                            needCodecRegister = true;
                        }
                    }
                } else {
                    // Example with the default 400 ms threshold: decodes at 1000 and 1600 ms leave
                    // a 600 ms gap, which is added to renderDelayAccum, while a 300 ms gap adds
                    // nothing.
                    long now = System.currentTimeMillis();
                    if (lastFrameTime == 0) lastFrameTime = now;
                    synchronized (statsLock) {
                        if ((now - lastFrameTime) > maxFrameDelay) {
                            renderDelayAccum += (now - lastFrameTime);
                        }
                        decodedCount++;
                    }
                    lastFrameTime = now;
                }
                // The frame goes back to the recycler whatever the decode result was.
                frameRecycler.recycle(frame);

                // Reposting drains the queue one frame per handler message until the task is
                // cancelled or the queue is empty.
                if (!cancelled.get()) {
                    postToWorker(this);
                }
                return;
            }
        }
    }

    /**
     * Must run on the worker thread. It builds a decoder config from the current codecType and the
     * key frame's size. It binds a fresh EGL context when texture output is chosen by the config
     * or forced by HW_DECODER_TEXTURE. It then tags the profiler with the codec name plus _tex or
     * _buf and the session id, and returns the native registration result, which FrameTask treats
     * as success only when it is 0.
     */
    private int registerCodec(int width, int height) {
        threadChecker.checkIsOnValidThread();
        codecConfig = VideoCodecSelector.createDecoderConfig(codecType, width, height);
        boolean useTexture = codecConfig.isTexture();
        useTexture = useTexture || CompatManager.getBoolean(ConfigKeys.HW_DECODER_TEXTURE, false);
        if (useTexture) {
            synchronized (eglLock) {
                setEglContext(sharedEglContext);
            }
        }
        String realCodec = codecConfig.getName()
                + (useTexture ? "_tex" : "_buf")
                + "_" + getSessionId();
        ProfileManager.getSink().setCodec(realCodec);
        Trace.i(tag, "register codec:" + realCodec + "@" + width + "x" + height);
        return nativeReceiver.registerReceiveCodec2(codecConfig.getCodecId(), width, height);
    }

    private void notifyResolution(int width, int height, int rotation) {
        if (null != listener) {
            listener.onFrameResolutionChanged(getSessionId(), width, height, rotation);
        }
    }

    /**
     * Runs on the worker; an Exception from the callable, or a non-Boolean result, leaves
     * result.result at its default false, and the latch is still released so the caller in
     * runOnWorker resumes.
     */
    private static void runCallable(ResultHolder result, Callable callable, CountDownLatch latch) {
        try {
            result.result = (Boolean) callable.call();
        } catch (Exception e) {
        }
        latch.countDown();
    }

    /**
     * Releases any previous EglBase before creating one that shares the given context, then hands
     * the new context to the native receiver through setHwAcceleration.
     */
    private void setEglContext(EglBase.Context eglContext) {
        if (eglBase != null) {
            Trace.e(tag, "Egl context already set.");
            eglBase.release();
            this.eglBase = null;
        }
        this.eglBase = EglBase.create(eglContext);
        nativeReceiver.setHwAcceleration(this.eglBase.getEglBaseContext());
    }

    /**
     * Removing pending copies first keeps at most one instance of the runnable queued, so a burst
     * of inputFrame calls does not pile up FrameTask messages; nothing is posted while the worker
     * is stopped.
     */
    private void postToWorker(Runnable runnable) {
        synchronized (workerLock) {
            if (handler != null) {
                handler.removeCallbacks(runnable);
                handler.post(runnable);
            }
        }
    }

    /**
     * Runs on the worker. It detaches the native renderer, disposes the old NativeVideoRenderer
     * and wraps the current videoRender if there is one, then releases the caller waiting in
     * setRender.
     */
    private void refreshRenderer(CountDownLatch latch) {
        synchronized (renderLock) {
            nativeReceiver.setRender(0);
            if (nativeRenderer != null) {
                nativeRenderer.dispose();
                nativeRenderer = null;
            }
            if (videoRender != null) {
                nativeRenderer = new NativeVideoRenderer(videoRender);
                nativeReceiver.setRender(nativeRenderer.nativeVideoRenderer);
            }
        }
        latch.countDown();
    }

    private void notifySnapshot(boolean succeed, String path) {
        if (null != listener) {
            listener.onSnapshot(sessionId, succeed, path);
        }
    }

    /**
     * Blocks the calling thread until the callable has run on the worker. Returns false when the
     * worker is stopped, when the post is rejected, or when the callable throws.
     */
    private boolean runOnWorker(Callable callable) {
        ResultHolder result = new ResultHolder(this);
        CountDownLatch latch = new CountDownLatch(1);
        boolean ok;
        synchronized (workerLock) {
            if (handler == null) {
                return false;
            }
            ok = handler.post(() -> runCallable(result, callable, latch));
        }
        if (ok) {
            ThreadUtils.awaitUninterruptibly(latch);
        }
        return result.result;
    }

    /**
     * Reads the low five bits of the byte four past offset and returns true for any value other
     * than 1; inputFrame passes offset 20, so data must hold at least 25 bytes.
     */
    private boolean isNotIdrFrame(byte[] data, int offset) {
        byte nalType = (byte) (data[offset + 4] & 0x1F);
        return 1 != nalType;
    }

    /**
     * Returns the native result of registering the recording pointer; registerRecording calls it
     * through runOnWorker.
     */
    private Boolean applyNativePtr(long nativePtr) {
        return nativeReceiver.registerAvRecording(nativePtr);
    }

    /**
     * Worker-side teardown queued by stopWorker. It detaches and disposes the native receiver, the
     * native renderer and the EGL base, then detaches the thread checker so that a later
     * initWorker can attach it to a new worker thread.
     */
    private void releaseWorkerResources(CountDownLatch latch) {
        nativeReceiver.setRender(0);
        nativeReceiver.dispose();
        if (nativeRenderer != null) {
            nativeRenderer.dispose();
            nativeRenderer = null;
        }
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
        threadChecker.detachThread();
        latch.countDown();
    }

    private void notifyRenderFps(int fps) {
        if (null != listener) {
            listener.onRenderFps(getSessionId(), fps);
        }
    }

    private boolean isWorkerRunning() {
        synchronized (workerLock) {
            return handler != null;
        }
    }

    final long getSessionId() {
        synchronized (sessionLock) {
            return sessionId;
        }
    }

    private int getDeviceOrientation() {
        synchronized (orientationLock) {
            return deviceOrientation;
        }
    }

    private boolean isAutoRotate() {
        synchronized (autoRotateLock) {
            return autoRotate;
        }
    }

    /**
     * Does nothing if a worker already exists. Otherwise it creates a HandlerThread with a unique
     * numbered name and queues initWorker at the front, so native setup runs before any frame
     * task.
     */
    private void startWorker() {
        synchronized (workerLock) {
            if (handler != null) {
                return;
            }
            workerThread = new HandlerThread("nrtc_video_receiver_" +
                    threadIndex.getAndAdd(1), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            workerThread.start();
            handler = new Handler(workerThread.getLooper());
            frameTask = new FrameTask();
            handler.postAtFrontOfQueue(() -> initWorker());
        }
        // Frames left over from a previous worker are returned to the recycler; inputFrame calls
        // this method before queuing its own frame, so that frame is kept.
        frameRecycler.recycle(frameQueue.drainAll());

        synchronized (workerLock) {
            if (handler != null) {
                // The first frame task runs after 10 ms, and the watchdog first checks after 30 s.
                handler.postDelayed(frameTask, 10);
                handler.postDelayed(watchdog, 30000);
            }
        }
        Trace.i(tag, getSessionId(), "start worker");
    }

    /**
     * A second call finds handler null and only logs. Clearing handler under workerLock turns
     * later postToWorker, runOnWorker and callback forwarding into no-ops until startWorker runs
     * again.
     */
    final void stopWorker() {
        Trace.i(tag, getSessionId(), "try stop worker");
        CountDownLatch done = new CountDownLatch(1);
        synchronized (workerLock) {
            if (handler == null) {
                Trace.i(tag, sessionId, "worker is already stopped");
                return;
            }
            frameTask.cancel();
            handler.removeCallbacks(watchdog);
            // Teardown is queued behind any pending work on the worker. The caller waits at most
            // 200 ms for it and then calls quitSafely, which lets messages already due finish
            // before the looper stops.
            ThreadUtils.runOnThread(handler, () -> releaseWorkerResources(done));
            handler = null;
        }
        // Any new worker must register the decoder again on its first key frame.
        synchronized (codecLock) {
            needCodecRegister = true;
        }
        ThreadUtils.awaitUninterruptibly(done, 200);
        workerThread.quitSafely();
        Trace.i(tag, getSessionId(), "stop worker done");
    }

    private int getProtocolVersion() {
        synchronized (protocolLock) {
            return protocolVersion;
        }
    }

    /**
     * Runs on the worker every 30 s. If no packet has arrived for more than 30 s it stops the
     * worker, otherwise it reschedules itself; the next packet in inputFrame restarts the worker.
     */
    private Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            if (SystemClock.elapsedRealtime() - lastReceiveTime.get() > 30000) {
                Trace.i(tag, getSessionId(), "worker died!");
                stopWorker();
            } else {
                synchronized (workerLock) {
                    if (handler != null) {
                        handler.postDelayed(this, 30000);
                    }
                }
            }
        }
    };

    private void notifyFirstFrameRendered() {
        if (null != listener) {
            listener.onFirstFrameRendered(getSessionId());
        }
    }

    /**
     * First message on a new worker thread. It binds the thread checker to that thread and creates
     * the native receiver for this session. It then attaches a native renderer for any renderer
     * set while the worker was down and reapplies the stored recording pointer.
     */
    private void initWorker() {
        threadChecker.attachThread();
        nativeReceiver.create(getSessionId());
        synchronized (renderLock) {
            if (videoRender != null) {
                nativeRenderer = new NativeVideoRenderer(videoRender);
                nativeReceiver.setRender(nativeRenderer.nativeVideoRenderer);
            } else {
                nativeReceiver.setRender(0);
                if (nativeRenderer != null) {
                    nativeRenderer.dispose();
                    nativeRenderer = null;
                }
            }
        }
        synchronized (ptrLock) {
            nativeReceiver.registerAvRecording(nativeRecPtr);
        }
    }

    // VideoChannel
    @Override
    public void setBitrate(int protocolVersion) {
        // Stores the protocol version that inputFrame passes to the unpacker and checks to decide
        // how the key-frame flag is set.
        Trace.i(tag, getSessionId(), "set protocol ver -> " + protocolVersion);
        synchronized (protocolLock) {
            this.protocolVersion = protocolVersion;
        }
    }

    @Override
    public void inputFrame(int frameId, byte[] data, int length, boolean isCompleteFrame) {
        // While receiving is disabled or data is null, packets are dropped silently, and nothing
        // is queued or counted.
        if (!isReceiving())
            return;

        if (null == data) return;
        // Elapsed realtime feeds the watchdog and is stamped on the frame as captureTimeMs.
        long nowMs = SystemClock.elapsedRealtime();
        lastReceiveTime.set(nowMs);

        EncodedFrame frame =
                (EncodedFrame) frameRecycler.acquireFrame(length);

        // The listener is notified only when StatsCollector.trySetSecondFlag returns true for this
        // session; firstFrameReceived separately limits the log line to once.
        if (StatsCollector.getInstance().trySetSecondFlag(getSessionId(), 1) && null != listener) {
            this.listener.onFirstFrameReceived(getSessionId());
        }
        if (!firstFrameReceived) {
            Trace.i(tag, "onFirstFrameReceived ->" + sessionId);
            firstFrameReceived = true;
        }
        // A result of zero or less means the packet could not be unpacked, and it is dropped here.
        int unpackResult = frameUnpacker.unpack(data, length, frame, getProtocolVersion());
        if (unpackResult <= 0) {
            Trace.i(tag, "addInComingFrame unpack err ->" + sessionId);
            return;
        }
        ProfileManager.getBackend().beginWithId("summary", "sdk_receive",
                String.valueOf(getSessionId()), String.valueOf(frame.timestampMs), 100);
        frame.frameId = frameId;
        frame.captureTimeMs = nowMs;
        frame.isComplete = isCompleteFrame;
        // With protocol version zero or less, the payload decides the flag: temporalId becomes 1
        // when isNotIdrFrame returns true at offset 20. On the next line, a temporalId of 1 marks
        // a key frame whichever path set it.
        if (getProtocolVersion() <= 0) {
            frame.temporalId = (byte) (isNotIdrFrame(data, 20) ? 1 : 0);
        }
        frame.keyFrame = (1 == frame.temporalId);
        if (!firstIFrameReceived && frame.keyFrame) {
            Trace.i(tag, "onFirstIFrameReceived ->" + sessionId);
            firstIFrameReceived = true;
        }
        // The first accepted packet starts the worker; later packets start it again after the
        // watchdog or setEnabled(false) has stopped it.
        startWorker();
        // A nonzero offer result rejects this frame. A result of -1 also flushes every queued
        // frame and reports a drop, and -2 reports an error with the current videoType. The
        // rejected frame is recycled in every case, and the received counter is not incremented.
        int result = frameQueue.offer(frame);
        if (result != 0) {
            if (result == -1) {
                frameRecycler.recycle(frameQueue.drainAll());
                if (null != listener)
                    listener.onFrameDropped(sessionId);
            }
            if (result == -2) {
                if (null != listener)
                    listener.onFrameError(sessionId, videoType);
            }
            frameRecycler.recycle(frame);
            return;
        }
        // A frame counts as received only once it has been queued.
        postToWorker(frameTask);

        synchronized (statsLock) {
            frameCount++;
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        // Disabling also stops the worker; enabling does not start it, since the next packet does
        // that.
        Trace.i(tag, getSessionId(), "enableReceiving ->" + enable);
        synchronized (receivingLock) {
            receiving = enable;
        }
        if (!enable) {
            stopWorker();
        }
    }

    @Override
    public boolean isReceiving() {
        boolean r = false;
        synchronized (receivingLock) {
            r = receiving;
        }
        return r;
    }

    @Override
    public boolean registerRecording(long nativePtr) {
        // The pointer is stored first so that a worker started later applies it in initWorker.
        // With a running worker the call blocks until the worker applies the pointer and returns
        // the native result; otherwise it returns true.
        synchronized (ptrLock) {
            nativeRecPtr = nativePtr;
        }
        return isWorkerRunning() ? runOnWorker(() -> applyNativePtr(nativePtr)) : true;
    }

    @Override
    public boolean setRender(IVideoRender renderer, boolean mirrorHorizontally, int videoRenderMode) {
        // A renderer already attached to this session only has its mirror and scaling updated and
        // returns true, without replacing the stored renderer; one attached to another session
        // throws. A new renderer is attached and initialized first, and a failure returns false
        // before the current renderer is touched.
        Trace.i(tag, getSessionId(), "setup renderer");
        if (renderer != null) {
            if (renderer.isAttachedToSession()) {
                if (renderer.getAttachedSession() != getSessionId()) {
                    throw new RuntimeException("render session conflict!");
                }
                if (!renderer.isExternalRender()) {
                    GenericVideoRender videoRender = (GenericVideoRender) renderer;
                    videoRender.setMirror(mirrorHorizontally);
                    videoRender.setScalingType(VideoUtils.videoScalingTypeToGlScalingType(videoRenderMode));
                    videoRender.refreshLayout();
                }
                Trace.i(tag, getSessionId(), "setup renderer done");
                return true;
            } else {
                if (!renderer.attachToSession(getSessionId())) {
                    Trace.e(tag, getSessionId(), "try attachToSession session error");
                    return false;
                }

                if (!renderer.isExternalRender()) {
                    GenericVideoRender videoRender = (GenericVideoRender) renderer;
                    // Internal renderers share the receiver's EGL context and report their events
                    // back to this receiver.
                    videoRender.init(sharedEglContext, this);
                    videoRender.setMirror(mirrorHorizontally);
                    videoRender.setScalingType(VideoUtils.videoScalingTypeToGlScalingType(videoRenderMode));
                    videoRender.refreshLayout();
                } else if (!renderer.initialize()) {
                    Trace.e(tag, getSessionId(), "render init error");
                    return false;
                }
            }
        }
        // Passing null releases the current renderer and leaves none; renderMirror and
        // renderScaling keep their old values in that case.
        synchronized (renderLock) {
            if (this.videoRender != null) {
                // release render
                this.videoRender.release();
                this.videoRender = null;
            }
            this.videoRender = renderer;
            if (renderer != null) {
                this.renderMirror = mirrorHorizontally;
                this.renderScaling = videoRenderMode;
            }
        }

        // With a running worker, the native side is rebuilt at the front of the worker queue and
        // the caller waits for it; without a worker, initWorker picks up the stored renderer
        // later.
        CountDownLatch latch = new CountDownLatch(1);
        boolean ok;
        synchronized (workerLock) {
            if (handler == null) {
                return true;
            }
            ok = handler.postAtFrontOfQueue(() -> refreshRenderer(latch));
        }
        if (ok) {
            ThreadUtils.awaitUninterruptibly(latch);
        }
        return ok;
    }

    @Override
    public void start() {
        // Only re-arms decoder registration for the next key frame.
        Trace.i(tag, getSessionId(), "refresh video codec");
        synchronized (codecLock) {
            needCodecRegister = true;
        }
    }

    @Override
    public void setRotation(int codecType) {
        // Stores the codec type used by registerCodec; registration is re-armed only when the type
        // actually changes.
        Trace.i(tag, getSessionId(), "set video codec type -> " + codecType);
        synchronized (codecLock) {
            if (this.codecType != codecType) {
                this.codecType = codecType;
                needCodecRegister = true;
            }
        }
    }

    @Override
    public void setMirror(boolean enable) {
        // Toggles the rendering flag: when it is false, FrameTask consumes frames without passing
        // them to the native receiver, and isRunning refuses snapshots.
        Trace.i(tag, getSessionId(), "enableRending ->" + enable);
        synchronized (renderingLock) {
            rendering = enable;
        }
    }

    @Override
    public void stop() {
        stopWorker();
        setEnabled(false);
        setMirror(false);
        synchronized (renderLock) {
            if (videoRender != null) {
                videoRender.release();
                videoRender = null;
            }
        }
        frameRecycler.recycle(frameQueue.drainAll());
        Trace.i(tag, getSessionId(), "dispose receiver");
    }

    @Override
    public void setQuality(int rotation) {
        // Stores the device orientation that FrameTask subtracts when auto-rotation is on.
        Trace.i(tag, getSessionId(), "setDeviceOrientation ->" + rotation);
        synchronized (orientationLock) {
            deviceOrientation = rotation;
        }
    }

    @Override
    public void setSendEnabled(boolean autoRotate) {
        // When auto-rotation is off, FrameTask passes 0 degrees to the native receiver.
        Trace.i(tag, getSessionId(), "set video auto rotate");
        synchronized (autoRotateLock) {
            this.autoRotate = autoRotate;
        }
    }

    @Override
    public void setPriority(int videoType) {
        this.videoType = videoType;
        Trace.i(tag, getSessionId(), "video type ->" + videoType);
    }

    @Override
    public boolean isRunning() {
        // Asks the current renderer for a snapshot through SnapshotSaver, and the outcome arrives
        // later through onSnapshot. Returns false when not receiving, not rendering, or without a
        // renderer.
        boolean ok = false;
        if (isReceiving() && isRendering()) {
            synchronized (renderLock) {
                if (videoRender != null) {
                    ok = videoRender.snapshot(snapshooter);
                }
            }
        }
        return ok;
    }

    @Override
    public boolean isHardwareCodec() {
        // Reads the codec of the last decoder config; before any registration, that is the config
        // built in the field initializer.
        synchronized (codecLock) {
            return VideoCodecSelector.isHardwareCodec(codecConfig.getCodecId());
        }
    }

    @Override
    public ReceiveStats getVideoConfig() {
        // Also closes the current stuck interval: an open gap longer than maxFrameDelay since the
        // last decode is added, and the sum is capped at 2000 and then reset. Each call therefore
        // reports only the period since the previous call; for example, 1500 ms already
        // accumulated plus an open 900 ms gap gives 2400, reported as 2000.
        ReceiveStats stats = new ReceiveStats();
        synchronized (statsLock) {
            stats.frameRate = renderFps;
            stats.width = frameWidth;
            stats.height = frameHeight;
            stats.decodedCount = decodedCount;
            stats.receivedCount = frameCount;

            long now = System.currentTimeMillis();
            if ((now - lastFrameTime) > maxFrameDelay) {
                renderDelayAccum += (now - lastFrameTime);
                lastFrameTime = now;
            }
            stats.stuckCount = renderDelayAccum <= 2000 ? renderDelayAccum : 2000;
            renderDelayAccum = 0;
        }
        return stats;
    }

    @Override
    public DecodeStatInfo getDecodeStats() {
        // Fills the native stats with the current codec id through setDecodeDropped (2 when there
        // is no config) and with the fallback count through setDecodeFrames, resetting the count
        // so each switch is reported once.
        DecodeStatInfo decodeStatInfo = nativeReceiver.getDecodeStats();
        if (null != decodeStatInfo) {
            CodecSpec codecSpec = codecConfig;
            decodeStatInfo.setDecodeDropped(null == codecSpec ? 2 : codecSpec.getCodecId());
            decodeStatInfo.setDecodeFrames(fallbackCount.getAndSet(0));
        }
        return decodeStatInfo;
    }

    public boolean isRendering() {
        boolean r = false;
        synchronized (renderingLock) {
            r = rendering;
        }
        return r;
    }

    // RendererEvents
    @Override
    public void onFirstFrameRendered() {
        // Renderer callbacks are forwarded to the listener on the worker thread and dropped while
        // the worker is stopped.
        synchronized (workerLock) {
            if (handler != null) {
                handler.post(() -> notifyFirstFrameRendered());
            }
        }
    }

    @Override
    public void onFrameResolutionChanged(final int videoWidth, final int videoHeight, final int rotation) {
        // Dimensions are recorded for getVideoConfig even when the worker is stopped and the
        // notification is dropped.
        synchronized (statsLock) {
            frameWidth = videoWidth;
            frameHeight = videoHeight;
        }
        synchronized (workerLock) {
            if (handler != null) {
                handler.post(() -> notifyResolution(videoWidth, videoHeight, rotation));
            }
        }
    }

    @Override
    public void onRenderFps(final int fps) {
        // The fps value is kept for getVideoConfig even if the worker is stopped and the listener
        // is not told.
        synchronized (statsLock) {
            renderFps = fps;
        }
        synchronized (workerLock) {
            if (handler != null) {
                handler.post(() -> notifyRenderFps(fps));
            }
        }
    }

    @Override
    public void onSnapshot(boolean succeed, String path) {
        // Snapshot results requested through isRunning reach the listener only if the worker is
        // still running.
        synchronized (workerLock) {
            if (handler != null) {
                handler.post(() -> notifySnapshot(succeed, path));
            }
        }
    }
}
