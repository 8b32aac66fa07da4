package com.netease.nimlib.biz.request.common;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.push.packet.pack.Packer;

import java.util.List;

/**
 * A request of any ids that carries a list of longs (the acks of what the server sent): their
 * count, the longs, then the code when one is set.
 */
public class ListRequest extends Session {

    private byte serviceId;
    private byte commandId;
    private List<Long> ids;
    /**
     * Only positive values are sent; the default 0 sends none.
     */
    private int code;

    public void setServiceId(byte serviceId) {
        this.serviceId = serviceId;
    }

    public void setCommandId(byte commandId) {
        this.commandId = commandId;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public byte getServiceId() {
        return serviceId;
    }

    @Override
    public byte getCommandId() {
        return commandId;
    }

    @Override
    public Packer packRequest() {
        Packer packer = new Packer();
        // ids must be set before packing. The count goes first, so the reader knows how many longs
        // follow.
        packer.putSize(ids.size());
        for (long id : ids) {
            packer.put(id);
        }
        // The code trails the longs only when above 0, so with no code the body is the count and
        // the list alone.
        if (code > 0) {
            packer.put(code);
        }
        return packer;
    }
}
