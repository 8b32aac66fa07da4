/*
 * Value object for an upload token: bucket, token string, object name, expire, scene and file
 * expire. It also converts to and from JSON. jsonToToken and tokenToJson map the fields to the
 * keys "bucket", "token", "obj", "expire", "scene" and "file_expire". load and save apply that
 * mapping to lists through a JSON array, and parseTokenFromString and saveTokenToString apply it
 * to single objects. UploadTask uses the string form to store the token of a resumable upload.
 */
package com.netease.yunxin.nos.sdk;

import android.text.TextUtils;

import com.netease.yunxin.nos.util.JsonUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NosToken {
    private static final String KEY_BUCKET = "bucket";

    private static final String KEY_EXPIRE = "expire";

    private static final String KEY_FILE_EXPIRE = "file_expire";

    private static final String KEY_OBJ_NAME = "obj";

    private static final String KEY_SCENE = "scene";

    private static final String KEY_TOKEN = "token";

    private String bucket;

    private int expire;

    private long fileExpire;

    private String objectName;

    private String scene;

    private String token;

    /**
     * Returns null for null input; each field is read through JsonUtils2, so absent keys yield
     * whatever defaults that helper returns.
     */
    private static NosToken jsonToToken(JSONObject jSONObject) {
        if (jSONObject == null) {
            return null;
        }
        NosToken nosToken = new NosToken();
        nosToken.setBucket(JsonUtils2.getString(jSONObject, "bucket"));
        nosToken.setToken(JsonUtils2.getString(jSONObject, KEY_TOKEN));
        nosToken.setObjectName(JsonUtils2.getString(jSONObject, KEY_OBJ_NAME));
        nosToken.setExpire(JsonUtils2.getInt(jSONObject, KEY_EXPIRE));
        nosToken.setScene(JsonUtils2.getString(jSONObject, KEY_SCENE));
        nosToken.setFileExpire(JsonUtils2.getLong(jSONObject, KEY_FILE_EXPIRE));
        return nosToken;
    }

    /**
     * A null or empty string gives an empty list. A parse error stops the loop but keeps the
     * tokens read so far: for an array of three where the second element is not an object, the
     * list holds only the first token.
     */
    public static ArrayList load(String str) {
        ArrayList arrayList = new ArrayList();
        if (!TextUtils.isEmpty(str)) {
            try {
                JSONArray jSONArray = JsonUtils2.parseArray(str);
                for (int i = 0; i < jSONArray.length(); i++) {
                    NosToken jsonToToken = jsonToToken(jSONArray.getJSONObject(i));
                    if (jsonToToken != null) {
                        arrayList.add(jsonToToken);
                    }
                }
            } catch (Exception e) {
            }
        }
        return arrayList;
    }

    public static NosToken parseTokenFromString(String str) {
        return jsonToToken(JsonUtils2.parseObject(str));
    }

    /**
     * The list itself must be non-null; null elements are skipped because tokenToJson returns null
     * for them.
     */
    public static String save(List list) {
        JSONArray jSONArray = new JSONArray();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            JSONObject tokenToJson = tokenToJson((NosToken) it.next());
            if (tokenToJson != null) {
                jSONArray.put(tokenToJson);
            }
        }
        return jSONArray.toString();
    }

    /**
     * Requires a non-null token, since tokenToJson returns null for null and toString would then
     * throw.
     */
    public static String saveTokenToString(NosToken nosToken) {
        JSONObject tokenToJson = tokenToJson(nosToken);
        return tokenToJson.toString();
    }

    private static JSONObject tokenToJson(NosToken nosToken) {
        if (nosToken == null) {
            return null;
        }
        JSONObject jSONObject = new JSONObject();
        JsonUtils2.put(jSONObject, "bucket", nosToken.getBucket());
        JsonUtils2.put(jSONObject, KEY_TOKEN, nosToken.getToken());
        JsonUtils2.put(jSONObject, KEY_OBJ_NAME, nosToken.getObjectName());
        int expire2 = nosToken.getExpire();
        // If put throws, the exception is swallowed and the key is simply left out of the JSON.
        try {
            jSONObject.put(KEY_EXPIRE, expire2);
        } catch (JSONException e) {
        }
        JsonUtils2.put(jSONObject, KEY_SCENE, nosToken.getScene());
        long fileExpire2 = nosToken.getFileExpire();
        try {
            jSONObject.put(KEY_FILE_EXPIRE, fileExpire2);
        } catch (JSONException e2) {
        }
        return jSONObject;
    }

    public String getBucket() {
        return this.bucket;
    }

    public int getExpire() {
        return this.expire;
    }

    public long getFileExpire() {
        return this.fileExpire;
    }

    public String getObjectName() {
        return this.objectName;
    }

    public String getScene() {
        return this.scene;
    }

    public String getToken() {
        return this.token;
    }

    public void setBucket(String str) {
        this.bucket = str;
    }

    public void setExpire(int i) {
        this.expire = i;
    }

    public void setFileExpire(long j) {
        this.fileExpire = j;
    }

    public void setObjectName(String str) {
        this.objectName = str;
    }

    public void setScene(String str) {
        this.scene = str;
    }

    public void setToken(String str) {
        this.token = str;
    }
}
