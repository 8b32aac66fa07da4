/*
 * Holds mutable client-side session state: host, path, session id, start time and timeout, plus
 * retry, upload, success and failure counters starting at zero and limits starting at 200.
 */
package com.netease.yunxin.nos.model;

public final class ClientInfo {
    private final String platform = "android";

    private final String version = "1.0";

    private int status = 0;

    public int retryCount = 0;

    private int maxLimit = 200;

    public String host;

    public int limit = 200;

    public String path;

    public long startTime;

    public String sessionId;

    public long timeout;

    public int uploadedCount = 0;

    public int successCount = 0;

    public int failCount = 0;
}
