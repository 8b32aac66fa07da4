package com.netease.nimlib.plugin;

import com.netease.nimlib.avchat.protocol.handler.video.AVChatMissedCallHandler;
import com.netease.nimlib.avchat.protocol.handler.video.AVChatOnlineAckHandler;
import com.netease.nimlib.avchat.protocol.handler.video.AVChatResponseHandler;
import com.netease.nimlib.avchat.protocol.response.channel.RtcConfigResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatCallInfoResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatCallStartResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatCalleeAckResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatControlResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatHangUpResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatKeepResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatNetDetectResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatNotifyListResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatNotifyResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatOnlineAckResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatOnlineCallResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatServerNotifyResponse;
import com.netease.nimlib.avchat.protocol.response.video.AVChatSimpleResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * The response handlers that plugins of the IM library bring, by response class. The UI response
 * table registers each of them. A plugin's line goes in the constructor:
 * {@code responseHandlers.put(SomeResponse.class, handler);}
 */
public class PluginRegistry {

    /**
     * Built once at class load, with every handler created then.
     */
    private static final PluginRegistry INSTANCE = new PluginRegistry();

    /** Raw on purpose: the UI table reads its entries as raw Map.Entry. */
    private final Map responseHandlers = new HashMap();

    /**
     * HashMap allows the null value of the RtcConfigResponse entry, so readers of this map must
     * handle a null handler.
     */
    private PluginRegistry() {
        // the call layer: one handler for service 9, its missed calls, the server's detect order
        AVChatResponseHandler avchat = new AVChatResponseHandler();
        // All eleven classes share this one handler instance, so it must accept any of them.
        for (Class response : new Class[]{AVChatNotifyResponse.class, AVChatOnlineCallResponse.class,
                AVChatCallStartResponse.class, AVChatSimpleResponse.class, AVChatCalleeAckResponse.class,
                AVChatHangUpResponse.class, AVChatControlResponse.class, AVChatOnlineAckResponse.class,
                AVChatNotifyListResponse.class, AVChatCallInfoResponse.class, AVChatServerNotifyResponse.class}) {
            responseHandlers.put(response, avchat);
        }
        responseHandlers.put(AVChatKeepResponse.class, new AVChatMissedCallHandler());
        responseHandlers.put(AVChatNetDetectResponse.class, new AVChatOnlineAckHandler());
        // its answer goes to the relogin task that asked
        responseHandlers.put(RtcConfigResponse.class, null);
    }

    public static PluginRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the map itself, not a copy; a change made by a caller changes the registry.
     */
    public Map getResponseHandlers() {
        return responseHandlers;
    }
}
