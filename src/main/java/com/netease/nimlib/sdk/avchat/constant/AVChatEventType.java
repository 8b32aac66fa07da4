package com.netease.nimlib.sdk.avchat.constant;

/**
 * What a call event tells: the callee's answer, the answer of another client of the callee, a
 * control command or the peer's hang-up.
 */
public enum AVChatEventType {
    CALLEE_ACK_AGREE,
    CALLEE_ACK_REJECT,
    CALLEE_ACK_BUSY,
    /**
     * These answers come from another client, as AVChatOnlineAckEvent carries them.
     */
    CALLEE_ONLINE_CLIENT_ACK_AGREE,
    CALLEE_ONLINE_CLIENT_ACK_REJECT,
    CONTROL_NOTIFICATION,
    PEER_HANG_UP
}
