/*
 * Working debug bridge that keeps observers per exact event class. It delivers each fired event to
 * them on the main thread by posting to a main-looper Handler.
 */
package com.netease.nrtc.debug;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description : nrtc调试消息订阅
 */

public class NRtcDebugBridgeDevOnly implements NRtcDebugBridge {

    private Map<Class, Set<NRtcDebugObserver>> map = new ConcurrentHashMap<>();

    private Handler handler =  new Handler(Looper.getMainLooper());

    @Override
    public final void fireEvent(NRtcDebugEvent event) {
        // The lookup uses the event's runtime class, so only observers registered for that exact
        // class are called, not those for a superclass. When there are none, nothing is posted.
        Set<NRtcDebugObserver> list = map.get(event.getClass());

        if (list == null) {
            return;
        }

        Runnable runnable = () -> {
            for (NRtcDebugObserver receiver : list)  {
                receiver.onNRtcDebugEvent(event);
            }
        };

        handler.post(runnable);
    }

    @Override
    public <T> void observe(Class<T> cls, NRtcDebugObserver<T> observer) {
        Set<NRtcDebugObserver> list = map.get(cls);

        if (list == null) {
            list = new HashSet<>();
            map.put(cls, list);
        }

        list.add(observer);
    }

    @Override
    public void clear() {
        this.map.clear();
    }

}
