/*
 * Converts each entry of an EntryListResponse into a RoamMsgHasMoreOption. The collected options
 * are saved to the database, and observers are notified with the same list; other response types
 * are ignored.
 */
package com.netease.nimlib.biz.handler.sync;

import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response.type4.EntryListResponse;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.message.MsgDBHelper;
import com.netease.nimlib.observer.ObserverNotifier;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.sdk.msg.model.RoamMsgHasMoreOption;

import java.util.ArrayList;
import java.util.List;

public class SyncRoamMsgHasMoreResponseHandler extends AbstractResponseHandler {


    private void handleRoamMsgHasMore(EntryListResponse response) {
        List<PacketBuffer> items = response.getItems();
        ArrayList<RoamMsgHasMoreOption> options = new ArrayList<RoamMsgHasMoreOption>(items.size());
        for (PacketBuffer buffer : items) {
            // A buffer that fails to convert is logged and skipped, so one bad entry does not stop
            // the rest. The list may end up shorter than items, or empty, and it is still saved
            // and notified.
            try {
                RoamMsgHasMoreOption option = new RoamMsgHasMoreOption(buffer);
                options.add(option);
            } catch (Exception e) {
                e.printStackTrace();
                String message = (buffer == null ? "null" : buffer.toString());
                Logger.error("SyncRoamMsgHasMoreResponseHandler", "createRoamMsgHasMoreOption err, msg=" + message);
            }
        }
        MsgDBHelper.saveRoamMsgHasMore(options);
        ObserverNotifier.notifyRoamMsgHasMore(options);
    }

    @Override
    public void handle(BaseResponse response) {
        if (response instanceof EntryListResponse) {
            handleRoamMsgHasMore((EntryListResponse) response);
        }
    }
}
