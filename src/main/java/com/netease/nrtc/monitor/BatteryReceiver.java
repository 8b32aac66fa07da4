/*
 * Receives battery-changed broadcasts, copies temperature and level into its BatteryMonitor, logs
 * them, and unregisters itself after every delivery.
 */
package com.netease.nrtc.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.nrtc.utility.ReceiverUtil;
import com.netease.yunxin.base.trace.Trace;

import java.util.Locale;

class BatteryReceiver extends BroadcastReceiver {

    final BatteryMonitor monitor;

    BatteryReceiver(BatteryMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // Other actions are ignored, but the receiver is still unregistered below.
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            monitor.temperature = temperature;
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // The level extra is divided by 100, so 85 becomes 0.85. EXTRA_SCALE is not read.
            monitor.level = level / 100.0F;


            Trace.d("BatteryMonitor",
                    String.format(Locale.US, "Battery monitor stats [battery usage: %s,  batteryTemperature: %s]", String.format(Locale.US, "%.2f", monitor.level), monitor.temperature));
        }
        // Unregistering after each delivery means one start() yields at most one update. A new
        // reading needs another BatteryMonitor.start().
        ReceiverUtil.unregisterReceiverSafely(EngineConfig2.appContext, monitor.receiver);
    }
}
