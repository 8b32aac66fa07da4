/*
 * Keeps observers per topic in one static map guarded by its own lock. observe adds or removes an
 * observer, and post copies the topic's list and runs every observer on the main looper. Observers
 * added or removed after post copies the list do not change that delivery.
 */
package com.netease.nimlib.service;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.Observer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers events to the observers of their topic, on the main thread. A topic is the observer
 * interface's simple name, a slash and the observe method's name.
 */
public final class EventDispatcher {

    private static final Map<String, List<Observer>> OBSERVERS = new HashMap<>();

    public static void observe(String topic, Observer observer, boolean register) {
        if (observer == null) {
            return;
        }
        synchronized (OBSERVERS) {
            List<Observer> observers = OBSERVERS.get(topic);
            if (observers == null) {
                observers = new ArrayList<>();
                OBSERVERS.put(topic, observers);
            }
            // Removing first keeps at most one entry per observer, so registering twice does not
            // deliver twice. Unregistering an absent observer changes nothing.
            observers.remove(observer);
            if (register) {
                observers.add(observer);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static void post(String topic, final Object event) {
        final List<Observer> observers;
        synchronized (OBSERVERS) {
            List<Observer> current = OBSERVERS.get(topic);
            if (current == null || current.isEmpty()) {
                return;
            }
            // The copy lets the main-thread loop run without the lock, unaffected by later observe
            // calls.
            observers = new ArrayList<>(current);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Observer observer : observers) {
                    observer.onEvent(event);
                }
            }
        });
    }
}
