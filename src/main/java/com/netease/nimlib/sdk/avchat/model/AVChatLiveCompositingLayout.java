package com.netease.nimlib.sdk.avchat.model;

import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;

/**
 * How the live stream of a room composes its members' pictures; the engine reads it as its own
 * layout.
 */
public class AVChatLiveCompositingLayout extends RtcLiveCompositingLayout {
}
