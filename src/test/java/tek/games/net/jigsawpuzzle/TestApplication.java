package tek.games.net.jigsawpuzzle;

import android.app.Application;

import java.lang.reflect.Field;

/**
 * Each test runs in a new application, as a new start of the app would: the singletons the app
 * keeps for its process are dropped, so no test sees another's database, ads or challenges.
 */
public class TestApplication extends Application {

    private static final String[] SINGLETONS = {
            "app.puzzle.data.PuzzleListDatabase", "app.util.PreferenceStore", "app.audio.SoundManager",
            "app.ads.AdManager", "tek.games.net.jigsawpuzzle.ui.components.challenges.ChallengeManager"};

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            for (String name : SINGLETONS) {
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
