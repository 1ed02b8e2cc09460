/*
 * Runs the launcher activity under Robolectric on a 360 × 640 dp xhdpi screen with native
 * graphics, so the screen can be drawn into a real bitmap. When nothing accepts a connection on
 * GameServer.DEFAULT_PORT, a GameServer built from the catalogue file is started there first.
 * Posted work and replies then get time to run, the decor view is measured, laid out and drawn
 * into target/screen.png, and every visible non-empty text is printed in tree order.
 */
package tek.games.net.jigsawpuzzle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

/**
 * The start command (README): Robolectric stands in for the Android host. It starts the game's
 * server stand-in when none answers, launches the launcher activity, lets its posted work run,
 * writes a picture of the screen to target/screen.png and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The check only tries a TCP connect; any listener on the port counts, and then the
        // catalogue file is not read.
        if (!serverAnswers()) {
            new GameServer(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/gameserver/catalogue.json")),
                    StandardCharsets.UTF_8))).start(GameServer.DEFAULT_PORT);
        }
        Activity activity = Robolectric.buildActivity(PuzzleListActivity.class).setup().get();
        // Ten rounds of 500 ms looper time and 100 ms real sleep: the looper runs posted and
        // delayed work, and the sleeps give background network threads time to answer before the
        // next round.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        View screen = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // The decor view is sized by hand to the display before drawing; at xhdpi, 360 × 640 dp is
        // 720 × 1280 pixels.
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
        printTexts(screen);
    }

    private static boolean serverAnswers() {
        try (Socket socket = new Socket("127.0.0.1", GameServer.DEFAULT_PORT)) {
            // Any exception, a refused or unreachable connection, means no server;
            // try-with-resources closes a successful socket at once.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children, so texts in hidden
        // or gone parts are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth-first, parent before children, so texts print in the view tree's order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
