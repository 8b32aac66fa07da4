/*
 * Holds the last battery temperature and level that BatteryReceiver writes. start() registers that
 * receiver for one battery-changed delivery.
 */
package com.netease.nrtc.monitor;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.utility.ReceiverUtil;

/**
 * 电池使用情况统计
 */
public class BatteryMonitor {

    /**
     * BatteryReceiver reads this field to unregister itself after a delivery.
     */
    BroadcastReceiver receiver = new BatteryReceiver(this);

    int temperature; // 电池温度
    float level; // 电池电量,0-1

    /**
     * Until a broadcast arrives, level and temperature stay at 0. Each call registers again, so
     * callers invoke it before every fresh reading.
     */
    public synchronized void start() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        ReceiverUtil.registerReceiverSafely(EngineConfig2.appContext, receiver, filter);
    }

    public float getLevel() {
        return level;
    }

    /**
     * 返回电池温度
     *
     * @return 电池温度
     */
    public int getTemperature() {
        return temperature;
    }

}
