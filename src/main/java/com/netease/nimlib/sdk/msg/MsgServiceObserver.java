package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.observer.ObserverInterface;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.msg.model.BroadcastMessage;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.msg.model.RoamMsgHasMoreOption;

import java.util.List;

/**
 * Observers of what the server sends about messages. Each method adds (register true) or removes
 * its observer.
 */
@ObserverInterface
public interface MsgServiceObserver {

    /** A message changed here, such as a call record whose call went on. */
    void observeMsgStatus(Observer<IMMessage> observer, boolean register);

    /** Messages received, in time order. */
    void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register);

    /** Recent sessions changed by new messages. */
    void observeRecentContact(Observer<List<RecentContact>> observer, boolean register);

    /** The recent sessions kept at the server, as a sync brings them. */
    void observeRoamContacts(Observer<List<RecentContact>> observer, boolean register);

    /** Sessions with older roaming messages left at the server. */
    void observeRoamMsgHasMore(Observer<List<RoamMsgHasMoreOption>> observer, boolean register);

    /** Read receipts of one-to-one sessions. */
    void observeMessageReceipt(Observer<List<MessageReceipt>> observer, boolean register);

    /** Broadcast messages of the app. */
    void observeBroadcastMessage(Observer<BroadcastMessage> observer, boolean register);

    /** A message this account deleted for itself on another client. */
    void observeDeleteMsgSelf(Observer<IMMessage> observer, boolean register);
}
