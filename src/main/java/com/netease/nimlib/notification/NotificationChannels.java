/*
 * Creates four Android notification channels, one for each combination of sound and vibration, and
 * hands out their ids. A notification picks the id that matches the behaviour it wants.
 * initChannels must run before a notification names one of these ids, and only on API levels that
 * have NotificationChannel.
 */
package com.netease.nimlib.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The four channels of message notifications: ring and vibrate, ring only, vibrate only, and
 * silent. On Android 8 and later the channel, not the notification, decides sound and vibration.
 */
class NotificationChannels {

    private static final String RING_VIBRATE = "nim_message_ring_vibrate";
    private static final String RING = "nim_message_ring";
    private static final String VIBRATE = "nim_message_vibrate";
    private static final String SILENT = "nim_message_silent";

    /**
     * Android keeps one channel per id, so repeat calls do not add more channels.
     */
    static void initChannels(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel(RING_VIBRATE, "Messages", true, true));
        manager.createNotificationChannel(channel(RING, "Messages (sound)", true, false));
        manager.createNotificationChannel(channel(VIBRATE, "Messages (vibration)", false, true));
        manager.createNotificationChannel(channel(SILENT, "Messages (silent)", false, false));
    }

    private static NotificationChannel channel(String id, String name, boolean ring, boolean vibrate) {
        // A channel that rings or vibrates gets high importance so that it can alert the user. The
        // silent channel gets low importance.
        NotificationChannel channel = new NotificationChannel(id, name,
                ring || vibrate ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
        // The sound is cleared explicitly because a new channel otherwise plays the default
        // notification sound.
        if (!ring) {
            channel.setSound(null, null);
        }
        channel.enableVibration(vibrate);
        return channel;
    }

    /**
     * Each id getter returns a fixed constant, so every call gives the same string for the same
     * channel.
     */
    static String getRingVibrateChannelId(Context context) {
        return RING_VIBRATE;
    }

    static String getRingChannelId(Context context) {
        return RING;
    }

    static String getVibrateChannelId(Context context) {
        return VIBRATE;
    }

    static String getSilentChannelId(Context context) {
        return SILENT;
    }
}
