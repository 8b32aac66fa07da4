/*
 * Request whose body is a single string, the detection result given to the constructor, sent as
 * service 9, command 10.
 */
package com.netease.nimlib.avchat.signal.protocol.request;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.pack.Packer;

/**
 * Uploads a network detection's result, its JSON (9/10).
 */
public class AVChatNetDetectRequest extends Session {

    private final String result;

    public AVChatNetDetectRequest(String result) {
        this.result = result;
    }

    @Override
    public Packer packRequest() {
        Packer packer = new Packer();
        // The result is packed as it came, with no check here.
        packer.put(result);
        return packer;
    }

    @Override
    public byte getServiceId() {
        return 9;
    }

    @Override
    public byte getCommandId() {
        return 10;
    }
}
