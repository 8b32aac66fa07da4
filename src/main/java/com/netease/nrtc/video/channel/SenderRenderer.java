/*
 * Renders locally captured frames into at most one attached IVideoRender, and relays the
 * renderer's events and snapshot results to the owning VideoListener under the shared session id.
 * Frames enter through renderFrame or onFrameRotated, then pass through a FrameListener chosen
 * once by build type, which decides which tags reach dispatchFrame. dispatchFrame draws only while
 * the enabled flag is set. Renderer swaps, session attachment, snapshots and drawing all hold
 * rendererLock, so a frame never reaches a renderer that is being released. setEnabled(true) must
 * be called before any frame is drawn or snapshot succeeds.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;
import android.text.TextUtils;

import com.netease.nrtc.debug.NRtcDebugBridge;
import com.netease.nrtc.debug.SenderRendererAvailableReq;
import com.netease.nrtc.debug.SenderRendererTagConfirmEvent;
import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.utility.EnvironmentUtil;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.SnapshotSaver;
import com.netease.nrtc.video.processing.FrameInfo;
import com.netease.nrtc.video.engine.VideoListener;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.GenericVideoRender;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.RendererEvents;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class SenderRenderer implements RendererEvents {

    /**
     * Tag carried by frames fed through renderFrame. It is also the tag BaseFrameListener selects
     * at start, and dispatchFrame uses it to choose the mirroring path.
     */
    private static String rendererTag = "TAG_RENDERER_FINAL";
    private final SenderShared shared;
    private final VideoListener listener;
    private final SnapshotSaver sink;
    private final Object rendererLock = new Object();
    /**
     * Fixed at construction: DevFrameListener in dev builds, where a debug bridge can switch which
     * tag is shown, otherwise ReleaseFrameListener.
     */
    private final FrameListener frameListener;
    @GuardedBy("mRenderLock") private IVideoRender renderer = null;
    /**
     * Starts false, so dispatchFrame drops every frame and snapshot returns false until
     * setEnabled(true) is called; it is read and written only under enabledLock.
     */
    private boolean enabled = false;
    private final Object enabledLock = new Object();

    SenderRenderer(Context context, SenderShared shared) {
        this.shared = shared;
        this.listener = shared.getOwner();
        // The snapshot callback reads the session id when it fires, not when this line runs, so a
        // snapshot finishing after a session change reports the new id.
        this.sink = new SnapshotSaver(context, (dataOk, filePath) -> notifySession(shared, dataOk, filePath));
        this.frameListener = EnvironmentUtil.isDevBuild() ? new DevFrameListener(this) : new ReleaseFrameListener(this);
    }

    /**
     * The caller keeps ownership of the incoming frame; only the wrapper built for the renderer
     * tag is created and released here.
     */
    void dispatchFrame(String tag, FrameInfo format, VideoFrame frame) {
        if (isEnabled()) {
            if (TextUtils.equals(tag, rendererTag)) {
                int rotation = format.getRotation();
                // Frames under the renderer tag are mirrored horizontally when the format asks for
                // it, then rewrapped with the format's rotation and the original timestamp.
                VideoFrame.Buffer buffer = frame.getBuffer().mirror(false, format.isMirror());
                VideoFrame localRenderFrame = new VideoFrame(buffer, rotation, frame.getTimestampMs());
                synchronized (rendererLock) {
                    if (renderer != null) {
                        renderer.renderFrame(localRenderFrame);
                    }
                }
                // The wrapper is released after the lock is left, so it is released whether or not
                // a renderer was present to draw it.
                localRenderFrame.release();
            } else {
                // Frames under any other tag, such as the rotated ones a debug bridge selects, are
                // drawn as given, with no mirroring.
                synchronized (rendererLock) {
                    if (renderer != null) {
                        renderer.renderFrame(frame);
                    }
                }
            }
        }
    }

    protected EglBase.Context getEglContext() {
        return shared.getEglContext();
    }

    /**
     * Has no effect when there is no renderer or when the renderer is already attached to a
     * session; an existing attachment is never replaced.
     */
    public void attachSession(long sessionId) {
        synchronized (rendererLock){
            if(renderer!=null && !renderer.isAttachedToSession()){
                renderer.attachToSession(sessionId);
            }
        }
    }

    public void onFrameRotated(String tag, FrameInfo fmt, VideoFrame.Buffer buffer, int rotation) {
        // Each rotation gets its own tag, for example tag "cam" with rotation 90 becomes
        // "cam_frameRotate90", so a debug bridge can pick one rotation to display.
        frameListener.onFrameRotated(tag + "_frameRotate" + rotation, fmt, buffer, rotation);
    }

    public void setEnabled(boolean enabled) {
        synchronized (enabledLock){
            this.enabled = enabled;
        }
    }

    /**
     * Returns false only when attaching to the session fails or an external renderer fails to
     * initialize; in those cases the current renderer stays in place. Non-external renderers must
     * be GenericVideoRender, because they are cast to it.
     */
    boolean setupRenderer(IVideoRender r,boolean mirror,int scalingType) {
        Trace.i("SenderRenderer", "setup renderer");
        synchronized (rendererLock) {

            // no renderer given: drop the current one
            if (r == null) {
                if (renderer != null) {
                    renderer.release();
                    renderer = null;
                }
                return true;
            }

            // A renderer that is already attached is accepted only if one is installed and its
            // session equals the shared one; then only mirror and scaling are applied again, and
            // the field is left unchanged.
            if(r.isAttachedToSession()){
                if(this.renderer == null){
                    Trace.i("SenderRenderer", "setup renderer error: the renderer already attached a user");
                    throw new RuntimeException("the renderer already attached a user");
                }else if(r.getAttachedSession() != shared.getSessionId()){
                    Trace.i("SenderRenderer", "setup renderer error: a renderer already exists");
                    throw new RuntimeException("A renderer already exists");
                }else if(!r.isExternalRender()){
                    GenericVideoRender render = (GenericVideoRender) r;
                    render.setMirror(mirror);
                    render.setScalingType(VideoUtils.videoScalingTypeToGlScalingType(scalingType));
                    render.refreshLayout();
                }
                Trace.i("SenderRenderer", "setup renderer done");
                return true;
            }

            // 设置sessionId
            if(shared.getSessionId()!=0 && ! r.attachToSession(shared.getSessionId())){
                Trace.e("SenderRenderer",shared.getSessionId(),"try attachToSession id error");
                return false;
            }

            if (r != renderer) {
                // An internal renderer is initialized with the shared EGL context and this object
                // as its event sink, so its first-frame, resolution and fps callbacks come back
                // through the methods below.
                if(!r.isExternalRender()) {
                    if (renderer != null) {
                        renderer.release();
                        renderer = null;
                    }
                    GenericVideoRender render = (GenericVideoRender) r;
                    render.init(getEglContext(), this);
                    render.setMirror(mirror);
                    render.setScalingType(VideoUtils.videoScalingTypeToGlScalingType(scalingType));
                    render.refreshLayout();
                }else{
                    // An external renderer is initialized before the old one is released, so a
                    // failed initialize leaves the old renderer running.
                    if(!r.initialize()){
                        Trace.e("SenderRenderer",shared.getSessionId(),"renderer init error");
                        return false;
                    }
                    if (renderer != null) {
                        renderer.release();
                        renderer = null;
                    }
                }
                renderer = r;
            } else {
                // When the same renderer is set again, an external one is left untouched, and an
                // internal one only gets the new mirror and scaling settings.
                if(r.isExternalRender()) {
                    Trace.i("SenderRenderer", "setup renderer done");
                    return true;
                }
                ((GenericVideoRender) renderer).setMirror(mirror);
                ((GenericVideoRender) renderer).setScalingType(VideoUtils.videoScalingTypeToGlScalingType(scalingType));
                ((GenericVideoRender)renderer).refreshLayout();
            }

        }
        return true;
    }

    /**
     * Releases and clears the renderer; frames that arrive later are dropped until setupRenderer
     * installs a new one.
     */
    public void release() {
        synchronized (rendererLock) {
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
        }
    }

    public boolean isEnabled() {
        synchronized (enabledLock){
            return enabled;
        }
    }

    /**
     * The result comes from the renderer's own snapshot call; the saved outcome arrives later
     * through the sink and notifySession.
     */
    public boolean snapshot() {
        if (!isEnabled()) {
            return false;
        }
        // This block holds rendererLock, so it is serialised with setupRenderer and release.
        synchronized (rendererLock){
            if(renderer != null){
                return renderer.snapshot(sink);
            }
        }
        return false;
    }

    /**
     * Each of these renderer callbacks is forwarded with the current shared session id and is
     * skipped when there is no owner listener.
     */
    @Override
    public void onFirstFrameRendered() {
        if (listener != null) {
            listener.onFirstFrameRendered(shared.getSessionId());
        }
    }

    @Override
    public void onFrameResolutionChanged(int width, int height, int rotation) {
        if (listener != null) {
            listener.onFrameResolutionChanged(shared.getSessionId(), width, height, rotation);
        }
    }

    @Override
    public void onRenderFps(int fps) {
        if (listener != null) {
            listener.onRenderFps(shared.getSessionId(), fps);
        }
    }

    /**
     * Frames fed here carry the renderer tag. In release builds they always reach dispatchFrame;
     * in dev builds they do so only while that tag is the selected one.
     */
    @Keep
    void renderFrame(FrameInfo fmt, VideoFrame frame) {
        frameListener.onFrameNoRotate(rendererTag, fmt, frame);
    }

    private void notifySession(SenderShared shared, boolean dataOk, String filePath) {
        if (listener != null) {
            listener.onSnapshot(shared.getSessionId(), dataOk, filePath);
        }
    }

    /**
     * Frames enter by one of the two entry calls, onFrameRotated or onFrameNoRotate; the
     * implementation decides whether to pass them on to onFrame.
     */
    interface FrameListener {

        void onFrameRotated(String tag, FrameInfo fmt, VideoFrame.Buffer buffer, int rotation);

        void onFrame(String tag, FrameInfo fmt, VideoFrame frame);

        void onFrameNoRotate(String tag, FrameInfo fmt, VideoFrame frame);
    }

    /**
     * Release behaviour: rotated buffers are ignored, and every frame with no rotation is passed
     * on, whatever its tag.
     */
    abstract static class NoopFrameListener implements FrameListener {

        @Override
        public void onFrameRotated(String tag, FrameInfo fmt, VideoFrame.Buffer buffer, int rotation) {

        }

        @Override
        public void onFrameNoRotate(String tag, FrameInfo fmt, VideoFrame frame) {
            onFrame(tag, fmt, frame);
        }
    }

    /**
     * Dev behaviour: keeps a record of the tags seen since the last confirmation and passes on
     * only frames whose tag equals currentTag. A debug bridge, when present, can list the tags and
     * choose one.
     */
    abstract static class BaseFrameListener implements FrameListener {

        private Set<String> tags = new LinkedHashSet<>();
        /**
         * Starts at the renderer tag, so before any confirmation only renderFrame's frames are
         * shown.
         */
        private String currentTag = rendererTag;

        private final NRtcDebugBridge debugBridge = EngineConfig2.debugBridge;

        BaseFrameListener() {
            if (debugBridge != null) {
                // Listeners are registered only when a debug bridge is configured; with none, the
                // tag stays at the renderer tag.
                debugBridge.observe(SenderRendererTagConfirmEvent.class, e -> onTagConfirmed((SenderRendererTagConfirmEvent) e));
                debugBridge.observe(SenderRendererAvailableReq.class, req -> answerAvailableReq((SenderRendererAvailableReq) req));
            }
        }

        private void answerAvailableReq(SenderRendererAvailableReq req) {
            // The reply holds a read-only view of the live set, not a copy, together with the tag
            // now selected.
            Collection<String> names = Collections.unmodifiableCollection(tags);
            req.resp(new SenderRendererAvailableReq.Result(names, currentTag));
        }

        /**
         * Switches display to the confirmed tag and clears the record, so recording starts again
         * from the next frames.
         */
        private void onTagConfirmed(SenderRendererTagConfirmEvent e) {
            currentTag = e.getTag();
            tags.clear();
        }

        @Override
        public void onFrameRotated(String tag, FrameInfo fmt, VideoFrame.Buffer buffer, int rotation) {
            // Rotated tags are recorded only once the set is no longer empty, or when the tag
            // contains "FromCapture"; a single such capture tag is enough to start recording the
            // others.
            if (!tags.isEmpty() || tag.contains("FromCapture")) {
                tags.add(tag);
            }
            if (TextUtils.equals(currentTag, tag)) {
                // A rotated buffer is wrapped with a timestamp of 0, and it is drawn as given
                // because its tag never equals the renderer tag.
                onFrame(tag, fmt, new VideoFrame(buffer, rotation, 0L));
            }
        }

        @Override
        public void onFrameNoRotate(String tag, FrameInfo fmt, VideoFrame frame) {
            // Tags from frames with no rotation are always recorded; the set ignores duplicates
            // and keeps the order in which tags first arrived.
            tags.add(tag);
            if (TextUtils.equals(currentTag, tag)) {
                onFrame(tag, fmt, frame);
            }
        }
    }

}
