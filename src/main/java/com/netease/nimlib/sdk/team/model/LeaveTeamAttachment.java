package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;

/**
 * A member left the team; the message's sender is who left.
 */
public class LeaveTeamAttachment extends NotificationAttachment {
}
