package com.netease.nimlib.sdk.uinfo;

import android.graphics.Bitmap;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * Given by the app: names and pictures of accounts and teams for the status-bar notifications.
 */
public interface UserInfoProvider {

    /** The picture of the account (P2P) or team; null for the app's icon. */
    Bitmap getAvatarForMessageNotifier(SessionTypeEnum sessionType, String sessionId);

    /** The name to show for the sender in the session; null or empty for the SDK's own choice. */
    String getDisplayNameForMessageNotifier(String account, String sessionId, SessionTypeEnum sessionType);
}
