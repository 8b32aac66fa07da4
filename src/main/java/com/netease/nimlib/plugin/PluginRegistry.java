package com.netease.nimlib.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * The response handlers that plugins of the IM library bring, by response class. The UI response
 * table registers each of them. A plugin's line goes in the constructor:
 * {@code responseHandlers.put(SomeResponse.class, handler);}
 */
public class PluginRegistry {

    private static final PluginRegistry INSTANCE = new PluginRegistry();

    /** Raw on purpose: the UI table reads its entries as raw Map.Entry. */
    private final Map responseHandlers = new HashMap();

    private PluginRegistry() {
    }

    public static PluginRegistry getInstance() {
        return INSTANCE;
    }

    public Map getResponseHandlers() {
        return responseHandlers;
    }
}
