/*
 * Converts the outcome of an asynchronous room command HTTP request into a single onResult(code,
 * message) call on the handler. A JSON body with code 200 maps to "success", other JSON bodies map
 * to their code and errmsg, unparseable bodies map to 400, and transport errors pass through; a
 * null handler drops every result.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.yunxin.base.http.AsyncHttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class RoomCommandCallback implements AsyncHttpURLConnection.AsyncHttpEvents {
    final IRtcRoomServerHandler handler;

    RoomCommandCallback(IRtcRoomServerHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onHttpComplete(String value) {
        try {
            JSONObject object = new JSONObject(value);
            // A body without "code" yields -1, which takes the failure branch with an empty
            // message when "errmsg" is also absent.
            int code = object.optInt("code", -1);
            if (handler != null) {
                if (code == 200) {
                    handler.onResult(200, "success");
                } else {
                    handler.onResult(code, object.optString("errmsg"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            if (handler != null) {
                // The raw response text becomes the message, so the caller can see what failed to
                // parse.
                handler.onResult(400, value);
            }
        }
    }

    @Override
    public final void onHttpError(int code, String reason) {
        if (handler != null) {
            // The HTTP layer's code and reason are forwarded unchanged.
            handler.onResult(code, reason);
        }
    }
}
