package com.netease.nimlib.plugin.interact;

/**
 * The interfaces that plugins present to the IM library, by type. No plugin in this build
 * registers one, so every look-up answers null.
 */
public class InteractRegistry {

    private static final InteractRegistry INSTANCE = new InteractRegistry();

    public static InteractRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * The type is ignored; every caller must handle a null result.
     */
    public Object getInteract(Class<?> type) {
        return null;
    }
}
