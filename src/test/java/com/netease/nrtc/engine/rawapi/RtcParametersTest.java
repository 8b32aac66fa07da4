/*
 * Checks RtcParameters' per-key guards: which keys exist, which type and values each accepts, and
 * which privilege and write access each needs. The refusal helper runs setObject on a fresh
 * instance and returns the IllegalArgumentException message, so each bad input is told apart by a
 * phrase in that message. The static checks (checkPrivilege, runtimeSupported, writeSupported,
 * getWritableKeys and getKeyType) need no instance.
 */
package com.netease.nrtc.engine.rawapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.netease.yunxin.base.annotation.Privilege;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RtcParametersTest {
    private static String refusal(String key, Object value) {
        // Fails the test if setObject accepts the value; otherwise hands back the message for a
        // substring check.
        return assertThrows(IllegalArgumentException.class, () -> new RtcParameters().setObject(key, value)).getMessage();
    }

    @Test
    public void valuesAreCheckedAgainstTheirKeysGuard() {
        RtcParameters parameters = new RtcParameters();
        parameters.setInteger(RtcParameters.KEY_VIDEO_QUALITY, 4);
        parameters.setString(RtcParameters.KEY_VIDEO_ENCODER_MODE, RtcParameters.MEDIA_CODEC_HARDWARE);
        assertEquals(4, parameters.getInteger(RtcParameters.KEY_VIDEO_QUALITY));

        assertTrue(refusal("key_no_such_thing", 1).contains("unsupported"));
        // A String for an integer key is a type error, while 9 for the same key passes the type
        // check but fails the value range.
        assertTrue(refusal(RtcParameters.KEY_VIDEO_QUALITY, "4").contains("type illegal"));
        assertTrue(refusal(RtcParameters.KEY_VIDEO_QUALITY, 9).contains("value illegal"));
        // Only the listed encoder modes are accepted, so "fast" is refused even though it is a
        // String.
        assertTrue(refusal(RtcParameters.KEY_VIDEO_ENCODER_MODE, "fast").contains("value illegal"));
        // A null value only asks for the key, as getParameters does.
        parameters.setRequestKey(RtcParameters.KEY_VIDEO_FRAME_RATE);
        assertTrue(parameters.containsKey(RtcParameters.KEY_VIDEO_FRAME_RATE));
    }

    @Test
    public void privilegeAndAccessDecideWhoMayWriteAKey() {
        assertTrue(RtcParameters.checkPrivilege(RtcParameters.KEY_VIDEO_QUALITY, Privilege.PUBLIC));
        // KEY_SESSION_PRIVATE_SERVER needs PROTECTED; PUBLIC callers are refused.
        assertFalse(RtcParameters.checkPrivilege(RtcParameters.KEY_SESSION_PRIVATE_SERVER, Privilege.PUBLIC));
        assertTrue(RtcParameters.checkPrivilege(RtcParameters.KEY_SESSION_PRIVATE_SERVER, Privilege.PROTECTED));
        assertTrue(RtcParameters.runtimeSupported(RtcParameters.KEY_VIDEO_FRAME_RATE));
        assertFalse(RtcParameters.runtimeSupported(RtcParameters.KEY_AUDIO_HIGH_QUALITY));
        assertFalse(RtcParameters.writeSupported(RtcParameters.KEY_VIDEO_SUPPORTED_HW_ENCODER));

        Set<String> keys = new HashSet<>(Arrays.asList(RtcParameters.KEY_VIDEO_QUALITY,
                RtcParameters.KEY_SESSION_PRIVATE_SERVER, RtcParameters.KEY_VIDEO_SUPPORTED_HW_ENCODER));
        // getWritableKeys applies both the privilege and write support: the hardware encoder key
        // is never returned because it is not writable, and the private server key only appears
        // under PROTECTED.
        assertEquals(Set.of(RtcParameters.KEY_VIDEO_QUALITY), RtcParameters.getWritableKeys(keys, Privilege.PUBLIC));
        assertEquals(Set.of(RtcParameters.KEY_VIDEO_QUALITY, RtcParameters.KEY_SESSION_PRIVATE_SERVER),
                RtcParameters.getWritableKeys(keys, Privilege.PROTECTED));
        assertEquals(Boolean.class, RtcParameters.getKeyType(RtcParameters.KEY_AUDIO_HIGH_QUALITY));
    }
}
