package tek.games.net.jigsawpuzzle.ui.activities.settingsmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.api.PuzzleApi;
import app.puzzle.data.PuzzleListDatabase;
import app.util.PreferenceStore;
import app.util.UserSession;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleHistoryActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzlePlayActivity;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.LanguageDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.StartupDialog;

/** The settings menu's jobs, opened from the home screen's top bar and from the game's home-menu button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @Before
    public void startServer() throws Exception {
        Auth.GoogleSignInApi.signInWith(null);
        LoginManager.getInstance().signInWith(null);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                boolean progress = request.getPath().startsWith("/syncUserProgressData");
                return new MockResponse().setBody(progress ? "{\"adFree\":false,\"coinCount\":40,\"starCount\":3}" : "[]");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private PuzzleListActivity home() {
        PuzzleListActivity home = Robolectric.buildActivity(PuzzleListActivity.class, new Intent(context, PuzzleListActivity.class)).setup().get();
        idle(2500);
        PuzzleApi.baseUrl = server.url("/").toString();
        return home;
    }

    private PuzzlePlayActivity game() throws Exception {
        File picture = new File(context.getFilesDir(), "play.png");
        ImageIO.write(new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB), "png", picture);
        Intent play = new Intent(context, PuzzlePlayActivity.class).putExtra("puzzleItem", "{\"uuid\":\"P1\"}")
                .putExtra("puzzleUUID", "P1").putExtra("metaDataPath", "assets/cuts/pieces_12.json")
                .putExtra("puzzleImagePath", picture.getPath()).putExtra("puzzleCoinAward", 24).putExtra("puzzleStarAward", 1);
        PuzzlePlayActivity game = Robolectric.buildActivity(PuzzlePlayActivity.class, play).setup().get();
        PuzzlePieceInventory inventory = game.findViewById(R.id.pieceInventory);
        waitFor(() -> inventory.getAllItemsCount() == 12 && game.findViewById(R.id.btnHomeMenu).isShown());
        PuzzleApi.baseUrl = server.url("/").toString();
        return game;
    }

    /** Opens the settings menu with its button and returns its rows, laid out. */
    private static RecyclerView openMenu(FragmentActivity activity, int buttonId) {
        assertTrue(activity.findViewById(buttonId).isShown());
        activity.findViewById(buttonId).performClick();
        idle(300);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // A recreated screen also holds its old, hidden menu.
            if (fragment instanceof CommonSettingsMenuFragment && fragment.getView().isShown()) {
                RecyclerView rows = fragment.getView().findViewById(R.id.menuItemsList);
                rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
                rows.layout(0, 0, 600, 1500);
                return rows;
            }
        }
        throw new AssertionError("no settings menu");
    }

    private static View row(RecyclerView rows, int label) {
        return row(rows, rows.getContext().getString(label));
    }

    private static View row(RecyclerView rows, String label) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txtMenuItemLabel)).getText().toString().equals(label)) {
                return row;
            }
        }
        return null;
    }

    /** Taps the menu row labelled label, as the user would after opening the menu. */
    private static void tapMenu(FragmentActivity activity, int buttonId, int label) {
        View row = row(openMenu(activity, buttonId), label);
        if (row == null) fail("no menu row " + activity.getString(label));
        row.findViewById(R.id.menuItemHolder).performClick();
        idle(300);
    }

    private static Dialog click(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(viewId).performClick();
        idle(300);
        return dialog;
    }

    private static ResolveInfo app(String packageName, String className) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = className;
        return info;
    }

    @Test
    public void googleLoginFromTheHomeKeepsTheSessionSyncsAndOffersLogOut() throws Exception {
        PuzzleListActivity home = home();
        Auth.GoogleSignInApi.signInWith(new GoogleSignInAccount("g-7", "ann@example.com", "Ann"));
        tapMenu(home, R.id.btnTopBarSettings, R.string.log_in);
        click(R.id.btnPositiveResponse);
        ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_OK, null);

        assertEquals(home.getString(R.string.welcome) + " 'Ann'", ShadowToast.getTextOfLatestToast());
        PuzzleListDatabase data = PuzzleListDatabase.getInstance();
        assertEquals("google", data.getSession().getProvider());
        assertEquals("g-7", UserSession.fromContext(context).getId());
        TextView coins = home.findViewById(R.id.txtTopBarCoins);
        waitFor(() -> data.getPurchasedCount() == 40 && server.getRequestCount() == 2 && coins.getText().toString().equals("40"));

        // Log out asks first; then both providers sign out, the session and the local progress go.
        tapMenu(home, R.id.btnTopBarSettings, R.string.log_out);
        click(R.id.btnPositiveResponse);
        waitFor(() -> home.getString(R.string.you_are_logged_out).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(data.isSessionActive());
        assertFalse(UserSession.fromContext(context).isLoggedIn());
        assertEquals(0, data.getPurchasedCount());
        waitFor(() -> coins.getText().toString().equals("0"));
        assertFalse(Auth.GoogleSignInApi.getSignInResultFromIntent(null).isSuccess());
        waitFor(() -> server.getRequestCount() == 4);
        assertTrue(row(openMenu(home, R.id.btnTopBarSettings), R.string.log_in) != null);
    }

    @Test
    public void facebookLoginFromTheGameAfterACancelledGoogleSignIn() throws Exception {
        PuzzlePlayActivity game = game();
        tapMenu(game, R.id.btnHomeMenu, R.string.log_in);
        click(R.id.btnPositiveResponse);
        ShadowActivity.IntentForResult signIn = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        TextView message = game.findViewById(R.id.lblToastMessage);
        assertEquals(game.getString(R.string.unable_to_login_other_errors), message.getText().toString());
        assertFalse(PuzzleListDatabase.getInstance().isSessionActive());

        LoginManager.getInstance().signInWith(new JSONObject().put("id", "f-3").put("email", "bo@example.com")
                .put("name", "Bo Lee").put("first_name", "Bo").put("last_name", "Lee"));
        tapMenu(game, R.id.btnHomeMenu, R.string.log_in);
        click(R.id.btnNegativeResponse);
        assertEquals(game.getString(R.string.welcome) + " 'Bo Lee'", message.getText().toString());
        assertEquals("bo@example.com", PuzzleListDatabase.getInstance().getSession().getEmail());
        waitFor(() -> server.getRequestCount() == 2);
        assertTrue(row(openMenu(game, R.id.btnHomeMenu), R.string.log_out) != null);
    }

    @Test
    public void rateShareAndTheRateOrFeedbackChoice() {
        PuzzleListActivity home = home();
        tapMenu(home, R.id.btnTopBarSettings, R.string.share_us);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(home.getString(R.string.app_share_link), share.getStringExtra(Intent.EXTRA_TEXT));

        tapMenu(home, R.id.btnTopBarSettings, R.string.rate_us);
        click(R.id.btnNeutralResponse);
        assertEquals("market://details?id=tek.games.net.jigsawpuzzle", shadowOf(home).getNextStartedActivity().getDataString());
        tapMenu(home, R.id.btnTopBarSettings, R.string.rate_us);
        click(R.id.btnNegativeResponse);
        assertEquals(home.getString(R.string.app_faq_link), shadowOf(home).getNextStartedActivity().getDataString());

        // Without a store app the store's web page opens.
        String web = "http://play.google.com/store/apps/details?id=tek.games.net.jigsawpuzzle";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), app("com.example.browser", "Browser"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapMenu(home, R.id.btnTopBarSettings, R.string.rate_us);
        click(R.id.btnNeutralResponse);
        assertEquals(web, shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreOptionsMailsLinksVersionAndAdsConsent() throws Exception {
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), app("com.example.mail", "com.example.mail.Compose"));
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.mail", "com.example.mail.Compose"));
        PuzzleListActivity home = home();

        tapMenu(home, R.id.btnTopBarSettings, R.string.more_options);
        Dialog more = ShadowDialog.getLatestDialog();
        assertEquals("Version: 1.0", ((TextView) more.findViewById(R.id.txtAppVersion)).getText().toString());
        assertEquals(View.VISIBLE, more.findViewById(R.id.btnAppLanguage).getVisibility());
        click(R.id.txtPersonalizedAds);
        assertTrue(ShadowDialog.getLatestDialog() instanceof StartupDialog);
        ShadowDialog.getLatestDialog().dismiss();

        int[][] links = {{R.id.btnFaq, R.string.app_faq_link}, {R.id.btnPrivacyPolicy, R.string.app_privacy_link}, {R.id.btnTermsConditions, R.string.app_terms_link}};
        for (int[] link : links) {
            tapMenu(home, R.id.btnTopBarSettings, R.string.more_options);
            click(link[0]);
            Intent open = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(home.getString(link[1]), open.getDataString());
        }

        tapMenu(home, R.id.btnTopBarSettings, R.string.more_options);
        click(R.id.btnContactUs);
        Intent contact = shadowOf(home).getNextStartedActivity();
        assertEquals(home.getString(R.string.contact_email_subject), contact.getStringExtra(Intent.EXTRA_SUBJECT));
        tapMenu(home, R.id.btnTopBarSettings, R.string.more_options);
        click(R.id.btnSupport);
        Intent support = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, support.getAction());
        assertEquals("com.example.mail", support.getComponent().getPackageName());
        assertEquals(home.getString(R.string.support_email_to), support.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(home.getString(R.string.support_email_subject), support.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri log = support.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("tek.games.net.jigsawpuzzle.provider", log.getAuthority());
        File logFile = new File(context.getFilesDir(), "logs/" + log.getLastPathSegment());
        String logText = new String(Files.readAllBytes(logFile.toPath()));
        assertTrue(logText.length() > 0 && !logText.contains("Do not edit"));
    }

    /** Picks the language at index (en, fr, de, es) in the menu's language dialog; gives the screen shown after. */
    private static PuzzleListActivity pickLanguage(ActivityController<PuzzleListActivity> home, int index) {
        tapMenu(home.get(), R.id.btnTopBarSettings, R.string.more_options);
        click(R.id.btnAppLanguage);
        Dialog languages = ShadowDialog.getLatestDialog();
        assertTrue(languages instanceof LanguageDialog);
        RecyclerView list = languages.findViewById(R.id.languageSelectionList);
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 400);
        list.getChildAt(index).findViewById(R.id.imageViewBorder).performClick();
        idle(2500);
        return home.get();
    }

    private static boolean menuShows(FragmentActivity activity, String label) {
        return row(openMenu(activity, R.id.btnTopBarSettings), label) != null;
    }

    @Test
    public void languageChoiceTurnsTheTextsAtOnceAndAtEveryStart() {
        ActivityController<PuzzleListActivity> home = Robolectric.buildActivity(PuzzleListActivity.class, new Intent(context, PuzzleListActivity.class)).setup();
        idle(2500);
        assertTrue(menuShows(pickLanguage(home, 2), "Anmelden"));
        assertEquals("de", PreferenceStore.getInstance(context).getString("userSelectedAppLanguage", ""));

        // A new start on an English device keeps German.
        home.pause().stop().destroy();
        Locale.setDefault(Locale.ENGLISH);
        Configuration device = new Configuration(context.getResources().getConfiguration());
        device.setLocale(Locale.ENGLISH);
        context.getResources().updateConfiguration(device, context.getResources().getDisplayMetrics());
        home = Robolectric.buildActivity(PuzzleListActivity.class, new Intent(context, PuzzleListActivity.class)).setup();
        idle(2500);
        assertTrue(menuShows(home.get(), "Anmelden"));

        assertTrue(menuShows(pickLanguage(home, 0), "Log in"));
    }

    @Test
    public void homeScreenOpensHistoryAndExitAsksThenCloses() {
        PuzzleListActivity home = home();
        tapMenu(home, R.id.btnTopBarSettings, R.string.puzzle_history);
        assertEquals(PuzzleHistoryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        tapMenu(home, R.id.btnTopBarSettings, R.string.exit);
        assertFalse(home.isFinishing());
        click(R.id.btnPositiveResponse);
        assertTrue(home.isFinishing());
    }

    @Test
    public void gameMenuHasNoHistoryAndHomeReturnsToTheList() throws Exception {
        PuzzlePlayActivity game = game();
        assertTrue(row(openMenu(game, R.id.btnHomeMenu), R.string.puzzle_history) == null);
        game.onBackPressed();
        idle(300);
        click(R.id.btnNeutralResponse);
        Intent list = shadowOf(game).getNextStartedActivity();
        assertEquals(PuzzleListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getBooleanExtra("showInterstitialAd", false));
        assertTrue(game.isFinishing());
    }
}
