package tek.games.net.jigsawpuzzle;

import android.app.Application;

import java.lang.reflect.Field;

import tek.games.net.jigsawpuzzle.ui.activities.CropImageActivity;

/**
 * Each test runs in a new application, as a new start of the app would: the singletons the app
 * keeps for its process are dropped and its process-wide flags start over, so no test sees another's database, ads or challenges.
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
        CropImageActivity.galleryAccessDenied = false;
        try {
            // FileProvider keeps the folders of the first application it served: this one has its own.
            Field paths = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
            paths.setAccessible(true);
            ((java.util.Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
