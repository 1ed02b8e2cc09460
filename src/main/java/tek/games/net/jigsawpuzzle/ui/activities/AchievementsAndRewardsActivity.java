/*
 * Shows the challenge screen: five difficulty tabs, a list of the challenges for the chosen
 * difficulty, and a footer with the selected challenge's reward, description and history. onCreate
 * sets the layout and posts initViews 50 ms later. initViews finds the views, builds the tab list,
 * picks a starting difficulty through chooseDifficulty and fills the adapter. Every tab selection,
 * at startup or on a click, goes through DifficultySelectionListener into showAchievement, which
 * refills the footer and rewires its buttons. Collecting a reward runs from showRewardDialog into
 * verifyAndCollectReward, which refreshes data, checks the challenge, records the coins and plays
 * animations.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.puzzle.data.PuzzleListDatabase;
import app.util.AppUtils;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ChoiceDialog;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.PuzzleHistoryDialog;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;
import tek.games.net.jigsawpuzzle.ui.components.challenges.Challenge;
import tek.games.net.jigsawpuzzle.ui.components.challenges.ChallengeAdapter;
import tek.games.net.jigsawpuzzle.ui.components.challenges.ChallengeManager;

/**
 * Extends BaseActivity, whose helpers for progress, sounds, toasts, coin animations and the header
 * are used throughout.
 */
public class AchievementsAndRewardsActivity extends BaseActivity {

    /**
     * contentHolder stays invisible from view lookup until the adapter is attached, so the screen
     * never shows a half-filled list.
     */
    private LinearLayout contentHolder, footerHolder, subItemsHolder;
    private LabelView beginnerButton, intermediateButton, advanceButton, professionalButton, masterButton;
    private ImageView rewardImage;
    private LabelView rewardText, titleLabel, startFromLabel, descriptionLabel;
    private LinearLayout descriptionAltLayout;
    private CompositeButton puzzleHistoryButton, collectRewardButton;
    private ChallengeAdapter adapter;
    private RecyclerView subItemsList;
    private CustomLinearLayoutManager layoutManager;
    private PuzzleHistoryDialog challengeDialog;
    private ChoiceDialog rewardDialog;
    /**
     * Order matters: index 0 (Beginner) is the fallback when selectDifficulty finds no matching
     * label.
     */
    private List<DifficultyItem> difficultyItems;
    /**
     * Created as a field, so it is bound to the looper of the thread that builds the activity. It
     * carries the 50 ms startup delay and the 100 ms delay after a data refresh.
     */
    private final Handler handler = new Handler();

    /**
     * Hides the progress with GONE, while setProgressHidden(true) uses INVISIBLE and keeps its
     * space.
     */
    private void resetProgress(){
        setProgressVisibility(View.GONE);
    }

