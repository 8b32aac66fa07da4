package com.netease.nimlib.sdk.team.model;

/**
 * Members ("ids") were muted in the team, or had it lifted.
 */
public class MuteMemberAttachment extends MemberChangeAttachment {
}
