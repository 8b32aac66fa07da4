/*
 * Holds a server-side recent session record (id, update time, extension JSON and serialized last
 * message) and converts it into a RecentContact. toRecentContact builds the extension map with
 * parseExtension. It then fills the remaining fields from the serialized last message, or from the
 * type and id decoded from the session id when there is no last message.
 */
package com.netease.nimlib.message;

import android.text.TextUtils;
import android.util.Pair;

import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.msg.model.RecentSession;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最近会话接口
 */
public class RecentSessionImpl implements RecentSession {

    private final String sessionId;
    private final long updateTime;
    private final String ext;
    private final String lastMsg;

    public RecentSessionImpl(String sessionId, long updateTime, String ext, String lastMsg) {
        this.sessionId = sessionId;
        this.ext = ext;
        this.lastMsg = lastMsg;
        this.updateTime = updateTime;
    }

    @Override
    public String getExt() {
        return ext;
    }

    @Override
    public String getLastMsg() {
        return lastMsg;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Flattens the top-level keys of the ext JSON object into a map, leaving nested objects as
     * JSONObject values. Empty ext gives an empty map, and text that isn't a JSON object is kept
     * raw under the key "ext".
     */
    private Map parseExtension(String ext) {
        Map extension = new HashMap();
        if (TextUtils.isEmpty(ext))
            return extension;
        try {
            JSONObject jsonExt = new JSONObject(ext);
            Iterator<String> keyIterator = jsonExt.keys();
            String key;
            Object value;
            while (keyIterator.hasNext()) {
                key = keyIterator.next();
                value = jsonExt.get(key);
                extension.put(key, value);
            }
        } catch (JSONException e) {
            extension.put("ext", getExt());
            return extension;
        }
        return extension;
    }

    @Override
    public Pair parseSessionId() {
        if (TextUtils.isEmpty(sessionId)) {
            return new Pair<SessionTypeEnum, String>(null, "");
        }
        SessionTypeEnum type = null;
        // split takes a regex, so the pipe has to be escaped. Only the first two parts are used.
        String[] ss = sessionId.split("\\|");
        if (ss.length < 2) {
            return new Pair<SessionTypeEnum, String>(null, "");
        }
        String prefix = ss[0];
        String id = ss[1];
        switch (prefix) {
            case "p2p":
                type = SessionTypeEnum.P2P;
                break;
            case "team":
                type = SessionTypeEnum.Team;
                break;
            case "superTeam":
                type = SessionTypeEnum.SUPER_TEAM;
                break;
        }
        return new Pair<SessionTypeEnum, String>(type, id);
    }

    @Override
    public RecentContact toRecentContact() {
        RecentContactImpl recentContact = new RecentContactImpl();
        recentContact.setTime(this.getUpdateTime());
        recentContact.setExtension(parseExtension(this.getExt()));
        String lastMsg = this.getLastMsg();
        // Without a last message, only the contact id and session type are filled, from the
        // session id. Sender, content and status stay unset.
        if (TextUtils.isEmpty(lastMsg)) {
            Pair pair = this.parseSessionId();
            recentContact.setContactId((String) pair.second);
            recentContact.setSessionType((SessionTypeEnum) pair.first);
            return recentContact;
        }

        // Here the contact id comes from the message's own session id, not from parsing sessionId.
        IMMessage msg = MessageBuilder.createFromJson(lastMsg);
        recentContact.setContactId(msg.getSessionId());
        recentContact.setFromAccount(msg.getFromAccount());
        // This path always reports zero unread messages.
        recentContact.setUnreadCount(0);
        recentContact.setRecentMessageId(msg.getUuid());
        recentContact.setContent(msg.getContent());
        recentContact.setSessionType(msg.getSessionType());
        recentContact.setMsgStatus(msg.getStatus());
        recentContact.setMsgType(msg.getMsgType().getValue());
        recentContact.setAttachStr(msg.getAttachStr());

        return recentContact;
    }
}