    /**
     * Must run after setContentView, because every findViewById here reads that layout; onCreate
     * ensures this by posting the call. Any exception, such as a null from a missing view, is
     * logged and the activity finishes.
     */
    private void initViews(){
        try{
            contentHolder = findViewById(R.id.pnlContentHolder);
            footerHolder = findViewById(R.id.pnlFooterHolder);
            subItemsHolder = findViewById(R.id.pnlSubItemsHolder);
            beginnerButton = findViewById(R.id.btnDifficultyBeginner);
            intermediateButton = findViewById(R.id.btnDifficultyIntermediate);
            advanceButton = findViewById(R.id.btnDifficultyAdvance);
            professionalButton = findViewById(R.id.btnDifficultyProfessional);
            masterButton = findViewById(R.id.btnDifficultyMaster);
            rewardImage = findViewById(R.id.imgAchievementRewardImage);
            rewardText = findViewById(R.id.txtAchievementRewardText);
            titleLabel = findViewById(R.id.txtAchievementTitle);
            startFromLabel = findViewById(R.id.txtAchievementStartFrom);
            descriptionLabel = findViewById(R.id.txtAchievementDescription);
            descriptionAltLayout = findViewById(R.id.txtAchievementDescriptionAlt);
            puzzleHistoryButton = findViewById(R.id.btnAchievementPuzzleHistory);
            collectRewardButton = findViewById(R.id.btnAchievementCollectReward);
            subItemsList = findViewById(R.id.achievementSubItems);
            contentHolder.setVisibility(View.INVISIBLE);
            challengeDialog = new PuzzleHistoryDialog(this);
            layoutManager = new CustomLinearLayoutManager(this, RecyclerView.VERTICAL, false);
            subItemsList.setLayoutManager(layoutManager);
            difficultyItems = new ArrayList<>();
            difficultyItems.add(new DifficultyItem(beginnerButton, "Beginner"));
            difficultyItems.add(new DifficultyItem(intermediateButton, "Intermediate"));
            difficultyItems.add(new DifficultyItem(advanceButton, "Advance"));
            difficultyItems.add(new DifficultyItem(professionalButton, "Professional"));
            difficultyItems.add(new DifficultyItem(masterButton, "Master"));
            // chooseDifficulty already marks the tab and calls showAchievement with reload off.
            // The adapter is still null at that point, so the list is built below from the
            // returned difficulty instead.
            String difficulty = chooseDifficulty();
            if (difficulty == null || difficulty.length() == 0){
                difficulty = "Beginner";
            }
            List<Challenge> challenges = ChallengeManager.getInstance(this).getChallengesFor(difficulty, true);
            adapter = new ChallengeAdapter(challenges, this);
            subItemsList.setAdapter(adapter);
            contentHolder.setVisibility(View.VISIBLE);
            // Written on every successful setup and overwrites any earlier value.
            PreferenceStore.getInstance(this).putString("readyForChallengeHintCount", "100");
        }catch (Exception e){
            AppUtils.getExceptionMessage(e);
            finish();
        }
    }

    /**
     * Picks the starting difficulty in this order: the saved user choice, then the manager's
     * default when an active challenge exists, then the star count. It selects that tab as a
     * non-user choice, so the preference is not rewritten.
     */
    private String chooseDifficulty(){
        DifficultySelectionListener listener = new DifficultySelectionListener() {
            @Override
            public void onDifficultySelected(DifficultyItem item, boolean userChoice) {
                // Only clicks persist the label, so the automatic startup choice never becomes a
                // saved preference.
                if (userChoice){
                    PreferenceStore.getInstance(AchievementsAndRewardsActivity.this)
                            .putString("ChallengeDifficultyGroupGroupSelectedItem", item.getLabel());
                }
                showAchievement(item.getLabel(), userChoice);
            }
        };
        String selected = PreferenceStore.getInstance(this)
                .getString("ChallengeDifficultyGroupGroupSelectedItem", "");
        if (selected.length() == 0){
            if (ChallengeManager.getInstance(this).hasActiveChallenge(true)) {
                selected = ChallengeManager.getInstance(this).getDefaultDifficulty();
            }
        }
        if (selected.length() == 0){
            selected = PreferenceStore.getInstance(this).getString("ChallengeDifficultyGroupGroupSelectedItem", "");
        }
        if (selected.length() == 0){
            // Without a stored choice, the difficulty follows the player's puzzle count
            selected = "Beginner";
            // Example: a star count of 600 gives Advance. Exactly 500 gives Intermediate, because
            // the comparisons are strict. A count of 250 or less, or no database instance, keeps
            // Beginner.
            if (PuzzleListDatabase.hasInstance()){
                int answeredPuzzlesCount = PuzzleListDatabase.getInstance().getStarCount();
                if (answeredPuzzlesCount > 1500){
                    selected = "Master";
                }else if (answeredPuzzlesCount > 1000){
                    selected = "Professional";
                }else if (answeredPuzzlesCount > 500){
                    selected = "Advance";
                }else if (answeredPuzzlesCount > 250){
                    selected = "Intermediate";
                }
            }
        }
        // selectDifficulty calls the listener at once, so showAchievement for this label runs
        // before the method returns.
        selectDifficulty(difficultyItems, listener, selected);
        return selected;
    }

