/*
 * Holds one audio or video call record and converts it between three forms: a notification JSON
 * envelope, this object, and an outgoing PacketBuffer. toJson wraps the record fields under "data"
 * and picks the envelope "id" from the call state. fromJson reverses this: it first derives the
 * state from "id", then lets an optional "state_local" field override it. The account list is kept
 * caller-first, and both isIncoming and toPacket rely on that. Index 0 is always treated as the
 * caller.
 */
package com.netease.nimlib.avchat;

import android.text.TextUtils;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatAttachment;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.util.JsonUtils2;
import com.netease.nimlib.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 音视频通话记录
 */
public class AVChatRecord implements AVChatAttachment {

    private long channelId; // 频道ID

    private long time; // 时间

    private long startTime; // 聊天开始时间

    private AVChatType type; // 聊天类型

    private int duration;   // 聊天时长

    private boolean multiUser;  // 是否是多人聊天

    /**
     * Raw list whose elements are read as strings. fromJson moves the entry equal to "from" to
     * index 0, and isIncoming and toPacket take index 0 as the caller.
     */
    private List accountIds; // 参与聊天联系人列表

    private String extendMessage; // 扩展字段

    private boolean archiving;  // 是否录制

    /**
     * fromJson sets this from the envelope id first and replaces it only when "state_local" is
     * present.
     */
    private AVChatRecordState state;    // 记录对应的通话状态 已接听、拒绝、未接听或取消

    private long chatId;  //此记录对应的聊天ID

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    @Override
    public String toJson(boolean send) {
        JSONObject dataJson = new JSONObject();
        JsonUtils2.putLong(dataJson, "channel", channelId);
        JsonUtils2.putLong(dataJson, "time", time);
        JsonUtils2.putLong(dataJson, "start_time", startTime);
        JsonUtils2.putInt(dataJson, "calltype", type.getValue());
        JsonUtils2.putInt(dataJson, "duration", duration);
        JsonUtils2.putBoolean(dataJson, "multi_user", multiUser);
        JsonUtils2.putBoolean(dataJson, "archiving", archiving);
        JSONArray ids = new JSONArray();
        // The cast requires every element to be a String; an element of any other type fails here.
        for (String id : (List<String>) accountIds) {
            ids.put(id);
        }
        JsonUtils2.putJsonArray(dataJson, "ids", ids);
        if (!send) {
            JsonUtils2.putInt(dataJson, "state_local", state == null ? 0 : state.getValue());
        }
        // The "ext" key is left out for null or empty text, so fromJson then reads whatever
        // JsonUtils2.getString returns for a missing key.
        if (!TextUtils.isEmpty(extendMessage)) {
            JsonUtils2.putString(dataJson, "ext", extendMessage);
        }
        JSONObject tipJson = new JSONObject();
        NotificationType tipType;

        // The mapping loses information. Missed and Canceled both map to NetCallMiss, and Success
        // or any other state maps to NetCallBill.
        switch (state) {
            case Missed: // 未接听
            case Canceled: // 取消
                tipType = NotificationType.NetCallMiss;
                break;
            case Rejected:
                tipType = NotificationType.NetCallReject;
                break;
            case Success:
            default:
                tipType = NotificationType.NetCallBill;
                break;
        }

        JsonUtils2.putInt(tipJson, "id", tipType.getValue());
        JsonUtils2.putJsonObject(tipJson, "data", dataJson);
        return tipJson.toString();
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public boolean isMultiUser() {
        return multiUser;
    }

    @Override
    public String getExtendMessage() {
        return extendMessage;
    }

    @Override
    public AVChatRecordState getState() {
        return state;
    }

    @Override
    public AVChatType getType() {
        return type;
    }

    /**
     * Returns null only for null input. If "data" is absent, the record carries just the state
     * derived from "id", and every other field stays at its default.
     */
    public static AVChatRecord fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        AVChatRecord info = new AVChatRecord();
        int id = JsonUtils2.getInt(json, "id");
        NotificationType type = NotificationType.typeOfValue(id);

        AVChatRecordState recordState;
        // An unknown notification id falls back to Success, the same as NetCallBill.
        switch (type) {
            case NetCallBill:
                recordState = AVChatRecordState.Success;
                break;
            case NetCallMiss:
                recordState = AVChatRecordState.Missed;
                break;
            case NetCallReject:
                recordState = AVChatRecordState.Rejected;
                break;
            default:
                recordState = AVChatRecordState.Success;
                break;
        }
        info.setState(recordState);

        JSONObject dataJson = JsonUtils2.getJsonObject(json, "data");
        if (dataJson == null) {
            return info;
        }
        info.setMultiUser(JsonUtils2.getBoolean(dataJson, "multi_user"));
        info.setChannelId(JsonUtils2.getLong(dataJson, "channel"));
        info.setTime(JsonUtils2.getLong(dataJson, "time"));
        // "start_time" and "archiving" are read only when present, so payloads without them keep 0
        // and false.
        if (dataJson.has("start_time")) {
            info.setStartTime(JsonUtils2.getLong(dataJson, "start_time"));
        }
        if (dataJson.has("archiving")) {
            info.setArchiving(JsonUtils2.getBoolean(dataJson, "archiving"));
        }
        info.setType(AVChatType.typeOfValue(JsonUtils2.getInt(dataJson, "calltype")));
        info.setDuration(JsonUtils2.getInt(dataJson, "duration"));
        // The locally stored state, written by toJson(false), takes priority over the state
        // implied by the envelope id.
        if (dataJson.has("state_local")) {
            info.setState(AVChatRecordState.stateOfValue(JsonUtils2.getInt(dataJson, "state_local")));
        }
        JSONArray array = JsonUtils2.getJsonArray(dataJson, "ids");
        if (array != null) {
            List<String> ids = new ArrayList<>(array.length());
            String from = JsonUtils2.getString(dataJson, "from");
            for (int i = 0; i < array.length(); i++) {
                String uid = JsonUtils2.getString(array, i);
                // 主叫方放在列表前面
                if (uid != null && uid.equals(from)) {
                    ids.add(0, uid);
                } else {
                    ids.add(uid);
                }
            }
            info.setAccountIds(ids);
        }
        info.setExtendMessage(JsonUtils2.getString(dataJson, "ext"));
        return info;
    }

