/*
 * Declares one observer registration for robot list changes, each RobotChangedNotify carrying the
 * updated robots and the other accounts.
 */
package com.netease.nimlib.sdk.robot;

import com.netease.nimlib.observer.ObserverInterface;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.robot.model.RobotChangedNotify;

/**
 * Observers of changes of the app's robots.
 */
@ObserverInterface
public interface RobotServiceObserver {

    void observeRobotChangedNotify(Observer<RobotChangedNotify> observer, boolean register);
}
