package com.netease.nimlib.plugin.interact;

/**
 * What the chat room plugin tells the IM library.
 */
public interface IChatRoomInteract {

    /**
     * The link address of the room with this id.
     */
    String getRoomLinkAddress(String roomId);
}
