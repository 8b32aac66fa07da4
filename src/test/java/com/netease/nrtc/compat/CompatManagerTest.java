/*
 * Runs CompatManager end to end against a local CompatServer and a config directory under the
 * app's external files. Each test sets the server's JSON, calls init to start CompatManager (the
 * download runs in the background), and then reads typed values through the ConfigKeys getters.
 * The server's config is applied only after it has been cached as official_config, so startTwice
 * calls init a second time once that file exists. The last test drives ConfigSource directly to
 * show that the cache is revalidated with an ETag. tearDown releases the manager before closing
 * the server, so a pending download does not outlive the server it targets.
 */
package com.netease.nrtc.compat;

import static com.netease.nrtc.NRtcTesting.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.netease.nrtc.builtin.CompatConfig;
import com.netease.nrtc.builtin.CompatItem;
import com.netease.nrtc.builtin.ConfigSource;
import com.netease.nrtc.config.JsonConfigParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import standin.CompatServer;

@RunWith(RobolectricTestRunner.class)
public class CompatManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The directory that holds both the downloaded cache and a local nrtc.cfg override file.
     */
    private final File configDir = context.getExternalFilesDir("nrtc_config");

    /**
     * Written once a server download succeeds, and the tests wait on its existence.
     */
    private final File cache = new File(configDir, "official_config");

    private CompatServer server;

    @Before
    public void setUp() throws Exception {
        server = new CompatServer();
    }

    @After
    public void tearDown() {
        CompatManager.release();
        server.close();
    }

    /** The first start downloads the server config in the background; the next start applies it. */
    private void startTwice() throws InterruptedException {
        CompatManager.init(context, server.url());
        await("the server config cached", cache::exists);
        CompatManager.init(context, server.url());
    }

    @Test
    public void builtinLocalFileAndServerConfigMergeByPriority() throws Exception {
        server.setConfig("{\"default\":{\"common\":{\"audio.aec.type\":1,\"audio.ns.level\":2,"
                + "\"audio.hw_agc.blacklist\":true},\"" + Build.MANUFACTURER + "\":{\"audio.ns.type\":3}}}");
        // The local file sets only audio.aec.type, to 4, so the server's 1 for that key should be
        // overridden.
        Files.write(new File(configDir, "nrtc.cfg").toPath(),
                "{\"default\":{\"common\":{\"audio.aec.type\":4}}}".getBytes("UTF-8"));
        startTwice();
        CompatManager.applyReleaseConfig(false, -1);

        // Each recorded request is an array whose first element is the query string and whose
        // second is the ETag sent, or null.
        String query = server.requests().get(0)[0];
        assertTrue(query, query.startsWith("clientType=1&sdkVersion=") && query.contains("&model="));
        // 4 from the local file beats the server's 1, while ns.level 2 and the manufacturer-group
        // ns.type 3 come from the server.
        assertEquals(4, CompatManager.getInt(ConfigKeys.AEC_TYPE, 0));
        assertEquals(2, CompatManager.getInt(ConfigKeys.NS_LEVEL, 0));
        assertEquals(3, CompatManager.getInt(ConfigKeys.NS_TYPE, 0));
        assertTrue(CompatManager.getBoolean(ConfigKeys.HW_AGC_BLACKLIST, false));
        assertFalse(CompatManager.getBoolean(ConfigKeys.OPENSLES_BLACKLIST, true));
        // The caller's default 7 comes back, so no loaded source supplies a value for AEC_DELAY.
        assertEquals(7, CompatManager.getInt(ConfigKeys.AEC_DELAY, 7));
    }

    @Test
    public void grayExtrasAndProfileSectionsApplyOnRequest() throws Exception {
        server.setConfig("{\"default\":{\"common\":{\"audio.aec.type\":1,"
                + "\"audio.profile.voip\":{\"audio.mode\":2,\"audio.codec\":\"mp3\"}}},"
                + "\"extra\":{\"common\":{\"audio.aec.type\":5}}}");
        startTwice();

        // With (false, 1), neither the "extra" section nor the voip profile applies: aec stays 1
        // and audio.mode falls back to -9.
        CompatManager.applyReleaseConfig(false, 1);
        assertEquals(1, CompatManager.getInt(ConfigKeys.AEC_TYPE, 0));
        assertEquals(-9, CompatManager.getInt(ConfigKeys.AUDIO_MODE, -9));
        // With (true, 0), the extra section's aec 5 wins and the voip profile's audio.mode 2 is
        // applied, while its "mp3" codec is rejected.
        CompatManager.applyReleaseConfig(true, 0);
        assertEquals(5, CompatManager.getInt(ConfigKeys.AEC_TYPE, 0));
        assertEquals(2, CompatManager.getInt(ConfigKeys.AUDIO_MODE, 0));
        assertNull(CompatManager.getString(ConfigKeys.AUDIO_CODEC, null));
    }

    @Test
    public void cachedConfigIsRevalidatedWithItsEtag() throws Exception {
        server.setConfig("{\"default\":{\"common\":{\"audio.aec.type\":1}}}");
        JsonConfigParser parser = new JsonConfigParser(ConfigKeys.valueProvider);
        parser.setGroupNames(Collections.singletonList("common"));
        CompatConfig official = new CompatConfig("official", 3, parser);
        String dir = configDir.getAbsolutePath();

        // The first create starts a background download into dir; its request carries no ETag
        // because nothing is cached yet.
        ConfigSource.create(server.url(), dir, 0, official);
        await("the config cached", cache::exists);
        String etag = server.requests().get(0)[1];
        assertNull(etag);
        // The cache size is recorded so the test can later show that a revalidation did not
        // rewrite the file.
        long written = cache.length();

        // This create reads the cached value 1 straight away, and also sends a request carrying
        // the cached ETag.
        CompatItem item = ConfigSource.create(server.url(), dir, 0, official);
        item.reload(false);
        assertEquals(1, item.getValue(ConfigKeys.AEC_TYPE.key));
        await("the second request", () -> server.requests().size() == 2);
        assertTrue(server.requests().get(1)[1] != null);
        // Gives a late write time to happen before the size comparison, which proves the unchanged
        // config was not saved again.
        Thread.sleep(200);
        assertEquals(written, cache.length());

        server.setConfig("{\"default\":{\"common\":{\"audio.aec.type\":6}}}");
        ConfigSource.create(server.url(), dir, 0, official);
        await("the third request", () -> server.requests().size() == 3);
        CompatItem updated = null;
        // The new value 6 is written in the background, so the test re-creates and reloads every
        // 50 ms, up to about 5 seconds, until it appears.
        for (int i = 0; i < 100; i++) {
            updated = ConfigSource.create(server.url(), dir, 0, official);
            updated.reload(false);
            if (Integer.valueOf(6).equals(updated.getValue(ConfigKeys.AEC_TYPE.key))) {
                break;
            }
            Thread.sleep(50);
        }
        assertEquals(6, updated.getValue(ConfigKeys.AEC_TYPE.key));
    }
}
