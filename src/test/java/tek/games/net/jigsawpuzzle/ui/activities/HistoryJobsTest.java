/*
 * Exercises the puzzle history screen under Robolectric, with a MockWebServer that serves a
 * generated 240×160 JPEG only at the image path of REMOTE and answers 404 to everything else. Each
 * test first records completions straight into PuzzleListDatabase through complete, then opens
 * PuzzleHistoryActivity and drives its rows: listing and paging, saving and sharing pictures,
 * failed downloads, and starting a new game. The activity does part of its work on worker threads,
 * so the helpers advance the main Looper in fixed slices and poll conditions until the posted UI
 * updates have run. Before each test the server is started and both API base URLs are pointed at
 * it; after each test it is shut down.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.api.PuzzleApi;
import app.puzzle.data.HistoryEntry;
import app.puzzle.data.PuzzleListDatabase;
import tek.games.net.jigsawpuzzle.R;

/** The jobs of the history screen, on history made by completing puzzles as the completion view does. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    /**
     * Puzzle UUIDs recorded as completions. The new-game test expects RED_BARN's picture under the
     * app's asset puzzles folder, so replaying it needs no download; GREEN_HILLS is only listed.
     */
    private static final String RED_BARN = "416A11EC-8922-577F-BE5D-AF4445A0FDCB", GREEN_HILLS = "B417BE8A-2571-51FB-A706-F95DB9BAAA57";
    /** A puzzle whose image is only on the image server. */
    private static final String REMOTE = "REMOTE-1";

    /**
     * The Robolectric application context, used for the database, resources and the content
     * resolver.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Set in serveImages; complete writes to it, and the listing test reads the newest entry back
     * from it.
     */
    private PuzzleListDatabase data;

    @Before
    public void serveImages() throws Exception {
        // A blank picture encoded as JPEG, so the server has decodable bytes to return for
        // REMOTE's image; its content is never checked.
        BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        final byte[] bytes = jpeg.toByteArray();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the exact path /images/REMOTE-1.jpg gets the bytes. Every thumbnail and
                // every other image gets 404, which the missing-image test relies on for "GONE-1".
                return request.getPath().equals("/images/" + REMOTE + ".jpg")
                        ? new MockResponse().setBody(new Buffer().write(bytes)) : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        data = PuzzleListDatabase.initializeWithoutListener(context);
        // A chained assignment sets both base URLs to the mock server's root, so every API and
        // image fetch in a test reaches the dispatcher above.
        PuzzleApi.baseUrl = PuzzleApi.imageBaseUrl = server.url("/").toString();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Records a completion as the completion view does: it saves a history entry with the cut file
     * for the piece count (24 gives assets/cuts/pieces_24.json), then adds coins, stars and
     * seconds to the running totals. The 2 ms sleep keeps successive completions apart in time,
     * which the newest-first order asserted below depends on.
     */
    private void complete(String uuid, int coins, int stars, int pieces, boolean rotating, long seconds) throws Exception {
        data.saveRemoteEntry(uuid, coins, stars, "assets/cuts/pieces_" + pieces + ".json", pieces, rotating, seconds);
        data.updateRemoteCounts(coins, stars, seconds);
        Thread.sleep(2);
    }

    private static void idle(long ms) {
        // Robolectric's main looper is paused, so posted tasks run only when the clock is advanced
        // like this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main thread until the worker threads have done their part. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds, each sleeping 50 ms of real time for the workers and then running 50
        // ms of looper time, so about 10 s at most. The final assert fails the test if the
        // condition never became true.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(condition.call());
    }

    private PuzzleHistoryActivity openHistory() {
        // setup() runs create, start and resume; the 500 ms idle then lets the list's posted
        // loading finish.
        PuzzleHistoryActivity history = Robolectric.buildActivity(PuzzleHistoryActivity.class,
                new Intent(context, PuzzleHistoryActivity.class)).setup().get();
        idle(500);
        return history;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View row(Activity history, int position) {
        RecyclerView list = history.findViewById(R.id.puzzleHistoryList);
        // findViewHolderForAdapterPosition gives null for positions that are not laid out, so
        // callers only ask for rows already bound on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void confirm() {
        // Presses the positive button of the most recently created dialog, which is the
        // confirmation the row buttons open.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositiveResponse).performClick();
    }

    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static File savedPhoto() {
        // Saved pictures are searched for in Pictures/Jigsaw Puzzle on external storage. A name
        // containing "_Photo" marks the picture save, and null means no such file or no folder,
        // which is how the test checks that nothing was written.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Pictures/Jigsaw Puzzle").listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().contains("_Photo")) return file;
        }
        return null;
    }

    @Test
    public void listsTheCompletedPuzzlesNewestFirstInPages() throws Exception {
        complete(RED_BARN, 24, 2, 24, false, 125);
        // 3725 s is 1 h 2 min 5 s, the "01:02:05" asserted for this row below.
        complete(GREEN_HILLS, 96, 6, 48, true, 3725);

        // Home screen, settings menu, "Puzzle history".
        PuzzleListActivity home = Robolectric.buildActivity(PuzzleListActivity.class, new Intent(context, PuzzleListActivity.class)).setup().get();
        idle(2500);
        home.findViewById(R.id.btnTopBarSettings).performClick();
        idle(500);
        RecyclerView menu = home.findViewById(R.id.menuItemsList);
        // Measuring and laying out the menu at 600×1200 makes the RecyclerView create its rows;
        // without this, getChildCount would be 0 and the loop would find no item.
        menu.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 600, 1200);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (text(menu.getChildAt(i), R.id.txtMenuItemLabel).equals(context.getString(R.string.puzzle_history))) {
                menu.getChildAt(i).findViewById(R.id.menuItemHolder).performClick();
            }
        }
        // Robolectric records the started activity instead of launching it, so the history screen
        // is built from this captured intent below.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(PuzzleHistoryActivity.class.getName(), opened.getComponent().getClassName());

        PuzzleHistoryActivity history = Robolectric.buildActivity(PuzzleHistoryActivity.class, opened).setup().get();
        idle(500);
        assertEquals("2 finished puzzles", text(history.getWindow().getDecorView(), R.id.txtHistoryItemsCount));
        View newest = row(history, 0);
        // Index 0 is GREEN_HILLS, completed second and therefore newest.
        HistoryEntry entry = data.getRemotePuzzles().get(0);
        assertEquals("48 pieces", text(newest, R.id.lblPuzzleSize));
        assertEquals("Yes", text(newest, R.id.lblPuzzleRotation));
        // Uses the same pattern and default locale as the row, so the check holds in any locale.
        assertEquals(new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()).format(entry.getCompletedDateTime()), text(newest, R.id.lblPuzzleCompletionDate));
        assertEquals("96", text(newest, R.id.lblGameCoins));
        assertEquals("6", text(newest, R.id.lblGameStars));
        assertEquals("01:02:05", text(newest, R.id.lblGameDuration));
        assertEquals("24 pieces", text(row(history, 1), R.id.lblPuzzleSize));

        // Fifty on a phone come in pages of ten.
        for (int i = 0; i < 48; i++) complete(RED_BARN, 24, 2, 24, false, 60);
        history = openHistory();
        TextView count = history.findViewById(R.id.txtHistoryItemsCount);
        RecyclerView list = history.findViewById(R.id.puzzleHistoryList);
        assertEquals("1–10 of 50 puzzles", count.getText().toString());
        // The adapter holds only the current page, not all 50.
        assertEquals(10, list.getAdapter().getItemCount());
        history.findViewById(R.id.btnShowMore).performClick();
        idle(500);
        assertEquals("11–20 of 50 puzzles", count.getText().toString());
        assertEquals(View.VISIBLE, history.findViewById(R.id.btnPreviousPage).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.btnShowMore).getVisibility());
    }

    @Test
    public void savesThePictureWithItsBadgeAndSharesTheScoreImage() throws Exception {
        complete(RED_BARN, 24, 2, 24, false, 125);
        PuzzleHistoryActivity history = openHistory();
        View progress = history.findViewById(R.id.pnlBaseProgress);

        // Save: confirm; without the storage permission nothing is written and it is asked for.
        row(history, 0).findViewById(R.id.btnHistorySave).performClick();
        confirm();
        assertEquals(null, savedPhoto());
        // With the permission refused, the first confirm only requests it, under the request code
        // asserted here.
        assertEquals(12345, shadowOf(history).getLastRequestedPermission().requestCode);
        // Empties the started-activity queue so that the share intent read later is the first one
        // left in it.
        shadowOf(history).clearNextStartedActivities();
        grantStorage();
        confirm();
        // The save runs on a worker, and the success toast is the sign that it finished.
        waitFor(() -> context.getString(R.string.successfully_saved).equals(ShadowToast.getTextOfLatestToast()));
        BufferedImage saved = ImageIO.read(savedPhoto());
        assertEquals(1070, saved.getWidth());
        assertEquals(720, saved.getHeight());
        // ">> 16 & 0xff" takes the red channel of the ARGB pixel, and "& 0xff" alone takes the
        // blue one.
        assertTrue((saved.getRGB(1064, 716) >> 16 & 0xff) > 150); // the badge, bottom right
        assertTrue((saved.getRGB(100, 100) & 0xff) > 150); // the (blue) picture, top left
        assertEquals(View.GONE, progress.getVisibility());

        // Share (once the save has finished): the score image (bar bottom left) is written and sent.
        final android.app.Dialog saveDialog = ShadowDialog.getLatestDialog();
        // The share click is repeated each round until a dialog other than the save dialog
        // appears, because the share dialog only opens once the save has finished.
        waitFor(() -> {
            row(history, 0).findViewById(R.id.btnHistoryShare).performClick();
            return ShadowDialog.getLatestDialog() != saveDialog;
        });
        confirm();
        waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);
        Intent send = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The shared stream is read back through the content resolver and decoded, and ">> 8 &
        // 0xff" below takes its green channel.
        BufferedImage score = ImageIO.read(context.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertTrue((score.getRGB(4, 716) >> 8 & 0xff) > 130);
        idle(0); // the worker hands the hiding to the UI thread before it sends the share
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void reportsAMissingImageAndHidesTheProgressWhenTheDownloadFails() throws Exception {
        // "GONE-1" is on neither path the dispatcher serves, so its thumbnail and its image both
        // fail. Storage is granted first so that the save gets as far as the download instead of
        // asking for permission.
        complete("GONE-1", 24, 2, 24, false, 125);
        grantStorage();
        PuzzleHistoryActivity history = openHistory();
        final View row = row(history, 0);

        // Its thumbnail is not on the server: a tap on it says so.
        waitFor(() -> row.findViewById(R.id.thumbnailErrorHolder).getVisibility() == View.VISIBLE);
        row.findViewById(R.id.pnlThumbnailHolder).performClick();
        idle(100);
        assertEquals(context.getString(R.string.image_not_found), ShadowToast.getTextOfLatestToast());

        // Nor is its image: saving fails and the progress is hidden again.
        row.findViewById(R.id.btnHistorySave).performClick();
        confirm();
        waitFor(() -> context.getString(R.string.unable_to_access_progress_data_1).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, history.findViewById(R.id.pnlBaseProgress).getVisibility());
    }

    @Test
    public void playsAgainAfterDownloadingARemoteImage() throws Exception {
        // REMOTE is completed first and RED_BARN second, so RED_BARN is row 0 and REMOTE is row 1.
        complete(REMOTE, 24, 2, 24, false, 125);
        complete(RED_BARN, 48, 4, 48, true, 125);
        PuzzleHistoryActivity history = openHistory();

        // A bundled picture: the new-game dialog starts the game with its eight extras.
        row(history, 0).findViewById(R.id.btnHistoryNewGame).performClick();
        // The extras follow the dialog's own choices, not the recorded 48-piece rotating
        // completion: pieces_12, rotation off, 12 coins and 1 star.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartGame).performClick();
        idle(400);
        Intent play = shadowOf(history).getNextStartedActivity();
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(RED_BARN, new JSONObject(play.getStringExtra("puzzleItem")).getString("uuid"));
        assertEquals(RED_BARN, play.getStringExtra("puzzleUUID"));
        assertEquals("assets/cuts/pieces_12.json", play.getStringExtra("metaDataPath"));
        assertEquals("file:///android_asset/puzzles/" + RED_BARN + ".jpg", play.getStringExtra("puzzleImagePath"));
        assertEquals(false, play.getBooleanExtra("fromHistory", true));
        assertEquals(false, play.getBooleanExtra("rotationEnabled", true));
        assertEquals(12, play.getIntExtra("puzzleCoinAward", 0));
        assertEquals(1, play.getIntExtra("puzzleStarAward", 0));

        // A picture on the server is downloaded first and the game gets the local copy.
        PuzzleHistoryActivity again = openHistory();
        row(again, 1).findViewById(R.id.btnHistoryNewGame).performClick();
        // For REMOTE the image is downloaded from the mock server before the dialog shows, so the
        // test polls until the dialog is showing.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartGame).performClick();
        idle(400);
        play = shadowOf(again).getNextStartedActivity();
        assertEquals(REMOTE, play.getStringExtra("puzzleUUID"));
        // The game gets the downloaded copy under the files folder's puzzleImages, not a server
        // URL.
        assertEquals(new File(context.getFilesDir(), "puzzleImages/" + REMOTE + ".jpg").getPath(), play.getStringExtra("puzzleImagePath"));
    }
}
