/*
 * Decodes a type 6, code 3 response: it reads one buffer, treats the string at key 5 as JSON, and
 * takes an integer logUploadType from it.
 */
package com.netease.nimlib.response.type6;

import com.netease.nimlib.response2.BaseResponse;
import com.netease.nimlib.response2.ResponseType;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取日志上传配置
 */
@ResponseType(type = 6, codes = "3")
public class LogConfigResponse extends BaseResponse {

    /**
     * Starts at 0 and keeps that value when the string is null or empty or the JSON has no such
     * key.
     */
    private int logUploadType = 0;

    public int getLogUploadType() {
        return logUploadType;
    }

    @Override
    public PacketReader parse(PacketReader payloadReader) throws JSONException {
        PacketBuffer body = PacketCodec.readBuffer(payloadReader);
        String jsonString = body.getString(5);
        // A null or empty string skips JSON parsing; non-empty text that is not valid JSON makes
        // the JSONObject constructor throw JSONException out of parse.
        if (jsonString != null && jsonString.length() > 0) {
            JSONObject jsonObject = new JSONObject(jsonString);
            // optInt also falls back to 0 when the value cannot be read as a number.
            logUploadType = jsonObject.optInt("logUploadType", 0);
        }
        return null;
    }
}
