package com.netease.nimlib.biz;

import java.io.Serializable;

/**
 * One entry of a friend sync: the friend's account.
 */
public class ResponseType implements Serializable {

    private String account;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
