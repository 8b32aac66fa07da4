/*
 * Maps integer message types to parsers that turn a message's attachment string into a
 * MsgAttachment. The constructor registers the built-in parsers: one per media, location, file and
 * robot type, plus a JSON parser for notifications. Callers can add parsers or replace them
 * through registerParser. parseAttachment looks up the parser under a lock on the parser table and
 * falls back to the plugin manager when no parser is registered or the parser returns null. Parse
 * failures are caught and produce null instead of propagating.
 */
package com.netease.nimlib.message;

import android.util.SparseArray;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.plugin.PluginManager;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.LocationAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.robot.model.RobotAttachment;
import com.netease.nimlib.sdk.team.model.DismissAttachment;
import com.netease.nimlib.sdk.team.model.LeaveTeamAttachment;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.netease.nimlib.sdk.team.model.MuteMemberAttachment;
import com.netease.nimlib.sdk.team.model.UpdateTeamAttachment;
import com.netease.nimlib.util.JsonUtils2;

import org.json.JSONObject;

/**
 * 工厂，负责创建Attachment
 */
public class MsgAttachmentFactory {

    /**
     * Keyed by message type value. Every read and write synchronizes on this array because
     * SparseArray is not thread-safe, so registration may run alongside parsing.
     */
    private final SparseArray parsers = new SparseArray<MsgAttachmentParser>();

    //默认注册一些
    public MsgAttachmentFactory() {
        registerDefaultParser(MsgTypeEnum.image.getValue());
        registerDefaultParser(MsgTypeEnum.audio.getValue());
        registerDefaultParser(MsgTypeEnum.video.getValue());
        registerDefaultParser(MsgTypeEnum.location.getValue());
        registerDefaultParser(MsgTypeEnum.file.getValue());
        registerDefaultParser(MsgTypeEnum.robot.getValue());
        // Notifications get a JSON-based parser because MsgTypeAttachmentParser's switch has no
        // notification case.
        registerParser(MsgTypeEnum.notification.getValue(), new NotificationAttachmentParser());
    }

    public static MsgAttachmentFactory getInstance() {
        // The instance comes from ServiceLocator, so the default registrations run wherever the
        // locator constructs the factory.
        return ServiceLocator.getInstance().getAttachmentFactory();
    }

    private void registerDefaultParser(int type) {
        registerParser(type, new MsgTypeAttachmentParser(type));
    }

    private MsgAttachmentParser getParser(int type) {
        MsgAttachmentParser parser;
        synchronized (parsers) {
            parser = (MsgAttachmentParser) parsers.get(type);
        }

        return parser;
    }

    /**
     * Returns null when both the registered parser and the plugin fallback yield nothing, or when
     * either throws. For example, an unregistered type with no plugin handler gives null.
     */
    public MsgAttachment parseAttachment(int type, String content) {
        MsgAttachment attachment = null;
        final MsgAttachmentParser parser = getParser(type);
        try {
            if (parser != null) {
                attachment = parser.parse(content);
            }

            // Also covers a registered parser returning null, such as NotificationAttachmentParser
            // for an unmatched notification id.
            if (attachment == null) {
                attachment = PluginManager.getInstance().parseAttachment(type, content);
            }
        } catch (Exception e) {
            // The exception is printed and swallowed, so the caller only sees null.
            e.printStackTrace();
        }
        return attachment;
    }

    public void registerParser(int msgType, MsgAttachmentParser parser) {
        synchronized (parsers) {
            // Registering an existing type again replaces its previous parser, including the
            // defaults.
            parsers.put(msgType, parser);
        }
    }


    // 根据消息类型生成不同的MsgAttachment
    static class MsgTypeAttachmentParser implements MsgAttachmentParser {

        /**
         * Fixed at construction; parse branches on it.
         */
        private int msgType;

        MsgTypeAttachmentParser(int type) {
            this.msgType = type;
        }

        @Override
        public MsgAttachment parse(String attach) {
            // The raw case values have to match what MsgTypeEnum.getValue() returns for the types
            // registered in the constructor. Any other value falls through to null, which sends
            // parseAttachment to the plugin fallback.
            switch (msgType) {
                case 1:
                    return new ImageAttachment(attach);
                case 2:
                    return new AudioAttachment(attach);
                case 3:
                    return new VideoAttachment(attach);
                case 4:
                    return new LocationAttachment(attach);
                case 6:
                    return new FileAttachment(attach);
                case 11:
                    return new RobotAttachment(attach);
            }
            return null;
        }
    }

    static class NotificationAttachmentParser implements MsgAttachmentParser {

        /**
         * Only the enclosing factory can create one.
         */
        private NotificationAttachmentParser() {
        }

        @Override
        public MsgAttachment parse(String attach) {
            NotificationAttachment attachment = null;
            try {
                // The expected layout is an object with an integer "id" giving the notification
                // type and a "data" object holding its details.
                JSONObject json = new JSONObject(attach);
                final int id = JsonUtils2.getInt(json, "id");
                NotificationType type = NotificationType.typeOfValue(id);
                // Team and super-team variants of the same event share one attachment class, and
                // the type set below keeps them apart. Ids not listed here leave attachment null.
                switch (type) {
                    case InviteMember: //邀请成员
                    case PassTeamApply: //同意申请
                    case AcceptInvite: // 接受邀请
                    case TransferOwner: // 转让群
                    case AddTeamManager: //设置群管理员
                    case RemoveTeamManager: //取消群管理员
                    case KickMember: //踢人
                    case SUPER_TEAM_CHANGE_OWNER: //转让超大群
                    case SUPER_TEAM_ADD_MANAGER: //设置超大群管理员
                    case SUPER_TEAM_REMOVE_MANAGER: //取消群管理员
                    case SUPER_TEAM_INVITE://超大群邀请
                    case SUPER_TEAM_KICK: //从超大群移除
                    case SUPER_TEAM_APPLY_PASS: //通过超大群申请
                    case SUPER_TEAM_INVITE_ACCEPT://接受超大群邀请
                        attachment = new MemberChangeAttachment();
                        break;
                    case UpdateTeam: //更新群资料
                    case SUPER_TEAM_UPDATE_T_INFO: //更新超大群资料
                        attachment = new UpdateTeamAttachment();
                        break;
                    case LeaveTeam: //主动退群
                    case SUPER_TEAM_LEAVE:
                        attachment = new LeaveTeamAttachment();
                        break;
                    case DismissTeam: //群主解散群
                    case SUPER_TEAM_DISMISS:
                        attachment = new DismissAttachment();
                        break;
                    case MuteTeamMember:
                    case SUPER_TEAM_MUTE_TLIST:
                        attachment = new MuteMemberAttachment();
                        break;
                }

                if (attachment != null) {
                    // The exact notification type is stored before parsing, so attachments of a
                    // shared class still record which event they came from.
                    attachment.setType(type);
                    // getJSONObject throws if "data" is missing or is not an object. The catch
                    // then logs the error and still returns this attachment, with its type set but
                    // its data unparsed.
                    JSONObject data = json.getJSONObject("data"); //获取data字段的内容
                    attachment.parse(data);
                }
            } catch (Exception e) {
                Logger.error("Attach", "parse attachment error: " + e);
            }

            return attachment;
        }
    }
}
