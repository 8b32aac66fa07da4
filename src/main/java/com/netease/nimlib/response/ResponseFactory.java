/*
 * Maps incoming packets to response classes, extra codes and handlers, keyed by the packet's
 * service id and command id. Each subclass fills the tables from registerHandlers, which the base
 * constructor calls, by passing annotated response classes to registerClass. getInstance picks the
 * local or UI singleton. Callers then check isRegistered, build a response with newResponse, and
 * look up its handler and extra code with the same key.
 */
package com.netease.nimlib.response;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.Packet;

public abstract class ResponseFactory {

    // Key made of the type in the upper bits and the subtype in the lower bits.
    protected static int makeKey(byte type, byte subtype) {
        // Example: type 4 and subtype 2 give (4 << 16) | 2 = 262146.
        return ((type << 16) | subtype);
    }

    public static ResponseFactory getInstance(boolean isLocal) {
        return isLocal ? ResponseFactoryLocal.SingletonHolder.INSTANCE : ResponseFactoryUi.SingletonHolder.INSTANCE;
    }

    protected static int getKey(Packet packet) {
        return makeKey(packet.getServiceId(), packet.getCommandId());
    }

    /**
     * All three tables share one key per service/command pair. A handler entry exists only where a
     * non-null handler was registered.
     */
    private SparseArray responseClasses = new SparseArray();
    private SparseIntArray extraCodes = new SparseIntArray();
    private SparseArray handlers = new SparseArray();

    /**
     * Field initializers above have already run, so the tables exist. Subclass fields and
     * constructor bodies have not yet run when registerHandlers is called.
     */
    protected ResponseFactory() {
        registerHandlers();
    }

    public boolean isRegistered(Packet packet) {
        if (packet == null) {
            return false;
        }
        int i = responseClasses.indexOfKey(getKey(packet));
        return i >= 0;
    }

    protected abstract void registerHandlers();

    @SuppressWarnings("unchecked")
    protected void registerClass(Class cls, ResponseHandler handler) {
        ResponseType responseType = (ResponseType) cls.getAnnotation(ResponseType.class);
        if (responseType == null) {
            return;
        }
        byte type = responseType.type();
        String[] codes = responseType.codes();
        if (codes.length == 0) {
            return;
        }
        for (String encoded : codes) {
            // Each code is "subtype" or "subtype#extra", so "3#200" maps subtype 3 to extra code
            // 200. A non-numeric part throws NumberFormatException. Appending a key that already
            // exists replaces the earlier value.
            String[] references = encoded.split(SPLITTER);
            if (references.length == 0) {
                continue;
            }
            int key = makeKey(type, Byte.parseByte(references[0]));
            if (references.length >= 2) {
                int extra = Integer.parseInt(references[1]);
                extraCodes.append(key, extra);
            }
            responseClasses.append(key, cls);
            if (handler != null) {
                handlers.append(key, handler);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public ResponseHandler getHandler(Packet packet) {
        if (packet == null || handlers == null) {
            return null;
        }
        return (ResponseHandler) handlers.get(getKey(packet));
    }

    public Integer getExtra(Packet packet) {
        if (packet == null || extraCodes == null) {
            return null;
        }
        int key = getKey(packet);
        // SparseIntArray returns 0 for a key with no extra, so this returns 0, not null, for
        // registered packets that have no "#" part.
        return extraCodes.get(key);
    }

    public BaseResponse newResponse(Packet packet) {
        Class<? extends BaseResponse> responseClass = getResponseClass(packet);
        if (responseClass == null) {
            return null;
        }
        try {
            // Needs an accessible no-argument constructor. On failure the error is logged and null
            // is returned, the same as for an unregistered packet.
            return (BaseResponse) responseClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            Logger.d("ResponseFactory", "newResponse is error", e);
        }
        return null;
    }

    private Class getResponseClass(Packet packet) {
        if (packet == null || responseClasses == null) {
            return null;
        }
        return (Class) responseClasses.get(getKey(packet));
    }

    private final static String SPLITTER = "#";

}
