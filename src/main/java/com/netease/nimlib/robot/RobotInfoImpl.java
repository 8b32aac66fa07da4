/*
 * Holds one robot as read from a tagged server property: fromProperty fills each field by its tag,
 * and the getters hand the values on, for example to RobotCache when it saves rows.
 */
package com.netease.nimlib.robot;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import java.io.Serializable;

/**
 * A robot of the app as the server sends it: tags 1 account, 2 name, 3 avatar, 4 introduction,
 * 5 bot id, 7 update time.
 */
public class RobotInfoImpl implements Serializable {

    private String account;
    private String name;
    private String avatar;
    private String intro;
    private String botId;
    /**
     * The server's update time for this robot, which RobotCache stores in the updatetime column.
     */
    private long updateTime;

    /**
     * Reads tags 1 to 5 and 7; tag 6 is not read, so nothing of it is kept.
     */
    public static RobotInfoImpl fromProperty(PacketBuffer buffer) {
        RobotInfoImpl robot = new RobotInfoImpl();
        robot.account = buffer.getString(1);
        robot.name = buffer.getString(2);
        robot.avatar = buffer.getString(3);
        robot.intro = buffer.getString(4);
        robot.botId = buffer.getString(5);
        robot.updateTime = buffer.getLong(7);
        return robot;
    }

    public String getAccount() {
        return account;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getIntro() {
        return intro;
    }

    public String getBotId() {
        return botId;
    }

    public long getUpdateTime() {
        return updateTime;
    }
}
