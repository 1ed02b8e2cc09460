/*
 * Drives the home screen (PuzzleListActivity), and the pack screen it leads to, under Robolectric
 * at a fixed 360×960 dp xhdpi screen. The tests cover starting free puzzles, buying locked ones,
 * resuming paused puzzles and deleting user puzzles, downloading pack pictures, the daily reward,
 * the launch-count prompts, notification rewards, ad consent and the exit prompt. The helpers find
 * cards by walking the view tree for list item holders with a matching title, read the latest
 * dialog that is still showing, and settle the UI by idling the main looper and then polling until
 * no Glide request tagged on a view is running. Tests set PreferenceStore keys and database values
 * directly to reach each prompt's state, then check the coin label, the database, preferences and
 * the started intents.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.time.Duration;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ads.AdManager;
import app.api.PuzzleApi;
import app.puzzle.data.PuzzleListDatabase;
import app.puzzle.data.StoreItem;
import app.util.AppUtils;
import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ChoiceDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ImageViewerDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.NewGameDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.NotificationConfirmationDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PurchaseDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PuzzleDownloadDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.StartupDialog;

/** The home screen's jobs, tried from the launcher as a new player would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h960dp-xhdpi")
public class HomeJobsTest {
    /**
     * The puzzle whose bundled picture the pack test reads from assets to serve as every download.
     */
    private static final String RED_BARN = "416A11EC-8922-577F-BE5D-AF4445A0FDCB";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Most tests pass null; the notification tests pass an intent carrying reward extras. The 2500
     * ms settle lets the home lists and their thumbnails load before any card is looked for.
     */
    private PuzzleListActivity home(Intent intent) {
        PuzzleListActivity home = Robolectric.buildActivity(PuzzleListActivity.class, intent).setup().get();
        settle(home.getWindow().getDecorView(), 2500);
        return home;
    }

    /** Runs ms of posted work, then waits for the pictures Glide loads on its own threads. */
    private static void settle(View root, long ms) {
        // Runs ms of looper time first. The loop then waits at most 200 rounds of 50 ms of real
        // time while a Glide request is running; it does not fail if loading is still going on
        // after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (int i = 0; i < 200 && loading(root); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // idle() runs only tasks that are already due and does not move the clock, so Glide's
            // posted results are delivered without adding extra simulated time.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean loading(View view) {
        // Glide keeps a view's Request in its tag; the walk stops at the first running one it
        // finds.
        if (view.getTag() instanceof Request && ((Request) view.getTag()).isRunning()) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (loading(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    /** The card showing a puzzle of that name, or null. */
    private static View card(View view, String name) {
        // A card is recognised by the pnlListItemHolder id, and its subtree is not searched
        // further. The first matching card in depth-first order is returned, or null if no title
        // matches.
        if (view.getId() == R.id.pnlListItemHolder) {
            return name.contentEquals(((TextView) view.findViewById(R.id.txtListItemTitle)).getText()) ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View card = card(((ViewGroup) view).getChildAt(i), name);
            if (card != null) return card;
        }
        return null;
    }

    private static View card(Activity activity, String name) {
        return card(activity.getWindow().getDecorView(), name);
    }

    private static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed latest dialog also counts as null, so assertNull(shown()) means no dialog is
        // on screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static void waitFor(Dialog dialog, int id) {
        // Up to 400 rounds, each settling 100 ms of looper time and sleeping 20 ms of real time,
        // for background downloads to make the view visible; the assert fails the test if it never
        // becomes visible.
        for (int i = 0; i < 400 && dialog.findViewById(id).getVisibility() != View.VISIBLE; i++) {
            settle(dialog.getWindow().getDecorView(), 100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertEquals(View.VISIBLE, dialog.findViewById(id).getVisibility());
    }

    private static String coins(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtTopBarCoins)).getText().toString();
    }

    private PreferenceStore prefs() {
        return PreferenceStore.getInstance(context);
    }

    @Test
    public void freeCardStartsTheGameWithTheExtrasThePlayScreenReads() throws Exception {
        PuzzleListActivity home = home(null);
        card(home, "Red Barn").performClick();
        assertTrue(shown() instanceof NewGameDialog);
        click(shown(), R.id.btnStartGame);
        settle(home.getWindow().getDecorView(), 500);

        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(PuzzlePlayActivity.class.getName(), play.getComponent().getClassName());
        Bundle extras = play.getExtras();
        // The puzzleItem extra has to be JSON that StoreItem can parse back into the same puzzle.
        assertEquals(RED_BARN, StoreItem.fromJson(new JSONObject(extras.getString("puzzleItem"))).getUuid());
        assertEquals(RED_BARN, extras.getString("puzzleUUID"));
        assertFalse(extras.getBoolean("fromHistory", true));
        assertFalse(extras.getBoolean("rotationEnabled", true));
        // These paths have to exist as an asset or a file, not merely be set.
        assertTrue(AppUtils.assetOrFileExists(home, extras.getString("metaDataPath")));
        assertTrue(AppUtils.assetOrFileExists(home, extras.getString("puzzleImagePath")));
        assertTrue(extras.getInt("puzzleCoinAward") > 0 && extras.getInt("puzzleStarAward") > 0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void buyingALockedPuzzleSpendsItsPriceAndStartsIt() {
        PuzzleListActivity home = home(null);
        PuzzleListDatabase database = PuzzleListDatabase.getInstance();
        // Buying Purple Dusk takes the balance from 3000 to 2700, so its price is 300.
        assertEquals("3000", coins(home));
        card(home, "Purple Dusk").performClick();
        Dialog purchase = shown();
        assertTrue(purchase instanceof PurchaseDialog);
        click(purchase, R.id.btnConfirmPurchase);
        // Confirming closes the purchase dialog and opens the new-game dialog for the bought
        // puzzle.
        assertFalse(purchase.isShowing());
        assertEquals("2700", coins(home));
        assertTrue(database.isPurchased("31F70082-3991-5040-AD06-6F2053FAAD0F"));
        assertTrue(shown() instanceof NewGameDialog);
        shown().dismiss();

        // Too few coins: the purchase dialog offers more coins, and confirming buys nothing.
        database.deleteRemoteEntry(2600);
        settle(home.getWindow().getDecorView(), 100);
        card(home, "Golden Field").performClick();
        // The same PurchaseDialog object is shown again. With too few coins its confirm panel is
        // gone, confirming keeps it open, and nothing is bought.
        assertEquals(View.GONE, purchase.findViewById(R.id.pnlConfirmPurchaseHolder).getVisibility());
        click(purchase, R.id.btnConfirmPurchase);
        assertTrue(purchase.isShowing());
        assertEquals(100, database.getPurchasedCount());
        assertFalse(database.isPurchased("E0BE192F-42FB-512F-991E-12DC8605B9A8"));
    }

    @Test
    public void pausedCardResumesAndUserCardIsDeletedOnlyWhenConfirmed() throws Exception {
        PuzzleListDatabase database = PuzzleListDatabase.initialize(context, null);
        String redBarn = "{\"uuid\":\"" + RED_BARN + "\",\"name\":\"Paused Barn\",\"nameVisibility\":true,\"assetImage\":\"assets/puzzles/" + RED_BARN + ".jpg\"}";
        // Adds a paused 24-piece RED_BARN without rotation. The board file's folder comes from the
        // cut path with slashes and the dot turned into underscores ("assets/cuts/pieces_24.json"
        // gives "assets_cuts_pieces_24_json"), then noneRotating and the UUID, so resuming finds a
        // saved board.
        database.addToPaused(StoreItem.fromCutData(redBarn, true, false, "assets/cuts/pieces_24.json", 40), false);
        File board = new File(AppUtils.getPuzzleHistoryPath(context) + "/assets_cuts_pieces_24_json/noneRotating/" + RED_BARN + "/puzzleBoard.tmp");
        board.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(board)) {
            out.write("{\"itemCount\":3}");
        }
        // The user-made puzzle is the same JSON with its UUID changed to U-1 and its name to "My
        // Photo".
        database.addToMadeByUser(StoreItem.fromJson(new JSONObject(redBarn.replace(RED_BARN + "\",", "U-1\",").replace("Paused Barn", "My Photo"))));

        PuzzleListActivity home = home(null);
        card(home, "").performClick(); // a paused card shows no name
        assertTrue(shown() instanceof NewGameDialog);
        click(shown(), R.id.btnResumeGame);
        settle(home.getWindow().getDecorView(), 500);
        Bundle extras = shadowOf(home).getNextStartedActivity().getExtras();
        // Resuming starts the game from the saved board (fromHistory) with the paused puzzle's
        // cut.
        assertTrue(extras.getBoolean("fromHistory"));
        assertEquals("assets/cuts/pieces_24.json", extras.getString("metaDataPath"));

        card(home, "My Photo").findViewById(R.id.pnlListItemDeleteHolder).performClick();
        assertTrue(shown() instanceof ChoiceDialog);
        // Declining keeps the card; only the positive answer below removes it from the screen and
        // the database.
        click(shown(), R.id.btnNegativeResponse);
        settle(home.getWindow().getDecorView(), 100);
        assertTrue(card(home, "My Photo") != null);
        card(home, "My Photo").findViewById(R.id.pnlListItemDeleteHolder).performClick();
        click(shown(), R.id.btnPositiveResponse);
        settle(home.getWindow().getDecorView(), 100);
        assertNull(database.findSection("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B"));
        assertNull(card(home, "My Photo"));
    }

    @Test
    public void packDownloadsItsPicturesBeforePlayAndSectionsOpen() throws Exception {
        // One-element arrays let the anonymous dispatcher, which runs on the server's thread, read
        // a switch the test flips and count the image requests it gets.
        final boolean[] serverDown = {true};
        final int[] imageRequests = {0};
        InputStream in = context.getAssets().open("puzzles/" + RED_BARN + ".jpg");
        final byte[] picture = new byte[in.available()];
        // The bundled picture is served as every thumbnail and every image.
        in.read(picture);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                boolean image = request.getPath().startsWith("/images/");
                if (image) imageRequests[0]++;
                // && binds tighter than ||, so the answer is 404 for any path that is neither an
                // image nor a thumbnail, and for images while serverDown is set. Thumbnails are
                // always served.
                if (!image && !request.getPath().startsWith("/thumbnails/") || image && serverDown[0]) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().setBody(new Buffer().write(picture));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        PuzzleListDatabase.initialize(context, null);
        PuzzleApi.baseUrl = PuzzleApi.imageBaseUrl = server.url("/").toString();

        PuzzleListActivity home = home(null);
        // Three parent steps from the card reach the section row that holds the title holder; this
        // depends on the layout's nesting.
        View packsTitle = (View) card(home, "Four Seasons Pack").getParent().getParent().getParent();
        packsTitle.findViewById(R.id.pnlSectionTitleHolder).performClick();
        Intent sectionIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(PuzzleSectionActivity.class.getName(), sectionIntent.getComponent().getClassName());

        card(home, "Four Seasons Pack").performClick();
        // The card click is only recorded, so the pack screen is built from the captured intent.
        PuzzleCategoryActivity pack = Robolectric.buildActivity(PuzzleCategoryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View screen = pack.getWindow().getDecorView();
        settle(screen, 500);

        // A long press shows the puzzle's picture.
        card(pack, "Pack Dawn").performLongClick();
        assertTrue(shown() instanceof ImageViewerDialog);
        settle(shown().getWindow().getDecorView(), 500);
        assertTrue(((ImageView) shown().findViewById(R.id.imgPuzzlePreview)).getDrawable() != null);
        shown().dismiss();

        // A cancel before the download starts fetches nothing.
        card(pack, "Pack Dawn").performClick();
        click(shown(), R.id.btnCancelDownload);
        // Five rounds of 400 ms of looper time and 100 ms of real time give any started download
        // time to send a request; zero image requests shows the cancel stopped it.
        for (int i = 0; i < 5; i++) {
            settle(screen, 400);
            Thread.sleep(100);
        }
        assertEquals(0, imageRequests[0]);

        // The pictures are not on the device: a tap downloads them first; a failure offers a retry.
        card(pack, "Pack Dawn").performClick();
        Dialog download = shown();
        assertTrue(download instanceof PuzzleDownloadDialog);
        // While serverDown is set the first attempt fails, and the images folder is either missing
        // or empty.
        waitFor(download, R.id.pnlDownloadErrorPanel);
        assertFalse(new File(AppUtils.getPuzzleImagesPath(context)).exists() && new File(AppUtils.getPuzzleImagesPath(context)).list().length > 0);
        serverDown[0] = false;
        click(download, R.id.btnRetryDownload);
        waitFor(download, R.id.btnDownloadEnded);
        // After the retry four pictures are on the device and the pack is marked downloaded.
        assertEquals(4, new File(AppUtils.getPuzzleImagesPath(context)).list().length);
        assertTrue(PuzzleListDatabase.getInstance().isDownloaded("9D8861D4-E030-5AEE-8044-6E0A8E24C4FB"));
        click(download, R.id.btnDownloadEnded);

        // Then the tapped puzzle goes on; a locked one is bought as on the home screen and starts
        // from its downloaded picture.
        assertTrue(shown() instanceof NewGameDialog);
        shown().dismiss();
        card(pack, "Pack Dusk").performClick();
        click(shown(), R.id.btnConfirmPurchase);
        // Buying Pack Dusk takes the balance from 3000 to 2900.
        assertEquals("2900", coins(pack));
        click(shown(), R.id.btnStartGame);
        settle(screen, 500);
        Bundle extras = shadowOf(pack).getNextStartedActivity().getExtras();
        // The game is started from the downloaded file in the images folder.
        assertEquals(AppUtils.getPuzzleImagesPath(context) + "/5DECC39F-A1D6-50B9-99D2-F6408F76B547.jpg", extras.getString("puzzleImagePath"));
        server.shutdown();

        // A pack without puzzles shows nothing.
        Intent empty = new Intent(context, PuzzleCategoryActivity.class).putExtra("PuzzleListSectionItem", "{\"uuid\":\"P-0\",\"name\":\"Empty\"}");
        // A pack whose JSON has no puzzles finishes at once instead of showing an empty screen.
        assertTrue(Robolectric.buildActivity(PuzzleCategoryActivity.class, empty).setup().get().isFinishing());
    }

    @Test
    public void dailyRewardAddsFiftyOrAHundredWithTheVideoOncePerInterval() {
        // With the launch counter at 2 the reward button is expected to be visible.
        prefs().putString("appUsageCounter", "2");
        PuzzleListActivity home = home(null);
        View rewardButton = home.findViewById(R.id.btnTopBarReward);
        assertEquals(View.VISIBLE, rewardButton.getVisibility());
        rewardButton.performClick();
        click(shown(), R.id.btnPositiveResponse);
        settle(home.getWindow().getDecorView(), 500);
        // The plain answer adds 50 coins (3000 to 3050), and the toast names the amount.
        assertEquals("3050", coins(home));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("50"));

        home = home(null);
        // The reward was taken this interval, so the next launch hides the button.
        assertEquals(View.GONE, home.findViewById(R.id.btnTopBarReward).getVisibility());

        // Moving the looper clock 25 hours on carries the app past the interval, so the button
        // works again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(25));
        home = home(null);
        home.findViewById(R.id.btnTopBarReward).performClick();
        click(shown(), R.id.btnNeutralResponse);
        // The neutral answer is the video choice; 4000 ms lets it complete, and it adds 100 coins
        // (3050 to 3150).
        settle(home.getWindow().getDecorView(), 4000);
        assertEquals("3150", coins(home));
    }

    @Test
    public void promptsShowOnTheirLaunchesAndSaveTheAnswers() {
        // The first launch marks the welcome hint as seen.
        home(null);
        assertTrue(prefs().getBoolean("startPlayingWelcomeHintSeen", false));

        // Each prompt is reached by setting the launch counter before a launch: 5 asks to rate,
        // and declining stores askUserToRate false.
        prefs().putString("appUsageCounter", "5");
        home(null);
        assertTrue(shown() instanceof ChoiceDialog);
        click(shown(), R.id.btnNegativeResponse);
        assertFalse(prefs().getBoolean("askUserToRate", true));

        prefs().putString("appUsageCounter", "7");
        // lastPeriodicDialogTime is reset to "0" before each launch that is meant to show a
        // periodic prompt.
        prefs().putString("lastPeriodicDialogTime", "0");
        home(null);
        click(shown(), R.id.btnNegativeResponse);
        assertFalse(prefs().getBoolean("askUserToShare", true));

        // Rate refused for good: the tenth launch asks nothing.
        prefs().putString("appUsageCounter", "10");
        prefs().putString("lastPeriodicDialogTime", "0");
        home(null);
        // Rating was refused permanently above, so launch 10 shows no dialog.
        assertNull(shown());

        // With the remote entry changed first, launch 8 counts one login hint.
        PuzzleListDatabase.getInstance().removeRemoteEntry(2000);
        prefs().putString("appUsageCounter", "8");
        home(null);
        assertEquals(1, prefs().getInt("please_login_hint_count", 0));

        // With the totals raised, launch 9 counts one challenge hint.
        PuzzleListDatabase.getInstance().updateRemoteCounts(10, 30, 60);
        prefs().putString("appUsageCounter", "9");
        home(null);
        assertEquals(1, prefs().getInt("readyForChallengeHintCount", 0));
    }

    @Test
    public void notificationOffersCreditCoinsOrTheBooster() {
        // A local notification carrying rewardCoins 250; confirming it takes the balance from 3000
        // to 3250.
        Intent gift = new Intent(context, PuzzleListActivity.class).putExtra("notificationSource", "local")
                .putExtra("notificationId", 238420).putExtra("rewardCoins", 250);
        PuzzleListActivity home = home(gift);
        assertTrue(shown() instanceof NotificationConfirmationDialog);
        click(shown(), R.id.btnPositiveResponse);
        settle(home.getWindow().getDecorView(), 500);
        assertEquals("3250", coins(home));

        Intent booster = new Intent(context, PuzzleListActivity.class).putExtra("notificationSource", "local")
                .putExtra("notificationId", 345173).putExtra("rewardBooster", 1);
        home(booster);
        click(shown(), R.id.btnPositiveResponse);
        // Accepting the booster stores hasActiveRewardBooster, and that is what stops the third
        // launch from offering it again.
        assertTrue(prefs().getBoolean("hasActiveRewardBooster", false));

        // A booster is already active: the offer is not made again.
        home(booster);
        assertFalse(shown() instanceof NotificationConfirmationDialog);
    }

    @Test
    public void consentIsAskedWhenAdsNeedItAndBackAsksBeforeLeaving() {
        // A German SIM country is the case where the test expects the startup consent dialog;
        // allowing personalised ads stores "true" under the consent key.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        home(null);
        assertTrue(shown() instanceof StartupDialog);
        click(shown(), R.id.btnAllowPersonalizedAds);
        assertEquals("true", prefs().getString(AdManager.CONSENT_KEY, ""));

        PuzzleListActivity home = home(null);
        // Once the answer is stored, later launches do not ask again.
        assertFalse(shown() instanceof StartupDialog);
        home.onBackPressed();
        assertTrue(shown() instanceof ChoiceDialog);
        assertEquals(context.getString(R.string.agree_to_exit_app), ((TextView) shown().findViewById(R.id.txtDialogMessage)).getText().toString());
        click(shown(), R.id.btnNegativeResponse);
        assertNull(shown());
        // Declining the exit prompt closes the dialog and keeps the home screen running.
        assertFalse(home.isFinishing());
    }
}