    public static AVChatRecord fromJsonString(String json) {
        return fromJson(JsonUtils2.parseObject(json));
    }

    // 是否是被叫方
    public boolean isIncoming() {
        // The record counts as incoming when the current account is not the caller at index 0.
        return !NimClientContext.getAccount().equals(accountIds.get(0));
    }

    // 是否是双人会话
    public boolean isTwoPeople() {
        return accountIds != null && accountIds.size() == 2;
    }

    public PacketBuffer toPacket() {
        PacketBuffer pb = new PacketBuffer();
        // Needs at least one account id, and a second one when the current user is the caller.
        // Example: as "a", ids ["a","b"] give receiver "b", while ids ["b","a"] give receiver "a".
        pb.putString(2, (String) getAccountIds().get(0));
        pb.putInt(0, 0);
        // 当发起端是自己，接收端为第二个人
        // 当发起端是第二个人，接收端为自己
        pb.putString(1, NimClientContext.getAccount().equals(getAccountIds().get(0)) ? (String) getAccountIds().get(1) : NimClientContext.getAccount());
        // A zero channel id is replaced by a random id instead of being sent as "0".
        pb.putString(11, channelId == 0 ? StringUtil.randomId() : String.valueOf(channelId));
        pb.putInt(8, 7);
        pb.putLong(7, getTime());
        pb.putInt(13, 1);
        // Embeds the local form, so "state_local" travels with the packet.
        pb.putString(10, toJson(false));

        return pb;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isArchiving() {
        return archiving;
    }

    public void setArchiving(boolean archiving) {
        this.archiving = archiving;
    }

    public long getTime() {
        return time;
    }

    public void setType(AVChatType type) {
        this.type = type;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setMultiUser(boolean multiUser) {
        this.multiUser = multiUser;
    }

    public void setAccountIds(List accountIds) {
        this.accountIds = accountIds;
    }

    public List getAccountIds() {
        return accountIds;
    }

    public void setExtendMessage(String extendMessage) {
        this.extendMessage = extendMessage;
    }

    public void setState(AVChatRecordState state) {
        this.state = state;
    }
}
