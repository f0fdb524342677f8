/*
 * A Robolectric shadow of AudioManager, for tests: records the sound effects played, which
 * ShadowAudioManager does not.
 */
package stubs;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.List;

@Implements(AudioManager.class)
public class AudioShadow extends ShadowAudioManager {
    public final List<Integer> effects = new ArrayList<>();

    @Implementation
    protected void playSoundEffect(int effectType) {
        // This only records the effect; unlike AudioManager, no sound plays.
        effects.add(effectType);
    }
}
