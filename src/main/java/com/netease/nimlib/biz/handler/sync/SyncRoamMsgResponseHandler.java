/*
 * Saves the roaming-message timetag from a ContactsResponse. When the response carries contacts,
 * they replace the stored roaming contacts and observers are notified with them.
 */
package com.netease.nimlib.biz.handler.sync;

import com.netease.nimlib.biz.SyncPreferences;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response.type4.ContactsResponse;
import com.netease.nimlib.message.MsgDBHelper;
import com.netease.nimlib.message.RecentContactImpl;
import com.netease.nimlib.observer.ObserverNotifier;

import java.util.ArrayList;

public class SyncRoamMsgResponseHandler extends AbstractResponseHandler {

    private void handleRoamMsgResponse(ContactsResponse response) {
        // The timetag is saved first, whether or not contacts are present.
        SyncPreferences.saveRoamMsgTimetag(response.getTimestamp());
        if (response.isContactsPresent()) {
            ArrayList<RecentContactImpl> recents = response.getContacts();
            // Resetting first makes the save a full replacement rather than a merge.
            MsgDBHelper.resetRoamContacts();
            MsgDBHelper.saveRoamContacts(recents);
            ObserverNotifier.notifyRoamContacts(recents);
        }
    }

    @Override
    public void handle(BaseResponse response) {
        if (response instanceof ContactsResponse) {
            handleRoamMsgResponse((ContactsResponse) response);
        }
    }
}
