package com.netease.nimlib.sdk.avchat.model;

/**
 * Options of a call's push notification to the callee, and whether to keep calling the callee's
 * devices until it answers.
 */
public class AVChatNotifyOption {

    /**
     * Push is on by default, with a badge and without a prefix.
     */
    public boolean apnsInuse = true;

    public boolean apnsBadge = true;

    public boolean apnsWithPrefix = false;

    public String apnsContent;

    /** Given to the callee with the call; kept in the call record. */
    public String extendMessage;

    public String apnsPayload;

    public String pushSound;

    /**
     * True by default, so the callee's devices keep being called until one answers.
     */
    public boolean forceKeepCalling = true;
}
