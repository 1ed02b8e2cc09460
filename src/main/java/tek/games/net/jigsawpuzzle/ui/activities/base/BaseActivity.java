/*
 * Builds every screen inside a shared frame: setContentView inflates the frame, looks up the bars,
 * the progress panel and the overlay root, then inflates the screen's own layout into the content
 * holder. The bar setters, animations and hints all depend on that call and do nothing before it.
 * Showing the top bar creates the settings menu fragment, once. Coin, icon and hint animations add
 * temporary views to the root frame and remove them again, and delayed work goes through
 * baseHandler, whose callbacks onDestroy clears so that no hint or message callback fires on a
 * destroyed screen.
 */
package tek.games.net.jigsawpuzzle.ui.activities.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.audio.SoundManager;
import app.puzzle.data.PuzzleListDatabase;
import app.util.AppUtils;
import app.util.LocaleHelper;
import app.util.PreferenceStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.AchievementsAndRewardsActivity;
import tek.games.net.jigsawpuzzle.ui.activities.settingsmenu.CommonSettingsMenuFragment;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Base of every screen: a frame with the top bar (icon, title, coin balance, reward, achievements
 * and settings buttons), the screen's own layout, a bottom bar and a progress panel; messages,
 * hints, sounds and the ready gate. The top bar stays hidden until a screen gives it a title,
 * a style or asks for it.
 */
public abstract class BaseActivity extends FragmentActivity {
    /** The application whose start has been counted in "appUsageCounter". */
    private static Object countedApplication;

