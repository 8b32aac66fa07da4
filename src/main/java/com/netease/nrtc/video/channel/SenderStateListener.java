/*
 * Passes shared session events to one VideoSender. Resolution and codec changes set flags under
 * the sender's stateLock, and the sender's encode path consumes them on its next frame. Profile
 * and mirror changes go straight to the sender's enable methods.
 */
package com.netease.nrtc.video.channel;

class SenderStateListener implements SenderShared.StateListener {

    final VideoSender sender;

    SenderStateListener(VideoSender s) {
        sender = s;
    }

    @Override
    public void onResolutionChanged(int w, int h) {
        synchronized (sender.stateLock) {
            sender.needCropUpdate = true;
            sender.logInfo("set fixed crop ratio : " + w);
        }
    }

    @Override
    public void onProfileStateChanged(SenderManager.VideoEncodeType type, boolean active, boolean firstTime) {
        // Profile events arrive for every encode type, so events for other types are ignored.
        if (sender.videoType != type) return;
        sender.setPublishEnabled(active, firstTime);
    }

    @Override
    public void onCodecChanged(SenderShared.CodecInfo info) {
        synchronized (sender.stateLock) {
            sender.needCodecReset = true;
            sender.logInfo("onSharedCodecInfoChanged : " + info);
        }
    }

    @Override
    public void onMirrorChanged(boolean active, boolean firstTime) {
        sender.setSendEnabled(active, firstTime);
    }
}
