/*
 * Posts team events to EventDispatcher under topics of the form "TeamServiceObserver/observeX". A
 * single team or member is wrapped in a one-element list, so observers of a topic receive a list
 * whether one item or several changed.
 */
package com.netease.nimlib.notifier;

import com.netease.nimlib.sdk.team.TeamServiceObserver;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;
import com.netease.nimlib.service.EventDispatcher;
import com.netease.nimlib.team.cache.TeamStorage;

import java.util.Collections;
import java.util.List;

/**
 * Tells the app's TeamServiceObserver observers of team changes, each as a list.
 */
public class EventNotifier {

    public static void notifyTeamUpdate(Team team) {
        post("observeTeamUpdate", Collections.singletonList(team));
    }

    /** A team became active or inactive for this account. */
    public static void notifyTeamStatusChanged(Team team) {
        // A status change goes out on the same topic as any other team update, so observers cannot
        // tell the two apart by topic.
        post("observeTeamUpdate", Collections.singletonList(team));
    }

    public static void notifyMemberUpdate(TeamMember member) {
        post("observeMemberUpdate", Collections.singletonList(member));
    }

    public static void notifyMembersUpdate(List members) {
        post("observeMemberUpdate", members);
    }

    public static void notifyMemberAdded(String tid, String account) {
        // The member is read from TeamStorage, so it must already be stored there before this
        // call. Whatever getMember returns is posted inside a one-element list.
        notifyMemberUpdate(TeamStorage.getMember(tid, account));
    }

    public static void notifyTeamReceipts(List receipts) {
        post("observeTeamMessageReceipt", receipts);
    }

    private static void post(String method, Object event) {
        // The topic is the interface's simple name, a slash, then the method name. This is the
        // form that ObserverInterface proxies register on.
        EventDispatcher.post(TeamServiceObserver.class.getSimpleName() + "/" + method, event);
    }
}
