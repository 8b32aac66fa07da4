/*
 * Applies fresh RTC server settings received after a relogin, on the manager's main handler. The
 * response is used only when a chat is still current and its chat id matches the channel the
 * relogin was made for; otherwise it is logged with the session type and dropped. Each of turn,
 * proxy and reproxy that is non-empty in the parsed config overwrites both the relogin config and
 * the manager's rtcConfig. The updated relogin config then goes to the RTC engine. If all three
 * fields are empty, nothing changes.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.avchat.config.RtcConfigParser;
import com.netease.nimlib.avchat.protocol.response.channel.RtcConfigResponse;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.sdk.util.NIMUtil;
import com.netease.nrtc.engine.rawapi.RtcConfig;

class ReloginConfigTask implements Runnable {
    final ReloginTask outer;
    final BaseResponse response;

    ReloginConfigTask(ReloginTask outer, BaseResponse response) {
        this.outer = outer;
        this.response = response;
    }

    @Override
    public void run() {
        if (outer.manager.chatInfo != null && outer.config.channel == outer.manager.chatInfo.getChatId()) {
            RtcConfigResponse configResponse = (RtcConfigResponse) response;
            RtcConfigParser parser = new RtcConfigParser();
            parser.parseConfig(configResponse.getConfig());
            RtcConfig newConfig = parser.getRtcConfig();
            if (NIMUtil.isEmpty(newConfig.turn) && NIMUtil.isEmpty(newConfig.proxy) && NIMUtil.isEmpty(newConfig.reproxy)) {
                Logger.error("AVChatManager", "relogin request config success , but all empty");
            } else {
                Logger.debug("AVChatManager", "relogin new config :" + configResponse.getConfig());

                if (!NIMUtil.isEmpty(newConfig.turn)) {
                    // 更新turn信息
                    outer.config.turn = newConfig.turn;
                    outer.manager.rtcConfig.turn = newConfig.turn;
                }
                if (!NIMUtil.isEmpty(newConfig.proxy)) {
                    // 设置代理信息
                    outer.config.proxy = newConfig.proxy;
                    outer.manager.rtcConfig.proxy = newConfig.proxy;
                }
                if (!NIMUtil.isEmpty(newConfig.reproxy)) {
                    // 设置Reproxy信息
                    outer.config.reproxy = newConfig.reproxy;
                    outer.manager.rtcConfig.reproxy = newConfig.reproxy;
                }
                // 更新RTC配置信息
                outer.manager.rtcEngine.setNewLoginConfig(outer.config);
            }
        } else {
            Logger.error("AVChatManager", "relogin request config success , but not current , reason : " + outer.sessionType);
        }
    }
}
