/*
 * Local-side factory. It registers the push-link response classes with handlers built with true.
 * It also keeps a second table of default keys, service 4 with commands 1 and 2, that canHandle
 * accepts even when those keys are registered.
 */
package com.netease.nimlib.response;

import android.util.SparseArray;

import com.netease.nimlib.protocol.frame.two.ServerInfoResponse;
import com.netease.nimlib.push.link.handler.CountResponseHandler;
import com.netease.nimlib.push.link.handler.FlagResponseHandler;
import com.netease.nimlib.push.link.handler.PlainResponseHandler;
import com.netease.nimlib.push.link.handler.SimpleResponseHandler;
import com.netease.nimlib.push.link.handler.ToggleResponseHandler;
import com.netease.nimlib.push.link.response.CountResponse;
import com.netease.nimlib.push.link.response.FlagResponse;
import com.netease.nimlib.push.link.response.SimpleResponse;
import com.netease.nimlib.push.link.response.ToggleResponse;
import com.netease.nimlib.push.packet.Packet;

public class ResponseFactoryLocal extends ResponseFactory {

    public static class SingletonHolder {

        /**
         * Created when SingletonHolder is first initialized, normally through
         * ResponseFactory.getInstance(true).
         */
        static ResponseFactoryLocal INSTANCE = new ResponseFactoryLocal();
    }

    private SparseArray responseClasses2 = new SparseArray();

    /**
     * The base constructor has already run registerHandlers, so the defaults are added after the
     * main tables are filled.
     */
    private ResponseFactoryLocal() {
        registerDefaults();
    }

    private void registerDefaults() {
        // makeKey(4, 1) is 262145 and makeKey(4, 2) is 262146. Both point at SimpleResponse.
        responseClasses2.append(makeKey((byte) 4, (byte) 1), SimpleResponse.class);
        responseClasses2.append(makeKey((byte) 4, (byte) 2), SimpleResponse.class);
    }

    @Override
    protected void registerHandlers() {
        registerClass(FlagResponse.class, new FlagResponseHandler(true));
        registerClass(ServerInfoResponse.class, new PlainResponseHandler());
        registerClass(SimpleResponse.class, new SimpleResponseHandler(true));
        registerClass(CountResponse.class, new CountResponseHandler());
        registerClass(ToggleResponse.class, new ToggleResponseHandler(true));
    }

    // True when the packet has no registered response class, or its key is one of the defaults above.
    public boolean canHandle(final Packet packet) {
        return !isRegistered(packet) || responseClasses2.get(getKey(packet)) != null;
    }
}
