package com.netease.nimlib.plugin.interact;

import java.util.HashMap;
import java.util.Map;

/**
 * The interfaces that plugins present to the IM library, by type. No plugin in this build
 * registers one, so every look-up answers null.
 */
public class InteractRegistry {

    private static final InteractRegistry INSTANCE = new InteractRegistry();

    private final Map<Class<?>, Object> interacts = new HashMap<>();

    public static InteractRegistry getInstance() {
        return INSTANCE;
    }

    public Object getInteract(Class<?> type) {
        return interacts.get(type);
    }
}
