/*
 * Holds, for one team message, the lists of accounts that have and have not read it, fixed at
 * construction.
 */
package com.netease.nimlib.sdk.msg.model;

import java.io.Serializable;
import java.util.List;

/**
 * Who of a team has read one of its messages, and who not yet.
 */
public class TeamMsgAckInfo implements Serializable {

    private final String msgId;
    private final String teamId;
    private final List ackAccountList;
    private final List unAckAccountList;

    public TeamMsgAckInfo(String msgId, String teamId, List ackAccountList, List unAckAccountList) {
        this.msgId = msgId;
        this.teamId = teamId;
        // The lists are stored by reference, not copied, so changes the caller makes to them show
        // through the getters.
        this.ackAccountList = ackAccountList;
        this.unAckAccountList = unAckAccountList;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getTeamId() {
        return teamId;
    }

    public List getAckAccountList() {
        return ackAccountList;
    }

    public List getUnAckAccountList() {
        return unAckAccountList;
    }
}
