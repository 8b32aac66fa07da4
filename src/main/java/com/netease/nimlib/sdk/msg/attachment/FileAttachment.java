package com.netease.nimlib.sdk.msg.attachment;

import com.netease.nimlib.util.JsonUtils2;

import org.json.JSONObject;

/**
 * A file kept at the upload server: its name, size, md5 and address. The JSON fields it does not
 * read stay in it, so the kinds of file that add their own (image, audio, video) keep them.
 */
public class FileAttachment implements MsgAttachment {

    private final String json;
    private final String displayName;
    private final long size;
    private final String md5;
    private final String url;

    public FileAttachment(String attach) {
        JSONObject object = JsonUtils2.parseObject(attach);
        // Unparseable or null input keeps "{}". toJson then never returns null, and the other
        // fields stay null or 0.
        json = object == null ? "{}" : object.toString();
        displayName = object == null ? null : JsonUtils2.getString(object, "name");
        size = object == null ? 0 : JsonUtils2.getLong(object, "size");
        md5 = object == null ? null : JsonUtils2.getString(object, "md5");
        url = object == null ? null : JsonUtils2.getString(object, "url");
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getSize() {
        return size;
    }

    public String getMd5() {
        return md5;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toJson(boolean send) {
        // Returns the JSON as received, so fields added by other file kinds survive; send does not
        // change it.
        return json;
    }
}
