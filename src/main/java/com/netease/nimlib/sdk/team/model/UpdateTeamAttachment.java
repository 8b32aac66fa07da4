/*
 * Parses a team-update notification and keeps its "tinfo" object as JSON text. getUpdatedFields
 * turns that text back into a tag-keyed packet through TeamSyncHelper, so it only has fields after
 * parse has run.
 */
package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.team.cache.TeamSyncHelper;
import com.netease.nimlib.util.JsonUtils2;

import org.json.JSONObject;

/**
 * A change of a team's information: the changed fields by tag ("tinfo").
 */
public class UpdateTeamAttachment extends NotificationAttachment {

    private String team;

    @Override
    public void parse(JSONObject data) {
        super.parse(data);
        JSONObject info = JsonUtils2.getJsonObject(data, "tinfo");
        team = info == null ? null : info.toString();
    }

    public PacketBuffer getUpdatedFields() {
        // With no "tinfo" object, or before parse, callers get an empty packet rather than null.
        return team == null ? new PacketBuffer() : TeamSyncHelper.jsonToPacket(JsonUtils2.parseObject(team));
    }
}
