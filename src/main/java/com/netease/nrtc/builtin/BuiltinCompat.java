/*
 * Builds the built-in device compatibility defaults for the current handset from android.os.Build
 * fields. populate, called once from the constructor, fills one flat map through static helpers,
 * each of which writes a baseline for one ConfigKeys entry and overrides it for matching
 * manufacturers, models, boards or hardware names. Two audio overrides go into a separate map that
 * is nested under the VOIP_PROFILE key. Entries that ConfigKeys.resolve rejects are dropped, and
 * the rest are merged as defaults of the inherited CompatItem, so they become readable only after
 * a reload copies defaults into the current values.
 */
package com.netease.nrtc.builtin;

import android.os.Build;

import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.compat2.ExcludeList;
import com.netease.yunxin.base.trace.Trace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BuiltinCompat extends CompatItem {
    /**
     * Joins manufacturer, board and model with '#' separators, so putMimeTypes' exact comparison
     * requires all three parts to agree.
     */
    private static final String deviceKey = (Build.MANUFACTURER + "#" + Build.BOARD + "#" + Build.MODEL);

    // Blacklisted on every non-Samsung device and on the listed models.
    private static void putVendorFlags(Map map) {
        // Non-Samsung devices are already TRUE here, so the model switch below only changes the
        // outcome on a Samsung device.
        if (!Build.MANUFACTURER.equals("samsung")) {
            map.put(ConfigKeys.HW_AEC_BLACKLIST.key, Boolean.TRUE);
        } else {
            map.put(ConfigKeys.HW_AEC_BLACKLIST.key, Boolean.FALSE);
        }
        switch (Build.MODEL) {
            case "MotoG3":
            case "ONE A2005":
            case "D6503":
            case "Lenovo S860e":
                map.put(ConfigKeys.HW_AEC_BLACKLIST.key, Boolean.TRUE);
                break;
            default:
                break;
        }
    }

    // Blacklisted on every non-Samsung device and on the listed models.
    private static void putModelFlags(Map map) {
        // As with the AEC flag, the switch can only turn a Samsung FALSE into TRUE, because every
        // other manufacturer is TRUE before it runs.
        if (!Build.MANUFACTURER.equals("samsung")) {
            map.put(ConfigKeys.HW_NS_BLACKLIST.key, Boolean.TRUE);
        } else {
            map.put(ConfigKeys.HW_NS_BLACKLIST.key, Boolean.FALSE);
        }
        switch (Build.MODEL) {
            case "Nexus 10":
            case "Nexus 9":
            case "ONE A2005":
            case "Lenovo S860e":
                map.put(ConfigKeys.HW_NS_BLACKLIST.key, Boolean.TRUE);
                break;
            default:
                break;
        }
    }

    private static void putDefaultDisabled(Map map) {
        map.put(ConfigKeys.HW_AGC_BLACKLIST.key, Boolean.FALSE);
    }

    /**
     * Returns early unless the model is ROB6_QW or the device is an HTC HTC_D820u, compared
     * case-insensitively. The caller passes the VOIP profile map, so the recorder source of 0
     * lands nested under VOIP_PROFILE rather than at top level.
     */
    private static void putRobOverride(Map map) {
        if (!Build.MODEL.equals("ROB6_QW") && (!Build.MANUFACTURER.equalsIgnoreCase("HTC") || !Build.MODEL.equalsIgnoreCase("HTC_D820u"))) {
            return;
        }
        map.put(ConfigKeys.RECORDER_SOURCE.key, 0);
    }

    private static void putListedModelFlags(Map map) {
        map.put(ConfigKeys.HW_ENCODER_H264_BLACKLIST.key, Boolean.FALSE);
        switch (Build.MODEL) {
            case "SAMSUNG-SGH-I337":
            case "Nexus 7":
            case "Nexus 4":
            case "MI 2S":
            case "OPPO R9s":
                map.put(ConfigKeys.HW_ENCODER_H264_BLACKLIST.key, Boolean.TRUE);
                break;
            default:
                break;
        }
    }

    /**
     * Defaults to 4 and switches to 32 on HUAWEI devices whose hardware name starts with 'hi' or
     * 'kirin'. For example, a HUAWEI with HARDWARE 'kirin970' ends with 32, while any other maker
     * with the same hardware keeps 4. startsWith is case-sensitive.
     */
    private static void putHardwareLimit(Map map) {
        map.put(ConfigKeys.HW_ENCODER_ALIGNMENT_BLACKLIST.key, 4);
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && (Build.HARDWARE.startsWith("hi") || Build.HARDWARE.startsWith("kirin"))) {
            map.put(ConfigKeys.HW_ENCODER_ALIGNMENT_BLACKLIST.key, 32);
        }
    }

    /**
     * Any one alternative sets TRUE. Most pairs need both a device or manufacturer and a model,
     * while hnnem-h devices, the vivo X20A and every OnePlus device match alone. Samsung
     * SM-G930/935/950/955 models match by substring, so 'SM-G930F' qualifies, and the rest match
     * by exact string.
     */
    private static void putPlatformExceptions(Map map) {
        map.put(ConfigKeys.NO_CAMERA2_BLACKLIST.key, Boolean.FALSE);
        if ((Build.DEVICE.equalsIgnoreCase("ocean") && Build.MODEL.equalsIgnoreCase("oe106"))
                || (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && Build.MODEL.equalsIgnoreCase("PLK-AL10"))
                || (Build.DEVICE.equalsIgnoreCase("trident") && Build.MODEL.equalsIgnoreCase("de106"))
                || (Build.DEVICE.equalsIgnoreCase("shark") && Build.MODEL.equalsIgnoreCase("skr-a0"))
                || (Build.DEVICE.equalsIgnoreCase("on7xelte") && Build.MODEL.equalsIgnoreCase("SM-G610F"))
                || (Build.DEVICE.equalsIgnoreCase("m2c") && Build.MODEL.equalsIgnoreCase("M578CA"))
                || Build.DEVICE.equalsIgnoreCase("hnnem-h")
                || Build.MODEL.equalsIgnoreCase("vivo X20A")
                || Build.MANUFACTURER.equalsIgnoreCase("oneplus")
                || (Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.MODEL != null
                && (Build.MODEL.contains("SM-G930") || Build.MODEL.contains("SM-G935") || Build.MODEL.contains("SM-G950") || Build.MODEL.contains("SM-G955") || Build.MODEL.equals("SM-G892A") || Build.MODEL.equals("SM-G892U") || Build.MODEL.equals("SC-02H") || Build.MODEL.equals("SC-02J") || Build.MODEL.equals("SC-03J") || Build.MODEL.equals("SCV33") || Build.MODEL.equals("SCV35") || Build.MODEL.equals("SCV36")))) {
            map.put(ConfigKeys.NO_CAMERA2_BLACKLIST.key, Boolean.TRUE);
        }
    }

    /**
     * OPPO R9s appears here and in putListedModelFlags, so it is blacklisted for both H264
     * decoding and encoding.
     */
    private static void putHtcFlags(Map map) {
        map.put(ConfigKeys.HW_DECODER_H264_BLACKLIST.key, Boolean.FALSE);
        switch (Build.MODEL) {
            case "HTC 802t":
            case "OPPO R9s":
                map.put(ConfigKeys.HW_DECODER_H264_BLACKLIST.key, Boolean.TRUE);
                break;
            default:
                break;
        }
    }

    private static void putLegacyDisabled(Map map) {
        map.put(ConfigKeys.OPENSLES_BLACKLIST.key, Boolean.FALSE);
    }

    /**
     * Writes nothing unless a match is found, so most devices carry no decoder MIME entry. Each
     * match stores an ExcludeList whose include array holds the named type and whose exclude array
     * is empty. If both conditions held, the HUAWEI entry would replace the vivo one.
     */
    private static void putMimeTypes(Map map) {
        if ("vivo X5V".equals(Build.MODEL)) {
            map.put(ConfigKeys.DECODER_MIME_BLACKLIST.key, ExcludeList.create(new String[]{"audio/x-ms-wma"}, null, String.class));
        }
        if (deviceKey.equals("HUAWEI#EVA-AL00#EVA-AL00")) {
            map.put(ConfigKeys.DECODER_MIME_BLACKLIST.key, ExcludeList.create(new String[]{"audio/flac"}, null, String.class));
        }
    }

    /**
     * The only value written is AUDIO_MODE = 2, and only for the listed manufacturer/model pairs
     * and bare model strings. It goes into the profile map, not the top-level one.
     */
    private static void putSampleRateOverride(Map map) {
        if ((Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && (Build.MODEL.equalsIgnoreCase("MI 3C") || Build.MODEL.equalsIgnoreCase("MI 5"))) || ((Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") && (Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010") || Build.MODEL.equalsIgnoreCase("HUAWEI A199"))) || ((Build.MANUFACTURER.equalsIgnoreCase("LENOVO") && (Build.MODEL.equalsIgnoreCase("Lenovo K910e") || Build.MODEL.equalsIgnoreCase("Lenovo S860e") || Build.MODEL.equalsIgnoreCase("Lenovo A750e"))) || ((Build.MANUFACTURER.equalsIgnoreCase("YuLong") && Build.MODEL.equals("9070")) || Build.MODEL.equals("SM701") || Build.MODEL.equalsIgnoreCase("A0001") || Build.MODEL.equalsIgnoreCase("XT1058") || Build.MODEL.equalsIgnoreCase("XT1053") || Build.MODEL.equalsIgnoreCase("XT1060") || (Build.MANUFACTURER.equalsIgnoreCase("Sony") && Build.MODEL.equalsIgnoreCase("L39h")) || (Build.MANUFACTURER.equalsIgnoreCase("Meizu") && Build.MODEL.equalsIgnoreCase("MX4 Pro")))))) {
            map.put(ConfigKeys.AUDIO_MODE.key, 2);
        }
    }

    public void populate() {
        HashMap map = new HashMap(16);
        putVendorFlags(map);
        putModelFlags(map);
        putDefaultDisabled(map);
        putListedModelFlags(map);
        putHardwareLimit(map);
        putHtcFlags(map);
        putLegacyDisabled(map);
        putMimeTypes(map);
        putPlatformExceptions(map);
        // The profile map is stored even when empty. Whether it survives depends on how
        // ConfigKeys.resolve treats VOIP_PROFILE.
        Map profileMap = new HashMap();
        putSampleRateOverride(profileMap);
        putRobOverride(profileMap);
        map.put(ConfigKeys.VOIP_PROFILE.key, profileMap);
        // Drop every entry whose value does not pass the key's verification.
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // resolve is used only as a check: the map keeps the original value, not what resolve
            // returned. Removing through the iterator avoids a ConcurrentModificationException
            // during the walk.
            if (ConfigKeys.resolve((String) entry.getKey(), entry.getValue()) == null) {
                Trace.w("BuiltinCompatItem", "verify fails, discard by key -> " + ((String) entry.getKey()));
                it.remove();
            }
        }
        // false routes the map into the defaults store. Nothing here calls reload, so lookups see
        // these values only after a later reload.
        merge(map, false);
    }

    /**
     * The superclass rejects a null config before populate runs.
     */
    public BuiltinCompat(CompatConfig compatConfig) {
        super(compatConfig);
        populate();
    }
}
