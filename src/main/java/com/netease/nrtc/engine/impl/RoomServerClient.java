/*
 * Sends a room command as an asynchronous HTTP request with a token header and a JSON body of
 * server uid, channel id and client uid, then delivers the reply through RoomCommandCallback. The
 * base URL is a single static value shared by every later sendCommand call, and setRoomServerUrl
 * can replace it at any time.
 */
package com.netease.nrtc.engine.impl;

import android.text.TextUtils;

import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.yunxin.base.http.AsyncHttpURLConnection;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomServerClient {

    private static String roomServerUrl = "https://roomserver.example/v1/sdk/command/rooms";

    public static void sendCommand(long cuid, long channelId, String token, long suid,
                                   IRtcRoomServerHandler handler) throws JSONException {
        // Locale.US keeps the digits ASCII; for example, channel 42 gives the base URL followed by
        // "/42".
        String url = String.format(Locale.US,"%s/%d", roomServerUrl, channelId);

        HashMap<String, String> header = new HashMap<>();
        header.put("Token", token);

        JSONObject object = new JSONObject();
        object.put("suid", suid);
        object.put("cid", channelId);
        object.put("uid", cuid);
        // The command number is fixed, so every call sends the same command, only to different
        // channels and users.
        object.put("cmd", 10001);

        AsyncHttpURLConnection client = new AsyncHttpURLConnection(url, object.toString(), new RoomCommandCallback(handler));
        client.setHead(header);
        client.setTimeOut(3000);
        // send returns without waiting for the reply; the result comes back later through the
        // callback.
        client.send();
    }

    public static void setRoomServerUrl(String uri) {
        // An empty or null value leaves the current URL in place.
        if (TextUtils.isEmpty(uri)) {
            return;
        }

        // Since "https" also starts with "http", the first test alone decides; any other scheme is
        // ignored without notice.
        if (uri.startsWith("http") || uri.startsWith("https")) {
            roomServerUrl = uri;
        }
    }
}
