/*
 * Reads one proxied HTTP exchange out of a PacketBuffer: fromProperty fills a fresh instance tag
 * by tag, and the getters return what was read.
 */
package com.netease.nimlib.sdk.passthrough.model;

import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import java.io.Serializable;

/**
 * An HTTP exchange the IM server passes through to the app's own server: tags 1 zone, 2 path,
 * 3 method, 4 header, 5 body.
 */
public class PassthroughProxyData implements Serializable {

    private String zone;
    private String path;
    /**
     * Kept as the integer of tag 3; no mapping to an HTTP verb happens here.
     */
    private int method;
    private String header;
    private String body;

    /**
     * The fields have no setters, so this factory is the only way they get values.
     */
    public static PassthroughProxyData fromProperty(PacketBuffer buffer) {
        PassthroughProxyData data = new PassthroughProxyData();
        data.zone = buffer.getString(1);
        data.path = buffer.getString(2);
        data.method = buffer.getInteger(3);
        data.header = buffer.getString(4);
        data.body = buffer.getString(5);
        return data;
    }

    public String getZone() {
        return zone;
    }

    public String getPath() {
        return path;
    }

    public int getMethod() {
        return method;
    }

    public String getHeader() {
        return header;
    }

    public String getBody() {
        return body;
    }
}
