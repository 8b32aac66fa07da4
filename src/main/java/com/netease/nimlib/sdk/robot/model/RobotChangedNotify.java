package com.netease.nimlib.sdk.robot.model;

import java.util.List;

/**
 * What a robot list change brings: the robots (those with a bot id) and the accounts of the
 * others.
 */
public class RobotChangedNotify {

    private final List addedOrUpdatedRobots;
    private final List accounts;

    /**
     * Both lists are stored as given, not copied. The robots carry a bot id, the others are plain
     * accounts.
     */
    public RobotChangedNotify(List addedOrUpdatedRobots, List accounts) {
        this.addedOrUpdatedRobots = addedOrUpdatedRobots;
        this.accounts = accounts;
    }

    public List getAddedOrUpdatedRobots() {
        return addedOrUpdatedRobots;
    }

    public List getAccounts() {
        return accounts;
    }
}
