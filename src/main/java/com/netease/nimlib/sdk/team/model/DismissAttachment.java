package com.netease.nimlib.sdk.team.model;

import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;

/**
 * The team was dismissed by its owner.
 */
public class DismissAttachment extends NotificationAttachment {
}
