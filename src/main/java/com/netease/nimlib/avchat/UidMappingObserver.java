/*
 * Handles a batch of mappings whose values are uids. A non-empty map is stored on the manager.
 * Each waiting channel member whose uid appears among the values gets a UserJoinedTask posted to
 * the main handler, and those uids are then removed from channelMembers, so PendingCallTask stops
 * polling for them.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.Observer;

import java.util.Map;
import java.util.Vector;

class UidMappingObserver implements Observer {
    final AVChatManagerImpl manager;

    UidMappingObserver(AVChatManagerImpl manager) {
        this.manager = manager;
    }

    public void onUsersJoinedMap(Map map) {
        if (map != null && !map.isEmpty()) {
            manager.updateAccountMapping(map);

            for (Long aLong : (Vector<Long>) manager.channelMembers) {
                if (map.containsValue(aLong)) {
                    manager.mainHandler.post(new UserJoinedTask(this, aLong));
                }
            }

            manager.channelMembers.removeAll(map.values());
        }
    }

    @Override
    public void onEvent(Object o) {
        onUsersJoinedMap((Map) o);
    }
}
