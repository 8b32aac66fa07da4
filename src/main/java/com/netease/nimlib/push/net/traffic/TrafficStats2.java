/*
 * Keeps one shared running total of received bytes. recordReceive adds each count while holding
 * the instance lock, so calls from several threads do not lose updates.
 */
package com.netease.nimlib.push.net.traffic;

import java.nio.ByteBuffer;

/**
 * Counts the bytes the link receives.
 */
public class TrafficStats2 {

    private static final TrafficStats2 INSTANCE = new TrafficStats2();

    private long received;

    public static TrafficStats2 getInstance() {
        return INSTANCE;
    }

    public synchronized void recordReceive(int count, ByteBuffer buffer) {
        received += count;
    }
}