    @Override
    public void onBackPressed() {
        // finish comes before overridePendingTransition so that the slide-right animations apply
        // to this exit.
        finish();
        overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView when the base class is not ready, and no views are set up
        // then.
        if (!isReady()) {
            return;
        }
        setContentView(R.layout.activity_achievements_and_rewards);
        super.setHeaderTitle(R.string.challenges_and_rewards);
        super.setHeaderIcon(R.drawable.ic_achievements_alt_white_48dp);
        super.setHeaderStyle(0);
        // initViews runs 50 ms after onCreate returns. Until then the layout shows only what the
        // XML defines.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initViews();
            }
        }, 50);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows progress, asks the database to refreshAllData and continues in the callback.
     * Exceptions are logged and never thrown.
     */
    private void verifyAndCollectReward(Challenge challenge){
        try{
            ResultCallback listener = new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    try{
                        // The remaining steps wait another 100 ms on the handler, so the UI work
                        // runs on the handler's thread whatever thread the callback arrives on.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    resetProgress();
                                    String TAG = "AchievementsAndRewardsActivity";
                                    AppUtils.logInfo(TAG, "need to verify the challenge..");
                                    // Validation runs only after refreshAllData has reported a
                                    // result.
                                    if (ChallengeManager.getInstance(AchievementsAndRewardsActivity.this)
                                                .isValidChallenge(challenge.getId(), true)) {
                                        // Passes the reward coins, the challenge id and the
                                        // current epoch milliseconds. The returned boolean chooses
                                        // between the celebration and the 10002 failure path.
                                        boolean saved = PuzzleListDatabase.initializeWithoutListener(AchievementsAndRewardsActivity.this).
                                                updateRemoteEntry(challenge.getRewardCoins(), challenge.getId(), new Date().getTime());
                                        if (saved){
                                            playSound(75, "coin_purchase");
                                            // Larger rewards get a longer and denser animation
                                            int rewardCoins = challenge.getRewardCoins();
                                            int delay;
                                            if (rewardCoins >= 1000){
                                                delay = 950;
                                            }else if (rewardCoins >= 500){
                                                delay = 850;
                                            }else if (rewardCoins >= 200){
                                                delay = 750;
                                            }else{
                                                delay = 650;
                                            }
                                            // Example: 300 coins gives a delay of 750 (at least
                                            // 200), 75 coins in the animation (at least 250), then
                                            // 5 icons at 850 ms. With 220 coins the delay is still
                                            // 750, but only 50 coins and 3 icons show, because the
                                            // count thresholds start at 250.
                                            int count;
                                            if (rewardCoins >= 1000){
                                                count = 150;
                                            }else if (rewardCoins >= 500){
                                                count = 100;
                                            }else if (rewardCoins >= 250){
                                                count = 75;
                                            }else{
                                                count = 50;
                                            }
                                            showCoinAnimation(subItemsHolder, count, delay, false);
                                            if (rewardCoins >= 1000){
                                                count = 10;
                                            }else if (rewardCoins >= 500){
                                                count = 7;
                                            }else if (rewardCoins >= 250){
                                                count = 5;
                                            }else{
                                                count = 3;
                                            }
                                            // Icons start 100 ms after the coin animation's delay.
                                            showIconAnimation(subItemsHolder, count, R.drawable.ic_achievements_alt_96dp, (delay + 100));
                                            refreshCoinBalance(true);
                                        }else{
                                            trackEvent("invalid_challenge", "10002");
                                            AppUtils.logInfo(TAG, "Challenge is not valid 10002..");
                                            showToastResourceForDuration(R.string.unable_to_verify_achievement_2, 6000);
                                        }
                                        // Whether the save worked or not, the footer and list
                                        // reload using the challenge id as the tag, so the screen
                                        // shows the state after the attempt.
                                        showAchievement(challenge.getId(), true);
                                    } else {
                                        // Codes 10001 (validation failed) and 10002 (save failed)
                                        // tell the two failure paths apart in analytics and the
                                        // log.
                                        trackEvent("invalid_challenge", "10001");
                                        AppUtils.logInfo(TAG, "Challenge is not valid 10001..");
                                        showToastResourceForDuration(R.string.unable_to_verify_achievement_1, 6000);
                                        showAchievement(challenge.getId(), true);
                                    }
                                }catch (Exception e){
                                    AppUtils.getExceptionMessage(e);
                                }
                            }
                        }, 100);
                    }catch (Exception e){
                        AppUtils.getExceptionMessage(e);
                    }
                }
            };
            setProgressHidden(false);
            PuzzleListDatabase.initializeWithoutListener(AchievementsAndRewardsActivity.this).refreshAllData(listener, null);
        }catch (Exception e){
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * false shows the progress with VISIBLE. true hides it with INVISIBLE, which keeps its layout
     * space.
     */
    private void setProgressHidden(boolean hidden){
        if (hidden){
            setProgressVisibility(View.INVISIBLE);
        }else{
            setProgressVisibility(View.VISIBLE);
        }
    }

    /**
     * A null challenge is ignored. The single dialog from initViews is reused and loaded with the
     * history and the start and end times before each show.
     */
    public void showChallengeDetails(Challenge challenge){
        if (challenge != null){
            challengeDialog.showHistory(challenge.getHistory(), challenge.getStartTime(), challenge.getEndTime());
            challengeDialog.show();
        }
    }

    /**
     * Resets every tab to unselected and white, binds its click, then marks one tab gold and
     * reports it with isUserSelection false. Labels match ignoring case. If none matches, index 0
     * stays; if several match, the last one wins. A null or empty list does nothing and never
     * calls the listener.
     */
    private void selectDifficulty(List<DifficultyItem> items,
                                     DifficultySelectionListener listener, String selected){
        if (items != null && items.size() > 0){
            int defaultIndex = 0;
            for (int i = 0; i < items.size(); i++) {
                items.get(i).getView().setSelected(false);
                if (items.get(i).getLabel().equalsIgnoreCase(selected)){
                    defaultIndex = i;
                }
                // The two instanceof checks are separate ifs, so a view of either type is
                // recolored. Other view types only change their selected state.
                if (items.get(i).getView() instanceof LabelView) {
                    ((LabelView)items.get(i).getView()).setTextColor(
                            ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorWhite));
                }
                if (items.get(i).getView() instanceof CompositeButton){
                    ((CompositeButton)items.get(i).getView()).setTextColor(
                            ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorWhite));
                }
                bindDifficultyClick(items.get(i), items, listener);
            }
            items.get(defaultIndex).getView().setSelected(true);
            if (items.get(defaultIndex).getView() instanceof LabelView) {
                ((LabelView)items.get(defaultIndex).getView()).setTextColor(
                        ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorGold));
            }
            if (items.get(defaultIndex).getView() instanceof CompositeButton) {
                ((CompositeButton)items.get(defaultIndex).getView()).setTextColor(
                        ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorGold));
            }
            if (listener != null){
                listener.onDifficultySelected(items.get(defaultIndex), false);
            }
        }
    }

    /**
     * The click handler keeps the whole list and marks only the clicked item gold, turning the
     * others white. It then plays the click sound at 25 and reports the item with isUserSelection
     * true.
     */
    private void bindDifficultyClick(DifficultyItem item,
                                     List<DifficultyItem> items,
                                     DifficultySelectionListener listener){
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < items.size(); i++) {
                    // This is an identity comparison, so two items with the same label are still
                    // told apart.
                    if (items.get(i) == item){
                        items.get(i).getView().setSelected(true);
                        if (items.get(i).getView() instanceof LabelView) {
                            ((LabelView)items.get(i).getView()).setTextColor(
                                    ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorGold));
                        }
                        if (items.get(i).getView() instanceof CompositeButton) {
                            ((CompositeButton)items.get(i).getView()).setTextColor(
                                    ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorGold));
                        }
                    }else{
                        items.get(i).getView().setSelected(false);
                        if (items.get(i).getView() instanceof LabelView) {
                            ((LabelView)items.get(i).getView()).setTextColor(
                                    ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorWhite));
                        }
                        if (items.get(i).getView() instanceof CompositeButton) {
                            ((CompositeButton)items.get(i).getView()).setTextColor(
                                    ContextCompat.getColor(AchievementsAndRewardsActivity.this, R.color.colorWhite));
                        }
                    }
                }
                playSound(25, "button_click");
                if (listener != null){
                    listener.onDifficultySelected(item, true);
                }
            }
        };
        // A wrap-content composite button also takes clicks on its parent layout
        if (item.getView() instanceof CompositeButton &&
                item.getView().getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT){
            // The parent gets the listener only when it is a LinearLayout; otherwise only the view
            // itself is clickable.
            if (item.getView().getParent() != null &&
                    item.getView().getParent() instanceof LinearLayout){
                ((LinearLayout)item.getView().getParent()).setOnClickListener(clickListener);
            }
        }
        // The view always gets the listener, even when its parent has it too.
        item.getView().setOnClickListener(clickListener);
    }

    /**
     * challengeTag is a difficulty label from the tabs or a challenge id after collection; both go
     * to ChallengeManager as they are. Each call replays the fade-ins and replaces the three click
     * listeners so they hold the current challenge. A null challenge leaves the earlier footer
     * content and listeners in place.
     */
    private void showAchievement(String challengeTag, boolean reloadList){
        try {
            AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
            AlphaAnimation footerFade = new AlphaAnimation(0.0f, 1.0f);
            fade.setDuration(600);
            footerFade.setDuration(450);
            subItemsHolder.startAnimation(fade);
            footerHolder.startAnimation(footerFade);
            // The reload is skipped when not asked for, or when the adapter is still null during
            // the startup selection.
            if (reloadList){
                if (adapter != null){
                    List<Challenge> challenges = ChallengeManager.getInstance(this).getChallengesFor(challengeTag, true);
                    adapter.setChallenges(challenges);
                    adapter.notifyDataSetChanged();
                }
            }
            final Challenge challenge = ChallengeManager.getInstance(this).getChallenge(challengeTag, true);
            if (challenge != null) {
                rewardImage.setImageResource(challenge.getImageResource());
                titleLabel.setText(AppUtils.fromHtmlText(challenge.getTitle(this, challengeTag)));
                descriptionLabel.setText(AppUtils.fromHtmlText(challenge.getDescription()));
                rewardText.setText(challenge.getRewardText(this));
                startFromLabel.setText(AppUtils.fromHtmlText(challenge.getStartFromText(this)));

                puzzleHistoryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showChallengeDetails(challenge);
                    }
                });
                // The footer and the collect button both open the reward dialog. The footer keeps
                // taking clicks only in the recommended branch below.
                footerHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRewardDialog(challenge);
                    }
                });
                collectRewardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRewardDialog(challenge);
                    }
                });
            // A recommended challenge can be collected: the alternate description and the collect
            // button show, and the history is hidden. The recommended text replaces the reward
            // text set above.
            if (challenge.isRecommended()) {
                footerHolder.setClickable(true);
                footerHolder.setBackgroundResource(R.drawable.square_button_frame_recommended);
                descriptionLabel.setVisibility(View.GONE);
                puzzleHistoryButton.setVisibility(View.GONE);
                startFromLabel.setVisibility(View.GONE);
                descriptionAltLayout.setVisibility(View.VISIBLE);
                collectRewardButton.setVisibility(View.VISIBLE);
                rewardText.setText(challenge.getRecommendedText(this));
            }else{
                // Must follow setOnClickListener above, because setting a listener makes a view
                // clickable again.
                footerHolder.setClickable(false);
                footerHolder.setBackgroundResource(R.drawable.radio_group_frame);
                descriptionLabel.setVisibility(View.VISIBLE);
                descriptionAltLayout.setVisibility(View.GONE);
                puzzleHistoryButton.setVisibility(View.VISIBLE);
                collectRewardButton.setVisibility(View.GONE);
                // An empty history hides the history button and the start label, leaving only the
                // description.
                if (challenge.getHistory().size() == 0){
                    puzzleHistoryButton.setVisibility(View.GONE);
                    startFromLabel.setVisibility(View.GONE);
                } else {
                    puzzleHistoryButton.setVisibility(View.VISIBLE);
                    startFromLabel.setVisibility(View.VISIBLE);
                }
            }
            }
        }catch (Exception e){
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * A null challenge is ignored. The dialog is built only while rewardDialog is null, and its
     * listener keeps the challenge from that call. Choosing an option or dismissing resets the
     * field to null, so the next call builds a new dialog. The message is rebuilt on every call.
     */
    public void showRewardDialog(final Challenge challenge){
        if (challenge != null){
            if (rewardDialog == null){
                ChoiceDialog.ConfirmDialogListener listener = new ChoiceDialog.ConfirmDialogListener() {
                    @Override
                    public void onOptionChosen(String option) {
                        if (rewardDialog != null){
                            // Only "Positive", in any case, starts collection; any other option
                            // just closes the dialog.
                            if (option.equalsIgnoreCase("Positive")){
                                verifyAndCollectReward(challenge);
                            }
                            rewardDialog.dismiss();
                            rewardDialog = null;
                        }
                    }
                    @Override
                    public void onDismissed() {
                        rewardDialog = null;
                    }
                };
                rewardDialog = new ChoiceDialog(this, true, listener);
                rewardDialog.setContent(R.string.challenge_completed, R.drawable.ic_achievements_alt_white_48dp,
                        R.string.collect_challenge_reward_message, R.string.collect_reward,
                        R.drawable.ic_puzzle_gold_coin_48dp, R.string.cancel,
                        R.drawable.ic_clear_white_48dp, -1 , -1);
            }
            // The XX marker is wrapped in a font tag first and then replaced by the coin count, so
            // the number ends up highlighted; newlines become <br />. Example: "Earn XX" with 250
            // coins becomes "Earn <font color=#fad100>250</font>".
            String highlighted = getResources()
                    .getString(R.string.collect_challenge_reward_message)
                    .replace("XX", "<font color=#fad100>XX</font>")
                    .replace("\n", "<br />");

            String rewardMessage = highlighted
                    .replace("XX", String.valueOf(challenge.getRewardCoins()));
            String helpText = getResources().getString(R.string.collect_challenge_reward_footer_message);

            rewardDialog.setMessage(rewardMessage);
            rewardDialog.setFooter(helpText);
            rewardDialog.show();
        }
    }

    /**
     * Sends an event named by item, with value under the key "action". It is used with
     * "invalid_challenge" and the codes 10001 or 10002.
     */
    private void trackEvent(String item, String value){
        Bundle analytics = new Bundle();
        analytics.putString("action", value);
        AppUtils.logAnalyticsEvent(getApplicationContext(), item, analytics);
    }

    /**
     * Holds one difficulty tab: the tab's view and its difficulty name.
     */
    public class DifficultyItem {
        private View view;
        private String label;

        DifficultyItem(View view, String label){
            this.view = view;
            this.label = label;
        }

        String getLabel() {
            return label;
        }

        View getView() {
            return view;
        }
    }

    /**
     * isUserSelection is true for tab clicks and false when selectDifficulty picks a tab at
     * startup. The listener uses it to decide whether to save the label.
     */
    public interface DifficultySelectionListener {
        void onDifficultySelected(DifficultyItem item, boolean isUserSelection);
    }
}
