package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.msg.MessageNotifierCustomization;
import com.netease.nimlib.sdk.uinfo.UserInfoProvider;

/**
 * What the app tells the SDK at NIMClient.init.
 */
public class SDKOptions {

    /** The app's key at the IM server; a LoginInfo's own key takes its place when set. */
    public String appKey;

    /** The servers to use; null leaves the link without an address. */
    public ServerAddresses serverConfig;

    /** True stops the push side from waking the UI side. */
    public boolean disableAwake;

    /** True when sessions are marked read across the account's clients (read acks). */
    public boolean sessionReadAck;

    /** How received messages show in the status bar; null shows none. */
    public StatusBarNotificationConfig statusBarNotificationConfig;

    /** Names and pictures for the status-bar notifications; null for the SDK's own. */
    public UserInfoProvider userInfoProvider;

    /** The app's own texts for the status-bar notifications; null for the SDK's. */
    public MessageNotifierCustomization messageNotifierCustomization;
}
