/*
 * Applies a robot change list: each item becomes a RobotInfoImpl and all of them are saved to
 * RobotCache. The newest update time is stored as the robot timetag. Observers get the robots that
 * have a bot id, plus the accounts of the robots that do not.
 */
package com.netease.nimlib.biz.handler.robot;

import android.text.TextUtils;

import com.netease.nimlib.biz.SyncPreferences;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response.type4.MemberListResponse;
import com.netease.nimlib.observer.ObserverNotifier;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.robot.RobotCache;
import com.netease.nimlib.robot.RobotInfoImpl;
import com.netease.nimlib.sdk.robot.model.RobotChangedNotify;

import java.util.ArrayList;
import java.util.List;

public class RobotChangedHandler extends AbstractResponseHandler {

    @Override
    public void handle(BaseResponse response) {
        MemberListResponse memberListResponse = (MemberListResponse)response;
        List<PacketBuffer> items = memberListResponse.getItems();
        List<RobotInfoImpl> robots = new ArrayList<>(items.size());
        List<RobotInfoImpl> botRobots = new ArrayList<>(items.size());
        List<String> accounts = new ArrayList<>(items.size());
        // Starts at 0, so an empty list stores a timetag of 0 and notifies with two empty lists.
        long lastSyncTime = 0;
        for (PacketBuffer item : items) {
            RobotInfoImpl robot = RobotInfoImpl.fromProperty(item);
            if (robot.getUpdateTime() > lastSyncTime) {
                lastSyncTime = robot.getUpdateTime();
            }
            robots.add(robot);
            // Robots with a bot id are reported as objects; the others are reported only by
            // account.
            if (!TextUtils.isEmpty(robot.getBotId())) {
                botRobots.add(robot);
            } else {
                accounts.add(robot.getAccount());
            }
        }
        if (robots.size() > 0) {
            RobotCache.saveRobots(robots);
        }
        SyncPreferences.saveRobotTimetag(lastSyncTime);
        ObserverNotifier.notifyRobotChanged(new RobotChangedNotify(botRobots, accounts));
    }
}
