package com.netease.nimlib.message;

import com.netease.nimlib.biz.TaskDispatcher;
import com.netease.nimlib.biz.request.msg.SendReceiptRequest;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * A session read up to a time: its unread count cleared here, and the read told to the server,
 * which tells the account's other clients.
 */
public class SessionReadHelper {

    public static void markSessionRead(String sessionId, SessionTypeEnum sessionType, long time) {
        RecentContactImpl recent = MsgDBHelper.queryRecentContact(sessionId, sessionType);
        // Writes only when there is a count to clear. With no contact or a zero count, the
        // database is untouched.
        if (recent != null && recent.getUnreadCount() > 0) {
            recent.setUnreadCount(0);
            MsgDBHelper.saveRecentContact(recent);
        }
    }

    /** A one-to-one session's read goes as its read receipt (7/11). */
    public static void sendSessionReadAck(String sessionId, SessionTypeEnum sessionType, long time) {
        // Other session types send nothing from here.
        if (sessionType == SessionTypeEnum.P2P) {
            TaskDispatcher.getInstance().send(new SendReceiptRequest(sessionId, time));
        }
    }
}
