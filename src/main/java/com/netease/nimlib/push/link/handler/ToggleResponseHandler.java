package com.netease.nimlib.push.link.handler;

import com.netease.nimlib.push.link.LinkClient;
import com.netease.nimlib.push.link.response.ToggleResponse;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;

import java.util.ArrayList;

/**
 * Other clients going online or offline. On the link side it updates the list of the account's
 * other clients; a waiting kick request gets the removed clients.
 */
public class ToggleResponseHandler extends AbstractResponseHandler {

    private final boolean local;

    public ToggleResponseHandler(boolean local) {
        this.local = local;
    }

    @Override
    public void handle(BaseResponse response) {
        ToggleResponse toggle = (ToggleResponse) response;
        // A failed reply still reaches the waiting request but never changes the link's client
        // list.
        if (local && toggle.isSuccessful()) {
            LinkClient.getInstance().onClientsChanged(toggle.isOnline(), toggle.getClients());
        }
        // A new list, so the request can change it without touching the response's list.
        sendResponse(response, new ArrayList<>(toggle.getClients()));
    }
}
