/*
 * Team record implementing the SDK Team interface, filled either from a tagged PacketBuffer in
 * fromPacket or field by field through the setters. Integer codes for type, verify type and the
 * invite and update modes are turned into enums on the way in. Two mute notions live side by side:
 * muted and manager come from the locally stored notify flags through applyNotifyMode and decide
 * messageNotifyType, while muteMode and allMute come from the packet's mute mode tag. isMyTeam
 * combines the member and team status codes.
 */
package com.netease.nimlib.team.cache;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.team.constant.TeamAllMuteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamBeInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamExtensionUpdateModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamInviteModeEnum;
import com.netease.nimlib.sdk.team.constant.TeamMessageNotifyTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.constant.TeamUpdateModeEnum;
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum;
import com.netease.nimlib.sdk.team.model.Team;

public class TeamInfo implements Team {
    private long createTime;

    private String extServer;

    /**
     * Exposed to SDK callers through getMemberLimit.
     */
    private int maxMembers;
    private String icon;
    private long updateTime;

    private String introduce;

    private String announcement;

    private String extension;
    private TeamTypeEnum type;

    private String teamName;
    private String creator;
    private VerifyTypeEnum verifyType;
    /**
     * Read together with teamStatus by isMyTeam.
     */
    private int memberStatus;
    private int memberCount;
    private long joinTime;
    private long serverTime;
    private int teamStatus;
    private String teamId;
    private String extra;

    /**
     * Set only by applyNotifyMode and returned by mute(); independent of allMute.
     */
    private boolean muted;

    /**
     * Set only by applyNotifyMode; true when the stored flags ask for manager-only notification.
     */
    private boolean manager;

    private TeamInviteModeEnum inviteMode;
    private TeamBeInviteModeEnum beInviteMode;
    private TeamUpdateModeEnum updateMode;
    private TeamExtensionUpdateModeEnum extensionUpdateMode;

    private TeamMessageNotifyTypeEnum messageNotifyType;
    /**
     * Kept alongside allMute; setMuteMode writes both from the same raw code.
     */
    private TeamAllMuteModeEnum muteMode;

    // 是否开启全员禁言
    private boolean allMute;

    /**
     * Tags missing from the packet fall back to whatever PacketBuffer's getters return for absent
     * keys. The notify mode comes from the locally stored flags, not from the packet.
     */
    public static final TeamInfo fromPacket(PacketBuffer packet) {
        TeamInfo tinfo = new TeamInfo();
        tinfo.setTeamId(packet.getString(1));
        tinfo.setMemberCount(packet.getInteger(9));
        tinfo.setTeamStatus(packet.getInteger(8));
        tinfo.setTeamName(packet.getString(3));
        tinfo.setCreator(packet.getString(5));
        tinfo.setExtra(packet.getString(7));
        tinfo.setMaxMembers(packet.getInteger(6));
        tinfo.setJoinTime(packet.getLong(10));
        tinfo.setType(packet.getInteger(4));
        tinfo.setUpdateTime(packet.getLong(12));
        tinfo.setIntroduce(packet.getString(14));
        tinfo.setAnnouncement(packet.getString(15));
        tinfo.setCreateTime(packet.getLong(11));
        tinfo.setMemberStatus(packet.getInteger(13));
        tinfo.setVerifyType(packet.getInteger(16));
        tinfo.setExtension(packet.getString(18));
        tinfo.setExtServer(packet.getString(19));
        tinfo.setServerTime(packet.getLong(17));

        tinfo.setIcon(packet.getString(20));
        tinfo.setInviteMode(packet.getInteger(22));
        tinfo.setBeInviteMode(packet.getInteger(21));
        tinfo.setUpdateMode(packet.getInteger(23));
        tinfo.setExtensionUpdateMode(packet.getInteger(24));
        tinfo.setMuteMode(packet.getInteger(101));
        // Relies on setTeamId having run earlier, because getId returns the id parsed from tag 1.
        long flags = TeamStorage.getTeamFlags(tinfo.getId());

        applyNotifyMode(tinfo, flags);

        return tinfo;
    }

    /**
     * Mute wins over manager-only: flags with both bits set give Mute, manager-only alone gives
     * Manager, and neither gives All. It writes the private fields directly, so it can be applied
     * again to a stored team whenever the flags change.
     */
    public static void applyNotifyMode(TeamInfo team, long flags) {
        team.muted = TeamNotifyFlags.isMute(flags);
        team.manager = TeamNotifyFlags.isManagerOnly(flags);
        team.setMessageNotifyType(team.muted ? TeamMessageNotifyTypeEnum.Mute : team.manager ? TeamMessageNotifyTypeEnum.Manager : TeamMessageNotifyTypeEnum.All);
    }

