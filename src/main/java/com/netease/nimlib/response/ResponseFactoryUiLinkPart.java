package com.netease.nimlib.response;

import com.netease.nimlib.biz.TaskDispatcher;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.plugin.PluginRegistry;
import com.netease.nimlib.push.link.handler.FlagResponseHandler;
import com.netease.nimlib.push.link.handler.SimpleResponseHandler;
import com.netease.nimlib.push.link.handler.ToggleResponseHandler;
import com.netease.nimlib.push.link.response.FlagResponse;
import com.netease.nimlib.push.link.response.SimpleResponse;
import com.netease.nimlib.push.link.response.ToggleResponse;

import java.util.Map;
import java.util.Set;

/**
 * The link-level and plugin part of ResponseFactoryUi.java (the UI response table), built in its
 * place until that file joins the build with the message handlers it registers; then this file
 * goes. Its lines are those of ResponseFactoryUi.java that need no message handler.
 */
class ResponseFactoryUi extends ResponseFactory {

    public static class SingletonHolder {

        static ResponseFactoryUi INSTANCE = new ResponseFactoryUi();
    }

    final void registerAll() {
        registerClass(FlagResponse.class, new FlagResponseHandler(false));
        registerClass(ToggleResponse.class, new ToggleResponseHandler(false));
        registerClass(SimpleResponse.class, new SimpleResponseHandler(false));

        Set<Map.Entry> entries = (Set<Map.Entry>) PluginRegistry.getInstance().getResponseHandlers().entrySet();
        for (Map.Entry entry : entries) {
            registerClass((Class) entry.getKey(), (ResponseHandler) entry.getValue());
        }
        Logger.info("ResponseFactoryUI register handlers done");
    }

    @Override
    protected void registerHandlers() {
        TaskDispatcher.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                registerAll();
            }
        });
    }
}
