package com.netease.nimlib.push.link.response;

import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;

/**
 * Sync state pushes with no body: 4/1 when the server starts syncing the client after login, 4/2
 * when it is done.
 */
@ResponseType(type = 4, codes = {"1", "2"})
public class SimpleResponse extends BaseResponse {

    @Override
    public PacketReader parse(PacketReader reader) {
        // There is no body to read; the packet type alone carries the state.
        return null;
    }
}
