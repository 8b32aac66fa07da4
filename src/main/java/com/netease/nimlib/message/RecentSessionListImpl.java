/*
 * One page of recent sessions returned by a query, with a flag saying whether more remain. The
 * list is stored as given, not copied.
 */
package com.netease.nimlib.message;

import com.netease.nimlib.sdk.msg.model.RecentSessionList;

import java.util.List;

/**
 * 查询会话接口结果
 */
public class RecentSessionListImpl implements RecentSessionList {

    private final boolean more;
    private final List sessionList;

    public RecentSessionListImpl(boolean more, List sessionList) {
        this.more = more;
        this.sessionList = sessionList;
    }

    @Override
    public List getSessionList() {
        return sessionList;
    }

    @Override
    public boolean hasMore() {
        return more;
    }
}
