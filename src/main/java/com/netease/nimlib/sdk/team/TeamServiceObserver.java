package com.netease.nimlib.sdk.team;

import com.netease.nimlib.observer.ObserverInterface;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.TeamMessageReceipt;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.util.List;

/**
 * Observers of team changes. Each method adds (register true) or removes its observer.
 */
@ObserverInterface
public interface TeamServiceObserver {

    /** Teams whose information or state changed. */
    void observeTeamUpdate(Observer<List<Team>> observer, boolean register);

    /** Members that joined or changed. */
    void observeMemberUpdate(Observer<List<TeamMember>> observer, boolean register);

    /** How many have read team messages, once per batch. */
    void observeTeamMessageReceipt(Observer<List<TeamMessageReceipt>> observer, boolean register);
}
