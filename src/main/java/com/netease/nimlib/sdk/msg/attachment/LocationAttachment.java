/*
 * Parses a location from attachment JSON (lat, lng, title) and writes the same three keys back in
 * toJson.
 */
package com.netease.nimlib.sdk.msg.attachment;

import com.netease.nimlib.util.JsonUtils2;

import org.json.JSONObject;

/**
 * A place: latitude, longitude and a title.
 */
public class LocationAttachment implements MsgAttachment {

    private double latitude;
    private double longitude;
    private String address;

    public LocationAttachment(String attach) {
        JSONObject object = JsonUtils2.parseObject(attach);
        // When parseObject gives null, the fields keep 0.0, 0.0 and a null title instead of
        // failing.
        if (object != null) {
            latitude = JsonUtils2.getDouble(object, "lat");
            longitude = JsonUtils2.getDouble(object, "lng");
            address = JsonUtils2.getString(object, "title");
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toJson(boolean send) {
        // Builds a fresh object from the fields, so any other keys in the parsed input are not
        // kept; the send flag does not change the output.
        JSONObject object = new JSONObject();
        JsonUtils2.put(object, "lat", latitude);
        JsonUtils2.put(object, "lng", longitude);
        JsonUtils2.putString(object, "title", address);
        return object.toString();
    }
}
