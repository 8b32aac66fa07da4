/*
 * Turns a successful item-list response of account strings into one ResponseType per account and
 * hands the whole list to PushDispatcher. It then calls sendResponse with a null result, whether
 * or not anything was dispatched.
 */
package com.netease.nimlib.biz.handler.friend;

import com.netease.nimlib.biz.ResponseType;
import com.netease.nimlib.response.AbstractResponseHandler;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.protocol.frame.two.ItemListResponse;
import com.netease.nimlib.push.PushDispatcher;

import java.util.ArrayList;
import java.util.List;

public class FriendSyncHandler extends AbstractResponseHandler {

    @Override
    public void handle(BaseResponse response) {
        ItemListResponse res = (ItemListResponse) response;
        if (res.isHttpOk() && res.getItems().size() > 0) {
            List<String> accounts = res.getItems();
            List<ResponseType> responseTypes = new ArrayList<>(res.getItems().size());
            for (String account : accounts) {
                ResponseType responseType = new ResponseType();
                responseType.setAccount(account);
                responseTypes.add(responseType);
            }
            PushDispatcher.dispatch(responseTypes);
        }
        // Runs even when the response failed or held no items, so the request is answered in every
        // case.
        sendResponse(response, null);
    }
}
