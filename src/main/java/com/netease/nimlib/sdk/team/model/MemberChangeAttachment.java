package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.util.JsonUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A change of members: the accounts ("ids") that were invited, removed, made managers, ... and,
 * when the event brings it, the team itself ("tinfo").
 */
public class MemberChangeAttachment extends NotificationAttachment {

    /**
     * Final and filled in place, so a second parse appends to the list rather than replacing it.
     */
    private final ArrayList<String> targets = new ArrayList<>();
    private String team;

    @Override
    public void parse(JSONObject data) {
        // This runs first so that toJson writes the whole data, "ids" and "tinfo" included.
        super.parse(data);
        JSONArray ids = JsonUtils2.getJsonArray(data, "ids");
        // A missing "ids" leaves targets empty, never null.
        for (int i = 0; ids != null && i < ids.length(); i++) {
            targets.add(JsonUtils2.getString(ids, i));
        }
        JSONObject info = JsonUtils2.getJsonObject(data, "tinfo");
        // Kept as text so the attachment stays Serializable. getTeam parses a new object on each
        // call.
        team = info == null ? null : info.toString();
    }

    public ArrayList<String> getTargets() {
        return targets;
    }

    /** The team's fields by tag, as the event brings them; null when it brings none. */
    public JSONObject getTeam() {
        return team == null ? null : JsonUtils2.parseObject(team);
    }
}
