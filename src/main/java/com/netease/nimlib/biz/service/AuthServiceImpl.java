/*
 * Implements the authentication service. Login, logout, kicking another client and opening the
 * local cache are passed to the TaskDispatcher singleton. The device ID and the kicked-client type
 * are read from static providers. Login and kick requests carry the transaction from
 * BaseService.getTransaction().
 */
package com.netease.nimlib.biz.service;

import com.netease.nimlib.SdkState;
import com.netease.nimlib.biz.ClientInfo;
import com.netease.nimlib.biz.TaskDispatcher;
import com.netease.nimlib.biz.request.auth.KickClientRequest;
import com.netease.nimlib.invoke.BaseLoginFuture;
import com.netease.nimlib.invoke.BaseService;
import com.netease.nimlib.push.DeviceIdProvider;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.auth.OnlineClient;

public class AuthServiceImpl extends BaseService implements AuthService {

    @Override
    public String getDeviceID() {
        return DeviceIdProvider.getDeviceId();
    }

    @Override
    public int getKickedClientType() {
        return SdkState.getRetryCount();
    }

    @Override
    public InvocationFuture kickOtherClient(OnlineClient client) {
        // Only a ClientInfo supplies the client ID that the kick request needs. Any other
        // OnlineClient, or null, fails the instanceof check and nothing is sent.
        if (client instanceof ClientInfo) {
            ClientInfo info = (ClientInfo) client;
            KickClientRequest kickClientRequest = new KickClientRequest(info.getClientId());
            kickClientRequest.setTransaction(getTransaction());
            TaskDispatcher.getInstance().send(kickClientRequest);
        }

        return null;
    }

    @Override
    public AbortableFuture login(LoginInfo loginInfo) {
        // The login is already dispatched before the future is built. The returned future does not
        // start the login; it only offers a way to cancel it.
        TaskDispatcher.getInstance().login(getTransaction(), loginInfo);

        // 用于abort登录
        return new BaseLoginFuture(loginInfo) {

            // Aborting runs this service's logout and returns false in every case.
            @Override
            public boolean abort() {
                logout();
                return false;
            }
        };
    }

    @Override
    public void logout() {
        TaskDispatcher.getInstance().logout();
    }

    @Override
    public boolean openLocalCache(String account) {
        // Returns the dispatcher's result for opening the given account's local cache.
        return TaskDispatcher.getInstance().openLocalCache(account);
    }
}
