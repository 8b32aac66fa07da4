/*
 * Checks how AudioConfig maps a codec id and a frame length in milliseconds to a codec type, a
 * samples-per-frame count and a channel count, returning null for ids it does not accept.
 */
package com.netease.nrtc.voice.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioConfigTest {
    @Test
    public void codecIdPicksTheCodecAndItsFrameLength() {
        AudioConfig opus = AudioConfig.create(4, 40, true, true);
        assertEquals(4, opus.codecType);
        // Frame size is the sample rate times milliseconds over 1000. With both flags true, codec
        // 4 gives 48000 × 40 / 1000 = 1920; codec 2 gives 8000 × 20 / 1000 = 160.
        assertEquals(48000 * 40 / 1000, opus.frameSize);
        assertEquals(2, opus.stereoChannels);
        AudioConfig g711 = AudioConfig.create(2, 20, false, false);
        assertEquals(2, g711.codecType);
        assertEquals(8000 * 20 / 1000, g711.frameSize);
        assertEquals(3, AudioConfig.create(3, 50, false, false).codecType);
        assertEquals(240, AudioConfig.createWithDefaultFrame(5, false, false).frameSize);
        // With the default frame and both flags false, codec 4 comes out at 16000 × 60 / 1000 =
        // 960 samples. Its rate therefore differs from the 48000 used above with both flags true.
        assertEquals(16000 * 60 / 1000, AudioConfig.createWithDefaultFrame(4, false, false).frameSize);
        assertNull(AudioConfig.create(9, 20, false, false));
        assertNull(AudioConfig.createWithDefaultFrame(0, false, false));
        assertEquals(4, AudioConfig.createFallback().codecType);
    }
}
