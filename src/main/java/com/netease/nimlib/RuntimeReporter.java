/*
 * Sends runtime failure events as form posts over FormHttpManager: connect, login and heartbeat
 * timeouts for IM and chat rooms, plus packet decode errors. The singleton reads a target from
 * ServerConfig once, and when that value is empty every report method returns at once. Each report
 * builds a map of common session fields, adds the event name and its details, and hands the map to
 * sendReport. sendReport drops the event when the network is down; otherwise it posts the map with
 * a callback that only logs the outcome.
 */
package com.netease.nimlib;

import android.text.TextUtils;

import com.netease.nimlib.config.ServerConfig;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.http.form.FormHttpManager;
import com.netease.nimlib.plugin.interact.IChatRoomInteract;
import com.netease.nimlib.plugin.interact.InteractRegistry;
import com.netease.nimlib.push.net.lbs.LbsManager;
import com.netease.nimlib.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * nim运行时出现的异常上报（如连接超时等）
 */
public class RuntimeReporter {

    /**
     * Holder delays building the singleton, and with it the FormHttpManager init, until the first
     * getInstance call; the JVM runs this class initialization only once.
     */
    static class Holder {
        private static final RuntimeReporter INSTANCE = new RuntimeReporter();
    }

    private final String appKey;
    private final boolean reportEnabled;

    private RuntimeReporter() {
        // This value is both the post target used by sendReport and the on/off switch:
        // TextUtils.isEmpty treats null and "" as empty, so either value disables every report for
        // the life of the instance.
        appKey = ServerConfig.getReportUrl();
        reportEnabled = !TextUtils.isEmpty(appKey);
        // 初始化上报通道
        FormHttpManager.getInstance().init(NimClientContext.getContext());
    }

    public static RuntimeReporter getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * These are the fields shared by every event: app key, account, the fixed platform tag aos and
     * the session id. They are read from NimClientContext on each call, so a report carries the
     * state at the time it is sent.
     */
    private Map buildCommonParams() {
        Map map = new HashMap();
        map.put("appkey", NimClientContext.getAppKey());
        map.put("uid", NimClientContext.getAccount());
        map.put("os", "aos");
        map.put("session", NimClientContext.getSessionId());
        return map;
    }

    private void sendReport(Map map, String message) {
        // Reports are never queued: with no network the event is logged as a warning and
        // discarded.
        if (!NetworkUtil.isNetAvailable(NimClientContext.getContext())) {
            Logger.logReportWarn("unable to report nim runtime exception, as network is unavailable!");
            return;
        }
        // The message only labels the callback's log line; the map is what gets posted.
        FormHttpManager.getInstance().postForm(
                appKey,
                map,
                new ReportResponseCallback(this, message));
    }

    /*---------------------------------- IM ---------------------------------------*/

    public void reportImConnectTimeout() {
        if (!reportEnabled) return;
        // IM reports use the current LBS link address as the server and pass no room id, so no
        // room field is sent.
        reportConnectTimeout("im", LbsManager.getInstance().getLinkAddress(), null);
    }

    public void reportImLoginTimeout() {
        if (!reportEnabled) return;
        reportLoginTimeout("im", LbsManager.getInstance().getLinkAddress(), null);
    }

    public void reportImPingTimeout() {
        if (!reportEnabled) return;
        reportPingTimeout("im", LbsManager.getInstance().getLinkAddress(), null);
    }

    /*---------------------------------- Common ----------------------------------------*/

    private void reportConnectTimeout(String type, String server, String roomId) {
        // Besides the enable check, an empty server address drops the event silently. For example,
        // a chat room connect timeout for room 42 with a known server posts event=connect_timeout,
        // type=chatroom, server and room=42, plus the common fields.
        if (!reportEnabled) return;
        if (TextUtils.isEmpty(server)) {
            return;
        }
        Map map = buildCommonParams();
        map.put("event", "connect_timeout");
        map.put("type", type);
        map.put("server", server);
        if (!TextUtils.isEmpty(roomId)) {
            map.put("room", roomId);
        }
        sendReport(map, type + " connection timeout");
    }

    private void reportLoginTimeout(String type, String server, String roomId) {
        if (!reportEnabled) return;
        if (TextUtils.isEmpty(server)) {
            return;
        }
        Map map = buildCommonParams();
        map.put("event", "login_timeout");
        map.put("type", type);
        map.put("server", server);
        if (!TextUtils.isEmpty(roomId)) {
            map.put("room", roomId);
        }
        sendReport(map, type + " login timeout");
    }

    private void reportPingTimeout(String type, String server, String roomId) {
        if (!reportEnabled) return;
        if (TextUtils.isEmpty(server)) {
            return;
        }
        Map map = buildCommonParams();
        map.put("event", "ping_timeout");
        map.put("type", type);
        map.put("server", server);
        if (!TextUtils.isEmpty(roomId)) {
            map.put("room", roomId);
        }
        sendReport(map, type + " heart beat timeout");
    }

    public void reportPacketError(int sid, int cid, String message) {
        if (!reportEnabled) return;
        Map map = buildCommonParams();
        map.put("event", "packet_error");
        // A zero sid or cid and an empty message count as absent and are left out. For example,
        // sid=3, cid=0 and a null message post only event=packet_error and sid=3, plus the common
        // fields.
        if (sid != 0) {
            map.put("sid", String.valueOf(sid));
        }
        if (cid != 0) {
            map.put("cid", String.valueOf(cid));
        }
        if (!TextUtils.isEmpty(message)) {
            map.put("desc", message);
        }
        sendReport(map, " connection decode error");
    }

    /*---------------------------------- ChatRoom ---------------------------------------*/
    // 聊天室的连接地址通过 interact 插件获取

    public void reportChatRoomConnectTimeout(String roomId) {
        if (!reportEnabled) return;
        IChatRoomInteract interact = (IChatRoomInteract) InteractRegistry.getInstance()
                .getInteract(IChatRoomInteract.class);
        // A null lookup means no chat room plugin is registered, so there is no address to report
        // and the event is dropped.
        if (interact == null) {
            return;
        }
        reportConnectTimeout("chatroom", interact.getRoomLinkAddress(roomId), roomId);
    }

    public void reportChatRoomLoginTimeout(String roomId) {
        if (!reportEnabled) return;
        IChatRoomInteract interact = (IChatRoomInteract) InteractRegistry.getInstance()
                .getInteract(IChatRoomInteract.class);
        if (interact == null) {
            return;
        }
        reportLoginTimeout("chatroom", interact.getRoomLinkAddress(roomId), roomId);
    }

    public void reportChatRoomPingTimeout(String roomId) {
        if (!reportEnabled) return;
        IChatRoomInteract interact = (IChatRoomInteract) InteractRegistry.getInstance()
                .getInteract(IChatRoomInteract.class);
        if (interact == null) {
            return;
        }
        reportPingTimeout("chatroom", interact.getRoomLinkAddress(roomId), roomId);
    }
}
