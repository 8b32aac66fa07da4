/*
 * Holds proxy settings (type, address, user name, password) that Java code sets and native code
 * reads back through the annotated getters. Every field starts as an empty string, so the getters
 * return non-null unless a setter is given null.
 */
package com.netease.nrtc.internal;

import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;

/**
 * client socks5 info
 */
@Keep
public class ClientSocks5Info {

    private String type = "";

    private String socks5Addr = "";

    private String userName = "";

    private String password = "";

    public void setType(String proxyName) {
        // Only the exact name nrtc_proxy selects type socks10; any other name gives socks5.
        // proxyName must not be null, because equals is called on it.
        if (proxyName.equals("nrtc_proxy")) {
            this.type = "socks10";
        } else {
            this.type = "socks5";
        }
    }

    public void setSocks5Addr(String addr) {
        this.socks5Addr = addr;
    }

    public void setUserName(String name) {
        this.userName = name;
    }

    public void setPassword(String pwd) {
        this.password = pwd;
    }

    @CalledByNative
    @Keep
    public String getPassword() {
        return password;
    }

    @CalledByNative
    @Keep
    public String getSocks5Addr() {
        return socks5Addr;
    }

    @CalledByNative
    @Keep
    public String getType() {
        return type;
    }

    @CalledByNative
    @Keep
    public String getUserName() {
        return userName;
    }

    @Override
    public String toString() {
        return "ClientSocks5Info{" +
                "type='" + type + '\'' +
                ", socks5Addr='" + socks5Addr + '\'' +
                ", userName='" + userName + '\'' +
                ", password='" + password + '\'' +
                '}';
    }
}
