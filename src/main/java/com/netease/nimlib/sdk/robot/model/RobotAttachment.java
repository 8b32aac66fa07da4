package com.netease.nimlib.sdk.robot.model;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.util.JsonUtils2;

import org.json.JSONObject;

/**
 * The content of a message to or from a robot: the robot's account ("robotAccid") and the
 * exchange with it, kept as given.
 */
public class RobotAttachment implements MsgAttachment {

    private final String json;
    private final String robotAccount;

    public RobotAttachment(String attach) {
        JSONObject object = JsonUtils2.parseObject(attach);
        // When parsing gives null, the JSON becomes "{}" and the robot account null, so toJson
        // never returns null.
        json = object == null ? "{}" : object.toString();
        robotAccount = object == null ? null : JsonUtils2.getString(object, "robotAccid");
    }

    public String getRobotAccount() {
        return robotAccount;
    }

    @Override
    public String toJson(boolean send) {
        // send is ignored. The same JSON serves both forms.
        return json;
    }
}
