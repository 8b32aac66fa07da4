/*
 * Holds the SDK's process-wide runtime state in static fields: the initialized, connected and
 * ready flags, run mode, login status, account, a word of bit flags, a retry count and a user
 * list. Other SDK code reads and writes this state directly through the static accessors. Only
 * setMode is synchronized, and it also logs each change.
 */
package com.netease.nimlib;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.sdk.ModeCode;
import com.netease.nimlib.sdk.StatusCode;

import java.util.ArrayList;

/**
 * 此处包含了nim im内部的状态的一些记录
 */
public class SdkState {
    /**
     * sdk 内部状态
     */
    private static boolean initialized;

    /**
     * 服务器是否已经连接
     */
    private static boolean connected;

    /**
     * 是否已就绪
     */
    private static boolean ready;

    /**
     * 运行模式
     */
    private static ModeCode mode = ModeCode.INIT;

    /**
     * 链接状态，初始默认未登录
     */
    private static StatusCode status = StatusCode.UNLOGIN;

    /**
     * IM 账号
     */
    private static String account = "";

    /**
     * 标记集合，每个标记占一个 bit
     */
    private static int flags;

    /**
     * 重连计数
     */
    private static int retryCount;

    //已登录列表
    private static ArrayList userList;

    /**
     * Flags build up by bitwise OR, and nothing in this class clears them. For example, addFlag(1)
     * then addFlag(2) gives flags=3, so both isFlagOneSet and isFlagTwoSet return true.
     */
    public static void addFlag(int flag) {
        flags |= flag;
    }

    public static void setStatus(StatusCode status) {
        SdkState.status = status;
    }

    public static void setAccount(String account) {
        SdkState.account = account;
    }

    /**
     * Stores the caller's list reference as it is; getUserList returns that same reference, so
     * changes made through either one are shared.
     */
    public static void setUserList(ArrayList users) {
        SdkState.userList = users;
    }

    public static void setInitialized(boolean flag) {
        initialized = flag;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setRetryCount(int retryCount) {
        SdkState.retryCount = retryCount;
    }

    public static void setConnected(boolean flag) {
        connected = flag;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void setReady(boolean flag) {
        ready = flag;
    }

    public static boolean isReady() {
        return ready;
    }

    public static String getAccount() {
        return account;
    }

    public static StatusCode getStatus() {
        return status;
    }

    public static ModeCode getMode() {
        return mode;
    }

    /**
     * @return first flag is set or not
     */
    public static boolean isFlagOneSet() {
        // Tests bit 0 (value 1); LogSwitch passes this result into Logger.configure.
        return (flags & 1) != 0;
    }

    /**
     * @return second flag is set or not
     */
    public static boolean isFlagTwoSet() {
        return (flags & 2) != 0;
    }

    public static int getRetryCount() {
        return retryCount;
    }

    public static ArrayList getUserList() {
        return userList;
    }

    /**
     * The lock orders concurrent setMode calls with their log lines, but getMode reads the field
     * without taking it.
     */
    public static synchronized void setMode(ModeCode mode) {
        SdkState.mode = mode;
        Logger.logMode("set sdk mode to " + mode);
    }
}
