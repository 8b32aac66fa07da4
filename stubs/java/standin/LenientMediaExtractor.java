package standin;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the Android host's MediaExtractor (Robolectric's shadow, registered for every test
 * in robolectric.properties): unselecting a track that is not selected does nothing, as on a
 * device, where Robolectric's shadow throws.
 */
@Implements(MediaExtractor.class)
public class LenientMediaExtractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void unselectTrack(int index) {
        int selected = ReflectionHelpers.getField(this, "selectedTrackIndex");
        if (selected == index) {
            super.unselectTrack(index);
        }
    }
}