    /**
     * Created when the activity is constructed, so it posts to the main thread. Every delayed hint
     * and message callback goes through it so that onDestroy can drop them all at once.
     */
    protected final Handler baseHandler = new Handler();
    /**
     * Null until the top bar is first shown. Until then the settings button ignores taps, and
     * setTopBarVisibility checks this field so it adds the menu only once.
     */
    protected CommonSettingsMenuFragment settingsFragment;
    /**
     * Root of the shared frame. Coin icons and hint bubbles are added to it as overlays and placed
     * relative to its location in the window.
     */
    private FrameLayout rootFrame;
    private View topBar, bottomBar, progressPanel;
    private TextView titleLabel, coinBalanceLabel;
    private ImageView iconImage;
    private View rewardButton, achievementsButton, settingsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LocaleHelper.applySavedLocale(this);
        super.onCreate(savedInstanceState);
        // The static field outlives single activities but not the Application, so the counter goes
        // up once per Application instance and not once per screen opened. Later screens of the
        // same run see the same Application and skip the block.
        if (countedApplication != getApplication()) {
            countedApplication = getApplication();
            PreferenceStore store = PreferenceStore.getInstance(this);
            int usageCount = store.getInt("appUsageCounter", 0);
            store.putString("appUsageCounter", String.valueOf(usageCount + 1));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the balance each time the screen returns to the front, so coins earned or spent
        // on another screen show. Before setContentView the label is null and this does nothing.
        refreshCoinBalance(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message, including scheduled hints, hint
        // removals and the delayed callback of showMessageWithCallback.
        baseHandler.removeCallbacksAndMessages(null);
    }

    /**
     * True when the puzzle data is open; otherwise the screen closes and builds nothing.
     */
    protected boolean isReady() {
        try {
            // initialize may throw. The exception only goes to getExceptionMessage, and the
            // decision below rests solely on whether an instance exists.
            PuzzleListDatabase.initialize(getApplicationContext(), null);
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
        if (!PuzzleListDatabase.hasInstance()) {
            // A subclass that checks isReady first therefore builds no views for a screen whose
            // puzzle data could not be opened.
            finish();
            return false;
        }
        return true;
    }

    /**
     * Puts the layout into the base frame, below the top bar.
     */
    @Override
    public void setContentView(int layoutResID) {
        // The base frame takes the place of the layout id the subclass passed. That id is inflated
        // below into the content holder instead.
        super.setContentView(R.layout.activity_base_frame);
        rootFrame = findViewById(R.id.pnlBaseRoot);
        topBar = findViewById(R.id.pnlTopBar);
        bottomBar = findViewById(R.id.pnlBottomBar);
        progressPanel = findViewById(R.id.pnlBaseProgress);
        titleLabel = findViewById(R.id.txtHeaderTitle);
        iconImage = findViewById(R.id.imgHeaderIcon);
        coinBalanceLabel = findViewById(R.id.txtTopBarCoins);
        rewardButton = findViewById(R.id.btnTopBarReward);
        achievementsButton = findViewById(R.id.btnTopBarAchievements);
        settingsButton = findViewById(R.id.btnTopBarSettings);
        // Inflating with attachToRoot true adds the screen's views straight into this holder,
        // which sits below the top bar in the base frame.
        ViewGroup contentHolder = findViewById(R.id.pnlBaseContent);
        LayoutInflater.from(this).inflate(layoutResID, contentHolder, true);

        achievementsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click sound is played with a 25 ms delay.
                playSound(25, "button_click");
                // Skipped on the achievements screen itself, so tapping the button there does not
                // stack another copy of it.
                if (!(BaseActivity.this instanceof AchievementsAndRewardsActivity)) {
                    startActivity(new Intent(BaseActivity.this, AchievementsAndRewardsActivity.class));
                    overridePendingTransition(R.anim.activity_slide_to_left, R.anim.activity_leave_to_left);
                }
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound(25, "button_click");
                // The menu exists only after the top bar has been shown once. Until then a tap
                // only plays the sound.
                if (settingsFragment != null) settingsFragment.showMenu(settingsButton);
            }
        });
        // The label exists now, so the balance is filled in at once rather than waiting for
        // onResume.
        refreshCoinBalance(false);
    }

    public void setHeaderTitle(int titleRes) {
        setHeaderTitle(getString(titleRes));
    }

    public void setHeaderTitle(String title) {
        // Calls made before setContentView find no label and return without showing the bar.
        if (titleLabel == null) return;
        titleLabel.setText(title);
        setTopBarVisibility(View.VISIBLE);
    }

    public void setHeaderIcon(int iconRes) {
        if (iconImage == null) return;
        iconImage.setImageResource(iconRes);
        setTopBarVisibility(View.VISIBLE);
    }

    /**
     * Style 0 is the plain coloured bar; any other style a see-through bar.
     */
    public void setHeaderStyle(int style) {
        if (topBar == null) return;
        // The colour 0 has zero alpha, which is why any non-zero style gives a see-through bar.
        topBar.setBackgroundColor(style == 0 ? getResources().getColor(R.color.home_top_bar) : 0);
        setTopBarVisibility(View.VISIBLE);
    }

    /** -1 keeps the bar's colour. */
    public void setTopBarColor(int color) {
        if (topBar != null && color != -1) topBar.setBackgroundColor(color);
    }

    /** -1 keeps the bar's colour. */
    public void setBottomBarColor(int color) {
        if (bottomBar != null && color != -1) bottomBar.setBackgroundColor(color);
    }

    /**
     * Shows or hides the top bar; its settings menu is added the first time it shows.
     */
    public void setTopBarVisibility(int visibility) {
        if (topBar == null) return;
        topBar.setVisibility(visibility);
        // Only the first time the bar becomes visible creates the menu. Later calls, including
        // hiding the bar and showing it again, reuse that menu.
        if (visibility == View.VISIBLE && settingsFragment == null) {
            settingsFragment = CommonSettingsMenuFragment.newInstance(getDialogOptions());
            // commitAllowingStateLoss does not throw if the activity state has already been saved.
            // In that case the added fragment may not be restored later.
            getSupportFragmentManager().beginTransaction().add(R.id.pnlSettingsMenuHolder, settingsFragment).commitAllowingStateLoss();
        }
    }

    public void setBottomBarVisibility(int visibility) {
        if (bottomBar != null) bottomBar.setVisibility(visibility);
    }

    /** The bottom bar, where a banner goes. */
    public ViewGroup getBottomBar() {
        // The cast requires the layout's bottom bar view to be a ViewGroup. Before setContentView
        // this returns null.
        return (ViewGroup) bottomBar;
    }

    /**
     * Shows the settings button of the top bar, whose menu changes with the login state, and the
     * coin balance that came with it; callable from any thread.
     */
    public void setMenuVisible(final boolean visible) {
        // View changes must happen on the UI thread, so calls from other threads are queued there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (settingsButton != null) settingsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
                refreshCoinBalance(false);
            }
        });
    }

    /**
     * Whether dialogs of the screen close on a touch outside them.
     */
    public boolean getDialogOptions() {
        // Passed to CommonSettingsMenuFragment.newInstance when the menu is created. A subclass
        // overrides this to change the behaviour for its own screen.
        return true;
    }

    public void setProgressVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressPanel != null) progressPanel.setVisibility(visibility);
            }
        });
    }

    /**
     * Shows a message for duration ms; callable from any thread.
     */
    public void showToastForDuration(final String text, final long duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Toast offers only two lengths, so the duration just picks one. A duration of
                // 2000 or less gives LENGTH_SHORT, while 2500 or 3500 gives LENGTH_LONG.
                final Toast toast = Toast.makeText(BaseActivity.this, text, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    public void showToastResourceForDuration(int resTextId, long duration) {
        showToastForDuration(getResources().getString(resTextId), duration);
    }

    /**
     * Shows the message; the callback runs once the message has been on screen.
     */
    public void showMessageWithCallback(String text, final ResultCallback callback) {
        // 3500 is above the 2000 threshold, so the message shows as a long toast, and the callback
        // below is timed to the same 3500 ms.
        showToastForDuration(text, 3500);
        // Posted on baseHandler, so the callback is dropped if the screen is destroyed first. It
        // always reports true.
        baseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onResult(true);
            }
        }, 3500);
    }

    /** Plays the named sound effect after delayMs. */
    public void playSound(long delayMs, String name) {
        SoundManager.getInstance(this).playSound(name, delayMs);
    }

    /**
     * Shows the available coins in the top bar; animated, the count pulses.
     */
    public void refreshCoinBalance(boolean animate) {
        // The label exists only after setContentView and the count only while the puzzle data is
        // open. Otherwise the old text stays.
        if (coinBalanceLabel == null || !PuzzleListDatabase.hasInstance()) return;
        // The balance shown is getPurchasedCount of the puzzle data.
        coinBalanceLabel.setText(String.valueOf(PuzzleListDatabase.getInstance().getPurchasedCount()));
        if (animate) {
            // The label starts enlarged by 1.4 and shrinks back to normal size over 600 ms, which
            // reads as a pulse.
            coinBalanceLabel.setScaleX(1.4f);
            coinBalanceLabel.setScaleY(1.4f);
            coinBalanceLabel.animate().scaleX(1f).scaleY(1f).setDuration(600).start();
        }
    }

    /**
     * Top bar reward button. isNew makes it pulse to draw the eye.
     */
    public void setRewardButtonState(int visibility, View.OnClickListener listener, boolean animate, boolean isNew) {
        if (rewardButton == null) return;
        // The listener and visibility are set whatever the visibility is, so a hidden button keeps
        // its listener. The animations run only when the button is shown.
        rewardButton.setOnClickListener(listener);
        rewardButton.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            if (animate) {
                rewardButton.setAlpha(0f);
                rewardButton.animate().alpha(1f).setDuration(400).start();
            }
            if (isNew) {
                // The button starts at 1.5 times its size and shrinks back over 800 ms, after a
                // 400 ms delay that matches the length of the fade-in.
                rewardButton.setScaleX(1.5f);
                rewardButton.setScaleY(1.5f);
                rewardButton.animate().scaleX(1f).scaleY(1f).setStartDelay(400).setDuration(800).start();
            }
        }
    }

    /**
     * Coins fly from target to the balance, or from the balance to target when spent.
     */
    public void showCoinAnimation(View target, int count, int durationMs, boolean spent) {
        // When the balance is not on screen there is nothing to fly to, so the coins burst out of
        // target and fade instead.
        if (coinBalanceLabel == null || coinBalanceLabel.getVisibility() != View.VISIBLE || topBar.getVisibility() != View.VISIBLE) {
            flyIcons(target, target, count, R.drawable.ic_puzzle_gold_coin_48dp, 0, durationMs);
        } else if (spent) {
            flyIcons(coinBalanceLabel, target, count, R.drawable.ic_puzzle_gold_coin_48dp, 0, durationMs);
        } else {
            flyIcons(target, coinBalanceLabel, count, R.drawable.ic_puzzle_gold_coin_48dp, 0, durationMs);
        }
    }

    /**
     * count icons burst out of target after delayMs.
     */
    public void showIconAnimation(View target, int count, int drawableRes, int delayMs) {
        flyIcons(target, target, count, drawableRes, delayMs, 900);
    }

    private void flyIcons(View from, View to, int count, int drawableRes, long delayMs, long durationMs) {
        if (rootFrame == null || from == null || to == null) return;
        // Positions are read in window coordinates and made relative to rootFrame, because the
        // icons are its children. Each point is the view's centre less half an icon, so the icon
        // is centred on the view.
        int[] root = new int[2], start = new int[2], end = new int[2];
        rootFrame.getLocationInWindow(root);
        from.getLocationInWindow(start);
        to.getLocationInWindow(end);
        // Icons are 24 dp square. At density 2 that is 48 px, so a 200 px wide view at window x
        // 100, in a root at x 0, gives startX = 100 + 100 - 24 = 176.
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        float startX = start[0] - root[0] + from.getWidth() / 2f - size / 2f;
        float startY = start[1] - root[1] + from.getHeight() / 2f - size / 2f;
        float endX = end[0] - root[0] + to.getWidth() / 2f - size / 2f;
        float endY = end[1] - root[1] + to.getHeight() / 2f - size / 2f;
        // Passing the same view for both ends selects the burst: the icons spread out in a ring
        // and fade out instead of travelling.
        boolean burst = from == to;
        // At most 30 icons are drawn, whatever the count. A count of zero or less adds no icons,
        // so the divisions by shown inside the loop never run in that case.
        int shown = Math.min(count, 30);
        for (int i = 0; i < shown; i++) {
            final ImageView icon = new ImageView(this);
            icon.setImageResource(drawableRes);
            rootFrame.addView(icon, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START));
            icon.setTranslationX(startX);
            icon.setTranslationY(startY);
            // The angles split the circle evenly. For example, shown = 4 places icons at 0, 90,
            // 180 and 270 degrees, each 3 icon sizes away from the start.
            double angle = 2 * Math.PI * i / shown;
            float x = burst ? startX + (float) Math.cos(angle) * size * 3 : endX;
            float y = burst ? startY + (float) Math.sin(angle) * size * 3 : endY;
            // Flying icons start one after another, i * durationMs / (2 * shown) apart, and each
            // takes durationMs / 2. With 1000 ms and 10 icons the starts are 0, 50 … 450 ms, and
            // the last icon lands at 950 ms. Burst icons all start at delayMs.
            icon.animate().translationX(x).translationY(y).alpha(burst ? 0f : 1f)
                    .setStartDelay(delayMs + (burst ? 0 : i * durationMs / (2L * shown)))
                    .setDuration(durationMs / 2).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Each icon removes itself from the frame when its animation ends, so
                            // overlay views do not pile up.
                            rootFrame.removeView(icon);
                        }
                    }).start();
        }
    }

    /** Tells the new player to tap the first puzzle. */
    public boolean showHintOnView(View anchor, long delayMs, int durationMs) {
        return showHint(anchor, R.string.start_playing_hint, delayMs, durationMs);
    }

    /** Points at the settings menu, where the player logs in. */
    public boolean showLoginHint(int delayMs, int durationMs) {
        return showHint(settingsButton, R.string.please_login_hint, delayMs, durationMs);
    }

    /** Points at the achievements button once the player is ready for challenges. */
    public boolean showChallengesHint(int delayMs, int durationMs) {
        return showHint(achievementsButton, R.string.ready_for_challenges_hint, delayMs, durationMs);
    }

    private boolean showHint(final View anchor, final int textRes, long delayMs, final int durationMs) {
        // false means no hint was scheduled, because the anchor is missing, hidden or inside a
        // hidden parent. true only means the hint was scheduled, not that it appeared.
        if (rootFrame == null || anchor == null || anchor.getVisibility() != View.VISIBLE || !anchor.isShown()) return false;
        baseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Positions are read when the runnable runs, after the delay, so the bubble
                // follows the anchor's layout at that moment.
                int[] root = new int[2], place = new int[2];
                rootFrame.getLocationInWindow(root);
                anchor.getLocationInWindow(place);
                final TextView bubble = new TextView(BaseActivity.this);
                bubble.setText(textRes);
                bubble.setTextColor(getResources().getColor(R.color.colorWhite));
                bubble.setBackgroundColor(getResources().getColor(R.color.home_hint_background));
                int padding = (int) (8 * getResources().getDisplayMetrics().density);
                bubble.setPadding(padding, padding, padding, padding);
                rootFrame.addView(bubble, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
                // The bubble's left edge is placed a quarter of the root width to the left of the
                // anchor's centre, clamped at 0. For example, an anchor centre at 900 in a 1080 px
                // wide root gives x = 900 - 270 = 630.
                bubble.setTranslationX(Math.max(0, place[0] - root[0] + anchor.getWidth() / 2f - rootFrame.getWidth() / 4f));
                // The top edge sits three quarters of the way down the anchor, overlapping its
                // lower part.
                bubble.setTranslationY(place[1] - root[1] + anchor.getHeight() * 0.75f);
                bubble.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap dismisses the bubble early. Otherwise the removal posted below
                        // takes it away after durationMs.
                        rootFrame.removeView(bubble);
                    }
                });
                // This removal is also posted on baseHandler, so onDestroy cancels it together
                // with any hint not yet shown.
                baseHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rootFrame.removeView(bubble);
                    }
                }, durationMs);
            }
        }, delayMs);
        return true;
    }
}
