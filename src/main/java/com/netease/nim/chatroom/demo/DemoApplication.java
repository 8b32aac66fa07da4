package com.netease.nim.chatroom.demo;

import android.app.Application;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.ServerAddresses;
import com.netease.nimlib.sdk.auth.LoginInfo;

/**
 * The classroom app's process start: starts the IM library with the settings of res/values, and
 * with them logs in.
 */
public class DemoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SDKOptions options = new SDKOptions();
        // All four values come from res/values, so a build points at its server without code
        // changes.
        options.appKey = getString(R.string.nim_app_key);
        options.serverConfig = new ServerAddresses();
        options.serverConfig.linkAddress = getString(R.string.nim_link_address);
        options.serverConfig.reportUrl = getString(R.string.nim_report_url);
        // The login goes in with the options; setup logs in with it on its own, and only when it
        // is valid.
        NIMClient.init(this, new LoginInfo(getString(R.string.nim_account), getString(R.string.nim_token)), options);
    }
}
