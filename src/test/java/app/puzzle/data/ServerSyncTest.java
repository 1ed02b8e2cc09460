/*
 * Runs the app's data layer against a GameServer loaded from the catalogue file and started on a
 * free loopback port. Helpers point PuzzleApi at that server, wait until OkHttp has no running
 * calls and the main looper has run the callbacks, and find a section's first item by title. The
 * tests check that a stale home list takes the server's new section and price but stays unchanged
 * when nothing answers, that coins, stars, puzzles and purchases come back for the same user on a
 * new install, and that coins spent while a sync reply is pending survive that reply.
 */
package app.puzzle.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;
import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.api.PuzzleApi;
import app.util.AppUtils;
import app.util.UserSession;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

/** The app against the game's server stand-in, started on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    private GameServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        server = new GameServer(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/gameserver/catalogue.json")), StandardCharsets.UTF_8)));
        // start(0) returns the port the server got, from which the base URL is built.
        url = "http://127.0.0.1:" + server.start(0) + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The database points the API at the catalogue's address when it starts: the test's server replaces it. */
    private PuzzleListDatabase database() {
        PuzzleListDatabase database = PuzzleListDatabase.initializeWithoutListener(RuntimeEnvironment.getApplication());
        // Order matters: set before initializeWithoutListener, both URLs would be replaced by the
        // catalogue's address; image requests go to the same server.
        PuzzleApi.baseUrl = PuzzleApi.imageBaseUrl = url;
        return database;
    }

    /** Waits until every request sent has been answered and its callback has run. */
    private static void awaitReplies() throws Exception {
        // httpClient is a private static field of PuzzleApi, read by reflection to reach its
        // OkHttp dispatcher.
        Field client = PuzzleApi.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        // Polls at most 200 times at 50 ms, 10 s in all; if calls are still running after that,
        // the wait just ends and the assertions decide.
        for (int i = 0; i < 200 && ((OkHttpClient) client.get(null)).dispatcher().runningCallsCount() > 0; i++) Thread.sleep(50);
        // Once no call is running, 100 ms of looper time runs the callbacks the replies posted to
        // the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static StoreItem item(String title) {
        for (PuzzleListSection section : PuzzleListDatabase.getInstance().getSections(false)) {
            // Matches the title as stored, a resource name such as "section_premium_puzzles" or
            // plain text such as "Winter"; with no match it returns null, so a missing section
            // fails with a NullPointerException in the caller.
            if (section.getTitle().equals(title)) return section.getItems().get(0);
        }
        return null;
    }

    @Test
    public void anOldHomeListTakesTheServersSectionsAndStaysAsItWasWhenTheServerIsDown() throws Exception {
        ActivityController<PuzzleListActivity> home = Robolectric.buildActivity(PuzzleListActivity.class).setup();
        // 2.5 s of looper time lets the home screen's posted start-up work finish before the API
        // is pointed at this test's server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Called only for its side effect of repointing the API at this test's server.
        database();
        RecyclerView.Adapter<?> rows = ((RecyclerView) home.get().findViewById(R.id.puzzleLists)).getAdapter();
        final List<String> changes = new ArrayList<>();
        // The observer records inserts, range changes and full resets as strings, so the test can
        // tell targeted updates from a reset.
        rows.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onItemRangeInserted(int start, int count) { changes.add("added " + start); }
            public void onItemRangeChanged(int start, int count) { changes.add("changed " + start); }
            public void onChanged() { changes.add("reset"); }
        });
        // localStore and loadTime are private; the test relies on a load time 13 hours in the past
        // making the next resume ask the server for sections again.
        Field store = PuzzleListDatabase.class.getDeclaredField("localStore");
        Field loadTime = PuzzleListManager.class.getDeclaredField("loadTime");
        store.setAccessible(true);
        loadTime.setAccessible(true);
        int count = rows.getItemCount();

        // Nothing answers: the list stays as it was.
        try (ServerSocket closed = new ServerSocket(0)) {
            PuzzleApi.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        loadTime.setLong(store.get(PuzzleListDatabase.getInstance()), System.currentTimeMillis() - 13 * 3600000L);
        home.pause().resume();
        awaitReplies();
        assertEquals(count, rows.getItemCount());
        assertEquals(150, item("section_premium_puzzles").getPrice());
        // No observer event at all shows that a failed fetch leaves the adapter untouched.
        assertEquals("[]", changes.toString());

        // The server has a new section and a new price: both show, through the list's listener.
        PuzzleApi.baseUrl = url;
        loadTime.setLong(store.get(PuzzleListDatabase.getInstance()), System.currentTimeMillis() - 13 * 3600000L);
        home.pause().resume();
        awaitReplies();
        assertEquals(count + 1, rows.getItemCount());
        assertEquals("Snowy Pines", item("Winter").getName());
        assertEquals(120, item("section_premium_puzzles").getPrice());
        // The new section is inserted at the old count, that is appended, and row 2 changes for
        // the new price; the list of changes is the failure message.
        assertTrue(changes.toString(), changes.contains("added " + count) && changes.contains("changed 2"));
    }

    @Test
    public void coinsPuzzlesAndPurchasesComeBackOnAnotherInstallOfTheSameUser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String user = "{\"id\":\"1042\",\"name\":\"Ann\"}";
        PuzzleListDatabase database = database();
        database.setSession(UserSession.fromJson(new JSONObject(user)));
        StoreItem pack = item("section_puzzle_packs");
        // One step after another, as a player makes them: each sends the progress on its own.
        database.removeRemoteEntry(100);
        awaitReplies();
        database.deleteRemoteEntry(50);
        awaitReplies();
        database.addToPurchased(pack);
        database.saveRemoteEntry("416A11EC-8922-577F-BE5D-AF4445A0FDCB", 30, 2, "assets/cuts/pieces_24.json", 24, false, 90);
        database.updateRemoteCounts(30, 2, 90);
        awaitReplies();

        // Another install: no files, no settings, a new database; the same user signs in.
        AppUtils.deleteRecursively(context.getFilesDir().getPath());
        context.getSharedPreferences("PuzzlePreferences", Context.MODE_PRIVATE).edit().clear().commit();
        Field instance = PuzzleListDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PuzzleListDatabase other = database();
        // Before sign-in the new database has 3000 coins and not the pack, so anything beyond that
        // must come from the server.
        assertEquals(3000, other.getPurchasedCount());
        assertFalse(other.isPurchased(pack.getUuid()));
        other.setSession(UserSession.fromJson(new JSONObject(user)));
        other.syncPurchaseData(null);
        awaitReplies();

        // The expected count traces the steps: 3000 at start, +100, −50, +30, giving 3080.
        assertEquals(3000 + 100 - 50 + 30, other.getPurchasedCount());
        assertEquals(2, other.getStarCount());
        assertEquals(1, other.getRemotePuzzles().size());
        assertEquals("416A11EC-8922-577F-BE5D-AF4445A0FDCB", other.getRemotePuzzles().get(0).getPuzzleUuid());
        assertTrue(other.isPurchased(pack.getUuid()));
    }

    @Test
    public void coinsSpentWhileASyncIsOutStayWhenItsReplyComes() throws Exception {
        PuzzleListDatabase database = database();
        database.setSession(UserSession.fromJson(new JSONObject("{\"id\":\"2077\",\"name\":\"Bea\"}")));
        int coins = database.getPurchasedCount();
        // The server answers the first sync only after the player has spent coins offline.
        synchronized (server) {
            database.removeRemoteEntry(100);
            try (ServerSocket closed = new ServerSocket(0)) {
                PuzzleApi.baseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
            }
            database.deleteRemoteEntry(50);
        }
        awaitReplies();
        // Both changes remain, coins + 100 − 50, so the late reply to the first sync does not
        // overwrite the offline spend.
        assertEquals(coins + 100 - 50, database.getPurchasedCount());
    }
}
