package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.message.IMMessageImpl;
import com.netease.nimlib.message.MessageReceiver;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.team.cache.TeamSyncHelper;
import com.netease.nimlib.util.JsonUtils2;

import org.json.JSONObject;

/**
 * Makes messages: empty ones that stand for a message of a session, and ones from the JSON form
 * the server gives a message in (its tags as keys).
 */
public class MessageBuilder {

    /**
     * Only the session, its type and the time are set, so the message stands for a point in that
     * session.
     */
    public static IMMessage createEmptyMessage(String sessionId, SessionTypeEnum sessionType, long time) {
        IMMessageImpl message = new IMMessageImpl();
        message.setSessionId(sessionId);
        message.setSessionType(sessionType);
        message.setTime(time);
        return message;
    }

    /** The message of the JSON; null when it is no JSON object or has no uuid. */
    public static IMMessage createFromJson(String json) {
        JSONObject object = JsonUtils2.parseObject(json);
        // The JSON's tag keys become a packet, which is parsed like a received message. A parsed
        // object without a uuid still yields null.
        return object == null ? null : MessageReceiver.parseMessage(TeamSyncHelper.jsonToPacket(object), false, false);
    }
}
