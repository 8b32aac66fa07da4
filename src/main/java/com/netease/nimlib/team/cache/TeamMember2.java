package com.netease.nimlib.team.cache;

import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.model.TeamMember;

/**
 * One member of a team as TeamStorage keeps it: role, name in the team, notify bits, whether it
 * is in the team, extension and state.
 */
public class TeamMember2 implements TeamMember {

    private final String tid;
    private final String account;
    private final TeamMemberType type;
    private String nick;
    private long bits;
    /**
     * tid, account, role and validity are fixed; nick, bits, extension and status may change after
     * construction.
     */
    private final boolean valid;
    private String extra;
    private int status;

    public TeamMember2(String tid, String account, TeamMemberType type, String nick, long bits, boolean valid,
                       String extra, int status) {
        this.tid = tid;
        this.account = account;
        this.type = type;
        this.nick = nick;
        this.bits = bits;
        this.valid = valid;
        this.extra = extra;
        this.status = status;
    }

    @Override
    public String getTid() {
        return tid;
    }

    @Override
    public String getAccount() {
        return account;
    }

    @Override
    public TeamMemberType getType() {
        return type;
    }

    @Override
    public String getTeamNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    /** The notify bits (TeamNotifyFlags) this member set for the team. */
    public long getBits() {
        return bits;
    }

    public void setBits(long bits) {
        this.bits = bits;
    }

    /**
     * Whether the member is in the team, stored as 1 or 0 in the valid column of tuser.
     */
    public boolean isValid() {
        return valid;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * The stored status as given; this class attaches no meaning to it.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
