package app.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import app.util.AppUtils;
import app.util.PreferenceStore;

/**
 * Plays the game's sounds from assets: short effects from sounds/NAME.wav after a delay, and
 * background music from music/NAME.wav. Effects follow the "isInGameSoundEffectsOn" setting and
 * music the "isInGameBackgroundMusicOn" setting that MusicAndSoundDialog saves (both on by
 * default).
 */
public class SoundManager {
    private static SoundManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SoundManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized SoundManager getInstance(Context context) {
        if (instance == null) {
            instance = new SoundManager(context);
        }
        return instance;
    }

    /**
     * Plays the effect once after delayMs; nothing when sound effects are switched off.
     */
    public void playSound(final String name, long delayMs) {
        if (!PreferenceStore.getInstance(context).getBoolean("isInGameSoundEffectsOn", true)) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MediaPlayer player = createPlayer("sounds/" + name + ".wav", false);
                if (player != null) {
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                }
            }
        }, Math.max(0L, delayMs));
    }

    /**
     * Starts the track and returns its player, which the caller stops and releases; null when
     * music is switched off or the track cannot be played.
     */
    public MediaPlayer playMusic(String name, boolean loop) {
        if (!PreferenceStore.getInstance(context).getBoolean("isInGameBackgroundMusicOn", true)) {
            return null;
        }
        return createPlayer("music/" + name + ".wav", loop);
    }

    private MediaPlayer createPlayer(String assetPath, boolean loop) {
        MediaPlayer player = new MediaPlayer();
        try {
            AssetFileDescriptor descriptor = context.getAssets().openFd(assetPath);
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            player.setLooping(loop);
            player.prepare();
            player.start();
            return player;
        } catch (Exception e) {
            AppUtils.logInfo("SoundManager", "cannot play " + assetPath);
            player.release();
            return null;
        }
    }
}
