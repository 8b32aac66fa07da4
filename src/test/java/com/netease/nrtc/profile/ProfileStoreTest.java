/*
 * Checks that values pushed into ProfileStore can be pulled through the ProfilesPlatformNative
 * view of the same store. CPU and memory pass through unchanged. The session info joins its fields
 * with underscores, writing null for unset ones. User stats are read once as comma-separated uid,
 * a, b triples, with the latest triple per uid winning, and the read clears them.
 */
package com.netease.nrtc.profile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProfileStoreTest {
    @Test
    public void nativeSidePullsWhatWasPushedAndUserStatsOnce() {
        ProfileStore store = new ProfileStore();
        ProfileSource pulled = new ProfilesPlatformNative(store);
        store.setCpu(0.37f);
        store.setMemoryUsage(120);
        store.setResolution(1280, 720);
        store.setCodec("openh264");
        store.addUserStats(7, 1, 10);
        store.addUserStats(7, 2, 15);
        store.addUserStats(8, 0, 5);

        assertEquals(0.37f, pulled.getCpu(), 0f);
        assertEquals(120, pulled.ProfilesGetMemoryUsage());
        assertEquals("null_openh264_1280x720_0_null_null_null_null", pulled.getSessionInfo());
        String net = pulled.getNetStatus();
        // Six fields make two triples: uid 7's second entry replaced its first, and uid 8 adds the
        // other.
        assertEquals(2, net.split(",").length / 3);
        assertEquals(true, net.contains("7,2,15") && net.contains("8,0,5"));
        // A second read returns an empty string, because the first read drained the stored stats.
        assertEquals("", pulled.getNetStatus());
    }
}
