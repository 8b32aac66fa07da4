package com.netease.nimlib.message;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

import org.json.JSONObject;

import java.util.Map;

/**
 * Session ids and extensions as the server takes them.
 */
public class MessageUtil {

    /** "p2p|account", "team|id" or "superTeam|id"; other types are named by their value. */
    public static String buildSessionId(SessionTypeEnum sessionType, String account) {
        String prefix;
        switch (sessionType) {
            case P2P:
                prefix = "p2p";
                break;
            case Team:
                prefix = "team";
                break;
            case SUPER_TEAM:
                prefix = "superTeam";
                break;
            default:
                // Types without a name fall back to their number, so value 5 gives "5|id".
                prefix = String.valueOf(sessionType.getValue());
                break;
        }
        return prefix + "|" + account;
    }

    /** The map as a JSON object; null for none. */
    public static String encodeExtension(Map extension) {
        // No extension stays a null column rather than "{}", and readers turn an empty column back
        // into null.
        return extension == null ? null : new JSONObject(extension).toString();
    }
}