    public void setMessageNotifyType(TeamMessageNotifyTypeEnum messageNotifyType) {
        this.messageNotifyType = messageNotifyType;
    }

    /**
     * The integer is stored only as its TeamTypeEnum lookup, not as the raw code.
     */
    public void setType(int type) {
        this.type = TeamTypeEnum.typeOfValue(type);
    }

    public void setVerifyType(int type) {
        this.verifyType = VerifyTypeEnum.typeOfValue(type);
    }

    public void setTeamName(final String teamName) {
        this.teamName = teamName;
    }

    public void setMaxMembers(int maxMembers) {
        this.maxMembers = maxMembers;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void setMemberStatus(int memberStatus) {
        this.memberStatus = memberStatus;
    }

    public void setJoinTime(long joinTime) {
        this.joinTime = joinTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public void setTeamStatus(int status) {
        this.teamStatus = status;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public void setAnnouncement(String announcement) {
        this.announcement = announcement;
    }

    public void setExtServer(String extServer) {
        this.extServer = extServer;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getMaxMembers() {
        return maxMembers;
    }

    @Override
    public String getAnnouncement() {
        return announcement;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    @Override
    public String getCreator() {
        return creator;
    }

    @Override
    public String getExtServer() {
        return extServer;
    }

    @Override
    public String getExtension() {
        return extension;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public void setExtension(String ext) {
        this.extension = ext;
    }

    @Override
    public String getId() {
        return teamId;
    }

    @Override
    public String getIntroduce() {
        return introduce;
    }

    @Override
    public int getMemberCount() {
        return memberCount;
    }

    @Override
    public int getMemberLimit() {
        // Same value as getMaxMembers, under the name the Team interface uses.
        return getMaxMembers();
    }

    @Override
    public TeamMessageNotifyTypeEnum getMessageNotifyType() {
        return messageNotifyType;
    }

    @Override
    public String getName() {
        return teamName;
    }

    @Override
    public TeamBeInviteModeEnum getTeamBeInviteMode() {
        return beInviteMode;
    }

    @Override
    public TeamExtensionUpdateModeEnum getTeamExtensionUpdateMode() {
        return extensionUpdateMode;
    }

    @Override
    public TeamInviteModeEnum getTeamInviteMode() {
        return inviteMode;
    }

    @Override
    public TeamUpdateModeEnum getTeamUpdateMode() {
        return updateMode;
    }

    @Override
    public TeamTypeEnum getType() {
        return type;
    }

    @Override
    public VerifyTypeEnum getVerifyType() {
        return verifyType;
    }

    public long getUpdateTime() {
        return updateTime;
    }


    public void setBeInviteMode(int beInviteMode) {
        this.beInviteMode = TeamBeInviteModeEnum.typeOfValue(beInviteMode);
    }

    public void setExtensionUpdateMode(int mode) {
        this.extensionUpdateMode = TeamExtensionUpdateModeEnum.typeOfValue(mode);
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setInviteMode(int inviteMode) {
        this.inviteMode = TeamInviteModeEnum.typeOfValue(inviteMode);
    }

    public long getJoinTime() {
        return joinTime;
    }

    @Override
    public boolean isAllMute() {
        return allMute;
    }

    public int getMemberStatus() {
        return memberStatus;
    }

    public long getServerTime() {
        return serverTime;
    }

    public int getTeamStatus() {
        return teamStatus;
    }

    @Override
    public boolean isMyTeam() {
        // True only when both status codes are 1; for example memberStatus 0 with teamStatus 1
        // gives false.
        return memberStatus == 1 && teamStatus == 1;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setUpdateMode(int updateMode) {
        this.updateMode = TeamUpdateModeEnum.typeOfValue(updateMode);
    }

    /**
     * Private so that allMute can only change together with muteMode.
     */
    private void setAllMute(boolean allMute) {
        this.allMute = allMute;
    }

    @Override
    public TeamAllMuteModeEnum getMuteMode() {
        return muteMode;
    }

    public void setMuteMode(int mode) {
        this.muteMode = TeamAllMuteModeEnum.typeOfValue(mode);
        // Any raw mode at or above MuteNormal's value counts as all-muted; a mode one below that
        // value leaves allMute false. The comparison uses the raw integer, not the enum
        // typeOfValue returned.
        setAllMute(mode >= TeamAllMuteModeEnum.MuteNormal.getValue());
    }

    @Override
    public boolean mute() {
        // Reports the notify-flag mute from applyNotifyMode, not the all-member mute mode.
        return this.muted;
    }
}
