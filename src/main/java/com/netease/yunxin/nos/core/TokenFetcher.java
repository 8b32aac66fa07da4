/*
 * Fetches an upload token from the token server, with the app key and SDK details as headers, then
 * parses and checks the answer, turning any failure into a logged error and null.
 */
package com.netease.yunxin.nos.core;

import android.text.TextUtils;

import com.netease.yunxin.nos.model.UploadResponse;
import com.netease.yunxin.nos.sdk.NosComponent;
import com.netease.yunxin.nos.sdk.NosFacade;
import com.netease.yunxin.nos.sdk.NosToken;
import com.netease.yunxin.nos.upload.NosManager;
import com.netease.yunxin.nos.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the token server for an upload token: a POST to the component's token URL, answered with
 * the token's JSON ({"bucket","token","obj","expire","scene","file_expire"}).
 */
public final class TokenFetcher {
    private static final String TAG = "TokenFetcher";

    private TokenFetcher() {
    }

    /**
     * Returns null when no usable token came back.
     */
    public static NosToken fetchToken(String sdkType, String sdkVersion) {
        NosComponent component = NosFacade.getNosComponent();
        Map<String, String> headers = new HashMap<>();
        headers.put("appkey", component.getAppKey());
        headers.put("sdktype", sdkType);
        headers.put("sdkver", sdkVersion);
        headers.put("platform", "Android");
        // An empty byte array, not null, so the client sends a POST with a zero-length body.
        UploadResponse response = NosManager.getClient().execute("POST", component.getTokenURL(), headers, new byte[0], 0, 0);
        // Any status but 200, a request that got no answer (code -1), or an answer that is not a
        // JSON object ends here.
        if (response.code != 200 || response.body == null) {
            Logger.error(TAG, "fetch token failed, code " + response.code);
            return null;
        }
        NosToken token = NosToken.parseTokenFromString(response.body.toString());
        // A token that parsed but lacks its token, bucket or object name cannot start an upload,
        // so it is refused like a failed request.
        if (token == null || TextUtils.isEmpty(token.getToken()) || TextUtils.isEmpty(token.getBucket())
                || TextUtils.isEmpty(token.getObjectName())) {
            Logger.error(TAG, "token incomplete: " + response.body);
            return null;
        }
        return token;
    }
}
