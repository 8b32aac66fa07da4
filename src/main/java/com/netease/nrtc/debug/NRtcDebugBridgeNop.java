/*
 * Debug bridge that does nothing: events are dropped and subscriptions are never stored.
 */
package com.netease.nrtc.debug;

public class NRtcDebugBridgeNop implements NRtcDebugBridge {
    @Override
    public void fireEvent(NRtcDebugEvent event)  {

    }

    @Override
    public <T> void observe(Class<T> cls, NRtcDebugObserver<T> observer) {

    }

    @Override
    public void clear() {

    }
}
