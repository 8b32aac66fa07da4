package com.netease.nimlib.sdk.msg.attachment;

import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.util.JsonUtils2;

import org.json.JSONObject;

/**
 * What a notification message tells of: its type (the JSON's "id") and the event's data (its
 * "data"), which each kind reads in parse.
 */
public abstract class NotificationAttachment implements MsgAttachment {

    private NotificationType type;
    private String data;

    public NotificationType getType() {
        return type;
    }

    public void setType(NotificationType type) {
        this.type = type;
    }

    /** Keeps the data for toJson; kinds with fields of their own read them after this. */
    public void parse(JSONObject data) {
        // Kept as text, not as a JSONObject, because org.json objects are not Serializable. toJson
        // parses a fresh copy each time.
        this.data = data.toString();
    }

    @Override
    public String toJson(boolean send) {
        JSONObject object = new JSONObject();
        // A type never set is written as undefined's value, -1, so toJson works before setType is
        // called.
        JsonUtils2.putInt(object, "id", type == null ? NotificationType.undefined.getValue() : type.getValue());
        JsonUtils2.putJsonObject(object, "data", JsonUtils2.parseObject(data));
        return object.toString();
    }
}
