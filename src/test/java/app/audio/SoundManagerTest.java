/*
 * Tests that SoundManager.playSound honours both the sound-effects preference and its delay,
 * counting MediaPlayer creations through Robolectric's create listener while main-looper time is
 * advanced by hand.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import app.util.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    @Test
    public void soundPlaysAfterItsDelayOnlyWhileSoundEffectsAreOn() {
        Context context = RuntimeEnvironment.getApplication();
        final int[] players = {0};
        // A one-element array lets the lambda change the count; each MediaPlayer created adds one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        SoundManager sounds = SoundManager.getInstance(context);

        // The preference is stored as the string "false"; with it, even 1 s of looper time makes
        // no player.
        PreferenceStore.getInstance(context).putString("isInGameSoundEffectsOn", "false");
        sounds.playSound("button_click", 0L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, players[0]);

        PreferenceStore.getInstance(context).putString("isInGameSoundEffectsOn", "true");
        sounds.playSound("button_click", 50L);
        // With a 50 ms delay, 40 ms of looper time is too early and no player exists; 20 ms more
        // reaches 60 ms, past the delay, so exactly one player is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        assertEquals(0, players[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(1, players[0]);
    }
}
