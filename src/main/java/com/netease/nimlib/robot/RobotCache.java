/*
 * Writes robots into the robot table of the main database, one row per robot, with its account,
 * bot id, name, avatar, introduction and update time.
 */
package com.netease.nimlib.robot;

import android.content.ContentValues;

import com.netease.nimlib.database.DatabaseManager;

import java.util.List;

/**
 * The app's robots in the account's database (table robot), by account.
 */
public class RobotCache {

    public static void saveRobots(List<RobotInfoImpl> robots) {
        for (RobotInfoImpl robot : robots) {
            ContentValues values = new ContentValues();
            values.put("account", robot.getAccount());
            values.put("botid", robot.getBotId());
            values.put("name", robot.getName());
            values.put("avatar", robot.getAvatar());
            values.put("intro", robot.getIntro());
            values.put("updatetime", robot.getUpdateTime());
            // Each robot is written with its own replace call, so an empty list writes nothing.
            DatabaseManager.getInstance().getMainDatabase().replace("robot", null, values);
        }
    }
}
