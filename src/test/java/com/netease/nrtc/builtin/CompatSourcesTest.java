/*
 * Checks how CompatRegistry merges its sources. One source is a builtin one, and the others are
 * JSON files loaded through FileCompatLoader. The load helper writes each JSON string to the app
 * cache directory and returns a loader with the given name and order. Each test adds its sources,
 * calls reload(false) once, and only then queries with find or findAll. In both tests, the values
 * from the order-1 "local" file override those from the sources with a larger order.
 */
package com.netease.nrtc.builtin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import com.netease.nrtc.compat.ConfigKeys;
import com.netease.nrtc.compat2.CompatRegistry;
import com.netease.nrtc.config.JsonConfigParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CompatSourcesTest {
    /**
     * Writes json as UTF-8 to "<name>.cfg" in the cache directory, then wraps the file in a loader
     * whose CompatConfig carries the name, the order and a parser checked by
     * ConfigKeys.valueProvider.
     */
    private FileCompatLoader load(String name, int order, String json) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".cfg");
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        JsonConfigParser parser = new JsonConfigParser(ConfigKeys.valueProvider);
        // Only the "common" group and the group named after this device's manufacturer are read,
        // so any other group in the file is skipped.
        parser.setGroupNames(Arrays.asList("common", Build.MANUFACTURER));
        return new FileCompatLoader(file.getAbsolutePath(), new CompatConfig(name, order, parser));
    }

    @Test
    public void higherPriorityWinsAndOnlyThisDevicesCheckedValuesCount() throws Exception {
        CompatRegistry registry = new CompatRegistry();
        registry.add(new BuiltinCompat(new CompatConfig("sdk", 4, null)));
        registry.add(load("local", 1, "{\"default\":{\"common\":{\"audio.aec.type\":2,"
                + "\"audio.hw_agc.blacklist\":true,\"audio.codec\":\"mp3\",\"no.such.key\":1},"
                + "\"" + Build.MANUFACTURER + "\":{\"audio.ns.level\":\"3\"},\"other-maker\":{\"audio.ns.type\":9}}}"));
        registry.reload(false);

        assertEquals(2, registry.find(ConfigKeys.AEC_TYPE.key));
        assertEquals(true, registry.find(ConfigKeys.HW_AGC_BLACKLIST.key));
        // The string "3" under this manufacturer's group comes back as the integer 3.
        assertEquals(3, registry.find(ConfigKeys.NS_LEVEL.key));
        // Null, because audio.ns.type is set only under "other-maker", a group this parser does
        // not read.
        assertNull(registry.find(ConfigKeys.NS_TYPE.key));
        // Null, although "mp3" sits in the common group, so the value failed its key's check and
        // was dropped.
        assertNull(registry.find(ConfigKeys.AUDIO_CODEC.key));
        assertNull(registry.find("no.such.key"));
        // The local file does not set this key, so the false comes from the builtin source.
        assertEquals(false, registry.find(ConfigKeys.OPENSLES_BLACKLIST.key));
    }

    @Test
    public void higherPriorityExcludesRemoveLowerIncludes() throws Exception {
        String key = ConfigKeys.DECODER_MIME_BLACKLIST.key;
        CompatRegistry registry = new CompatRegistry();
        registry.add(load("official", 3, "{\"default\":{\"common\":{\"" + key
                + "\":{\"include\":[\"audio/flac\",\"audio/x-ms-wma\"]}}}}"));
        registry.add(load("local", 1, "{\"default\":{\"common\":{\"" + key
                + "\":{\"include\":[\"audio/amr\"],\"exclude\":[\"audio/x-ms-wma\"]}}}}"));
        registry.reload(false);

        // The official list (flac, wma) loses wma to local's exclude, and local's amr is appended
        // after the surviving official entry.
        assertArrayEquals(new Object[]{"audio/flac", "audio/amr"}, registry.findAll(key).toArray());
    }
}
