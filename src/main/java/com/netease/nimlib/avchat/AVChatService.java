/*
 * Declares the call operations as asynchronous futures: starting a call or joining a named channel
 * returns an abortable future, while accepting, rejecting, hanging up, creating a channel, sending
 * a control byte and the keep-calling notify return plain invocation futures. Uploading a
 * detection result and querying uid mappings return nothing.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.List;

public interface AVChatService {
    AbortableFuture call(String account, AVChatType callType, AVChatNotifyOption notifyOption, String sessionId);

    AbortableFuture joinChannelByName(String channelName, boolean isVideo, String extra);

    InvocationFuture createChannelByName(String channelName, boolean isVideo, String extra, List mediaPlayList);

    InvocationFuture accept(AVChatDataImpl avChatData, String sessionId);

    InvocationFuture hangUp(long chatId);

    InvocationFuture reject(AVChatDataImpl avChatData, String sessionId);

    InvocationFuture sendControlCommand(long chatId, byte control);

    void uploadNetDetectResult(String result);

    void queryUserAccountUidMapping(String channelName, List accounts);

    InvocationFuture sendKeepCallingNotifyToIOS(AVChatDataImpl avChatData);
}
