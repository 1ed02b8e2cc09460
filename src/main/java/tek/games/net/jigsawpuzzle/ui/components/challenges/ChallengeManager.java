package tek.games.net.jigsawpuzzle.ui.components.challenges;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.puzzle.data.HistoryEntry;
import app.puzzle.data.PuzzleListDatabase;
import app.util.AppUtils;
import tek.games.net.jigsawpuzzle.R;

/**
 * The challenges of each difficulty ("Beginner" to "Master"), defined in
 * assets/challenges/challenges.json. A challenge counts the puzzles completed within its window
 * (the last windowHours) and after the last reward was collected, so a collected reward starts
 * every challenge again.
 */
public class ChallengeManager {

    private static final String DEFINITIONS = "assets/challenges/challenges.json";
    private static ChallengeManager instance;

    private final Context context;
    private final List<Challenge> challenges = new ArrayList<>();

    private ChallengeManager(Context context) {
        this.context = context;
        load();
    }

    public static ChallengeManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChallengeManager(context.getApplicationContext());
        }
        return instance;
    }

    private void load() {
        try {
            JSONArray definitions = new JSONArray(AppUtils.readAssetText(context, DEFINITIONS));
            for (int i = 0; i < definitions.length(); i++) {
                JSONObject definition = definitions.getJSONObject(i);
                JSONArray itemDefinitions = definition.getJSONArray("items");
                List<PuzzleChallenge> items = new ArrayList<>();
                for (int j = 0; j < itemDefinitions.length(); j++) {
                    JSONObject item = itemDefinitions.getJSONObject(j);
                    items.add(new ChallengeItem(context, j + 1, item.getLong("unitMinutes") * 60000L,
                            item.getInt("units"), item.getInt("target"), item.getInt("size"),
                            item.getString("comparison"), item.getBoolean("rotation")));
                }
                int image = AppUtils.getDrawableResourceId(context, definition.getString("image"));
                challenges.add(new Challenge(context, definition.getString("difficulty"),
                        definition.getInt("rewardCoins"), image > 0 ? image : R.drawable.ic_achievements_alt_96dp,
                        definition.getLong("windowHours") * 3600000L, items));
            }
        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }
    }

    /**
     * Recounts the challenge over the completed puzzles of its window.
     */
    private void refresh(Challenge challenge) {
        long now = new Date().getTime();
        long startTime = now - challenge.getWindowMillis();
        PuzzleListDatabase database = PuzzleListDatabase.initializeWithoutListener(context);
        long lastCollected = database.getLastAchievementTime();
        if (lastCollected > startTime) {
            startTime = lastCollected;
        }
        List<HistoryEntry> history = new ArrayList<>();
        for (HistoryEntry entry : database.getRemoteItemsSince(startTime)) {
            if (entry.getDuration() > 0) {
                history.add(entry);
            }
        }
        challenge.refresh(history, startTime, now);
    }

    /**
     * The challenges of a difficulty, recounted first when refresh is true.
     */
    public List<Challenge> getChallengesFor(String difficulty, boolean refresh) {
        List<Challenge> found = new ArrayList<>();
        for (Challenge challenge : challenges) {
            if (challenge.getId().equalsIgnoreCase(difficulty)) {
                if (refresh) {
                    refresh(challenge);
                }
                found.add(challenge);
            }
        }
        return found;
    }

    /**
     * The challenge to show for a difficulty: one ready to collect, else the first; null if the
     * difficulty has none.
     */
    public Challenge getChallenge(String difficulty, boolean refresh) {
        List<Challenge> found = getChallengesFor(difficulty, refresh);
        for (Challenge challenge : found) {
            if (challenge.isRecommended()) {
                return challenge;
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * True when some challenge is ready to collect or has a completed puzzle counted.
     */
    public boolean hasActiveChallenge(boolean refresh) {
        return getDefaultDifficulty(refresh).length() > 0;
    }

    /**
     * The difficulty of the first challenge ready to collect, else of the first with progress,
     * else "".
     */
    public String getDefaultDifficulty() {
        return getDefaultDifficulty(false);
    }

    private String getDefaultDifficulty(boolean refresh) {
        String withProgress = "";
        for (Challenge challenge : challenges) {
            if (refresh) {
                refresh(challenge);
            }
            if (challenge.isRecommended()) {
                return challenge.getId();
            }
            if (withProgress.length() == 0 && challenge.hasProgress()) {
                withProgress = challenge.getId();
            }
        }
        return withProgress;
    }

    /**
     * True when the challenge with this id exists and its reward is ready to collect.
     */
    public boolean isValidChallenge(String id, boolean refresh) {
        for (Challenge challenge : getChallengesFor(id, refresh)) {
            if (challenge.isRecommended()) {
                return true;
            }
        }
        return false;
    }
}
