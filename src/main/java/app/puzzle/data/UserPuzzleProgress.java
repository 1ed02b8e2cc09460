/*
 * Keeps one user's coin and star balances, ad-free flag, play statistics and completed-puzzle
 * records in an encrypted JSON file named after the user id, and reconciles them with the server.
 * The constructor loads the file. Mutating methods update fields and, for coins, stars, ad-free
 * and achievements, append sequenced transactions; then save() rewrites the whole file and
 * syncWithServer() pushes a snapshot. The server reply replaces the balances, and transactions
 * recorded after the snapshot are then replayed on top. Transactions and sync only happen while
 * the database reports an active session.
 */
package app.puzzle.data;

import android.content.Context;
import android.os.Bundle;

import app.api.PuzzleApi;
import app.util.AppUtils;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPuzzleProgress
{
    private boolean adFreePurchased = false;

    /**
     * New users without a saved file start with 3000 coins; reset() sets the balance to 0 instead.
     */
    private int availableCoinCount = 3000;
    private int availableStarCount = 0;

    private long lastAchievementDateTime = 0;
    private int totalGamesPlayed = 0;
    private int totalPuzzlesMade = 0;
    private int totalPuzzlesPurchased = 0;
    private int totalPuzzlesDownloaded = 0;
    private int totalPuzzlesFavListed = 0;
    private int totalCoinsPurchased = 0;
    private int totalStarsPurchased = 0;
    private long totalSecondsPlayed = 0;
    private long lastGamePlayDate = 0;

    /**
     * Incremented for each appended transaction and persisted. syncWithServer compares it with
     * each transaction's seqId to tell which changes were already in a sent snapshot.
     */
    private long transactionSequenceId = 0;
    /**
     * A fresh random id for each new or reset progress record; load() replaces it with the stored
     * one, and it is sent to the server as "trSourceId".
     */
    private String transactionSourceId = UUID.randomUUID().toString();
    /**
     * Pending transactions not yet confirmed by the server; only a successful sync removes entries
     * from it.
     */
    private JSONArray progressTransactions = new JSONArray();

    private CompletedPuzzles puzzleStore = new CompletedPuzzles();

    private String filePath, userId;
    private Context context;

    private PuzzleListDatabase database;

    /**
     * The data file lives under the user data directory as "<userId>.data". load() runs at once,
     * so fields hold either the file's values or the defaults.
     */
    public UserPuzzleProgress(Context context, String userId, PuzzleListDatabase database)
    {
        this.userId = userId;
        this.context = context;
        this.filePath = AppUtils.getPuzzleUserDataPath(context) + "/" + userId + ".data";
        this.database = database;

        load();
    }

    /**
     * Its keys must match the ones load() reads; a new persisted field needs to be added in both
     * places.
     */
    private JSONObject toJson() throws JSONException
    {
        JSONObject retVal = new JSONObject();
        retVal.put("isAdFreePurchased", adFreePurchased);
        retVal.put("availableCoinCount", availableCoinCount);
        retVal.put("availableStarCount", availableStarCount);
        retVal.put("lastAchievementDateTime", lastAchievementDateTime);
        retVal.put("totalGamesPlayed", totalGamesPlayed);
        retVal.put("totalPuzzlesMade", totalPuzzlesMade);
        retVal.put("totalPuzzlesPurchased", totalPuzzlesPurchased);
        retVal.put("totalPuzzlesDownloaded", totalPuzzlesDownloaded);
        retVal.put("totalPuzzlesFavListed", totalPuzzlesFavListed);
        retVal.put("totalCoinsPurchased", totalCoinsPurchased);
        retVal.put("totalStarsPurchased", totalStarsPurchased);
        retVal.put("totalSecondsPlayed", totalSecondsPlayed);
        retVal.put("lastGamePlayDate", lastGamePlayDate);
        retVal.put("transactionSequenceId", transactionSequenceId);
        retVal.put("transactionSourceId", transactionSourceId);
        retVal.put("progressTransactions", progressTransactions);
        retVal.put("completedPuzzles", puzzleStore.toJson());

        return retVal;
    }

    /**
     * A missing file leaves the defaults. A file whose decrypted text is empty is deleted, and the
     * next save() writes it again. An exception is only logged, and fields assigned before it keep
     * their new values.
     */
    private void load()
    {
        try
        {
            if (AppUtils.assetOrFileExists(context, filePath))
            {
                String encryptedContent = AppUtils.readAssetText(context, filePath);
                if (encryptedContent != null && encryptedContent.length() > 0)
                {
                    // The user id is passed to both decryptText here and encryptText in save(), so
                    // the file is written and read with the same input.
                    String fileText = AppUtils.decryptText(userId, encryptedContent);
                    if (fileText != null && fileText.length() > 0)
                    {
                        JSONObject obj = new JSONObject(fileText);

                        // Each opt call falls back to the current value, so a key missing from the
                        // file keeps its default. For example, a file without "availableCoinCount"
                        // leaves 3000.
                        adFreePurchased = obj.optBoolean("isAdFreePurchased", adFreePurchased);
                        availableCoinCount = obj.optInt("availableCoinCount", availableCoinCount);
                        availableStarCount = obj.optInt("availableStarCount", availableStarCount);
                        lastAchievementDateTime = obj.optLong("lastAchievementDateTime", lastAchievementDateTime);
                        totalGamesPlayed = obj.optInt("totalGamesPlayed", totalGamesPlayed);
                        totalPuzzlesMade = obj.optInt("totalPuzzlesMade", totalPuzzlesMade);
                        totalPuzzlesPurchased = obj.optInt("totalPuzzlesPurchased", totalPuzzlesPurchased);
                        totalPuzzlesDownloaded = obj.optInt("totalPuzzlesDownloaded", totalPuzzlesDownloaded);
                        totalPuzzlesFavListed = obj.optInt("totalPuzzlesFavListed", totalPuzzlesFavListed);
                        totalCoinsPurchased = obj.optInt("totalCoinsPurchased", totalCoinsPurchased);
                        totalStarsPurchased = obj.optInt("totalStarsPurchased", totalStarsPurchased);
                        totalSecondsPlayed = obj.optLong("totalSecondsPlayed", totalSecondsPlayed);
                        lastGamePlayDate = obj.optLong("lastGamePlayDate", lastGamePlayDate);
                        transactionSequenceId = obj.optLong("transactionSequenceId", transactionSequenceId);
                        transactionSourceId= obj.optString("transactionSourceId", transactionSourceId);

                        // optJSONArray returns null when the key is absent or not an array; the
                        // check below replaces null with an empty array.
                        progressTransactions = obj.optJSONArray("progressTransactions");

                        // CompletedPuzzles gets the whole top-level object; toJson stores the
                        // puzzle data under "completedPuzzles".
                        puzzleStore = new CompletedPuzzles(obj);

                        if (progressTransactions == null)
                            progressTransactions = new JSONArray();
                    }
                    else
                    {
                        AppUtils.deleteRecursively(filePath);
                    }
                }
            }
        }
        catch (Exception exp)
        {
            AppUtils.logInfo("UserPuzzleProgress", exp.getMessage());
        }
    }

    /**
     * These counters are only saved locally. They reach the server inside the "extras" of the next
     * sync and create no transaction.
     */
    public void onPuzzleDownloaded()
    {
        totalPuzzlesDownloaded++;
        save();
    }

    public void onPuzzleFavListed()
    {
        totalPuzzlesFavListed++;
        save();
    }

    public void onPuzzleMade()
    {
        totalPuzzlesMade++;
        save();
    }

    public void onPuzzlePurchased()
    {
        totalPuzzlesPurchased++;
        save();
    }

    public boolean isAdFree()
    {
        return adFreePurchased;
    }

    /**
     * Serialises the full state and overwrites the encrypted file; returns false only if an
     * exception was caught.
     */
    public boolean save()
    {
        boolean retVal = false;
        try
        {
            JSONObject obj = toJson();
            if (obj != null)
            {
                String jsonText = obj.toString();
                AppUtils.writeTextFile(filePath, AppUtils.encryptText(userId, jsonText));

                retVal = true;
            }
        }
        catch (Exception exp)
        {
            AppUtils.logInfo("UserPuzzleProgress", exp.getMessage());
        }

        return retVal;
    }

    /**
     * Unlike a fresh instance, coins go to 0, not 3000. A new transaction source id is also drawn,
     * and sequence numbering starts again from 0.
     */
    public void reset()
    {
        adFreePurchased = false;
        availableCoinCount = 0;
        availableStarCount = 0;
        lastAchievementDateTime = 0;
        totalGamesPlayed = 0;
        totalPuzzlesMade = 0;
        totalPuzzlesPurchased = 0;
        totalPuzzlesDownloaded = 0;
        totalPuzzlesFavListed = 0;
        totalCoinsPurchased = 0;
        totalStarsPurchased = 0;
        totalSecondsPlayed = 0;
        lastGamePlayDate = 0;
        transactionSequenceId = 0;
        transactionSourceId = UUID.randomUUID().toString();

        progressTransactions = new JSONArray();
        puzzleStore.reset();

        save();
    }

    public int getAvailableStarCount(){
        return availableStarCount;
    }

    public long getLastAchievementDateTime(){
        return lastAchievementDateTime;
    }

    /**
     * Values are listed in field order, except that lastAchievementDateTime comes last; the
     * transaction data is not included.
     */
    public String toDebugString() {
        String retVal = "";
        retVal += adFreePurchased;
        retVal += ", " + availableCoinCount;
        retVal += ", " + availableStarCount;
        retVal += ", " + totalGamesPlayed;
        retVal += ", " + totalPuzzlesMade;
        retVal += ", " + totalPuzzlesPurchased;
        retVal += ", " + totalPuzzlesDownloaded;
        retVal += ", " + totalPuzzlesFavListed;
        retVal += ", " + totalCoinsPurchased;
        retVal += ", " + totalStarsPurchased;
        retVal += ", " + totalSecondsPlayed;
        retVal += ", " + lastAchievementDateTime;
        return retVal;
    }

    public int getAvailableCoinCount() {
        return availableCoinCount;
    }

    //region other methods

    public void spendCoins(int coinCount){
        // Non-positive amounts are ignored. The balance is clamped at zero, but the transaction
        // records the full amount: with 50 coins, spending 80 gives a balance of 0 and a
        // transaction of coinCount -80.
        if(coinCount>0){
            availableCoinCount -= coinCount;
            if(availableCoinCount<0)
                availableCoinCount=0;

            appendTransaction("coinCount", coinCount*-1);
            save();
            syncWithServer(null);
            logCurrencyCount("spend_virtual_currency", "coin", coinCount);
        }
    }

    /**
     * Only the purchase statistic changes; the spendable balance is not touched and no transaction
     * is recorded.
     */
    public void addCoinsPurchased(int coinCount)
    {
        if(coinCount>0){
            totalCoinsPurchased += coinCount;
            save();
        }
    }

    public List<HistoryEntry> getHistoryEntriesSince(long unixDateTime)
    {
        // Returns an empty list, not null, when there is no puzzle store.
        List<HistoryEntry> retVal = new ArrayList<HistoryEntry>();
        if(puzzleStore != null)
            retVal = puzzleStore.getPuzzlesSince(unixDateTime);

        return retVal;
    }

    public void addCoinsAndAdFree(int coinCount, boolean adFree)
    {
        // Needs a positive coin amount. The ad-free flag is then set to the given value even when
        // it is false, and a false value is logged as spending "adFree".
        if(coinCount>0){
            availableCoinCount += coinCount;
            this.adFreePurchased = adFree;

            appendTransaction("coinCount", coinCount);
            appendTransaction("adFree", adFree);

            save();
            syncWithServer(null);

            logCurrencyCount("earn_virtual_currency", "coin", coinCount);

            if (adFree)
            {
                logCurrencyCount("earn_virtual_currency", "adFree", 1);
            }
            else
            {
                logCurrencyCount("spend_virtual_currency", "adFree", 1);
            }
        }
    }

    /**
     * Adds to the balance and records a positive coinCount transaction before saving and syncing.
     */
    public void earnCoins(int coinCount){
        if(coinCount>0){
            availableCoinCount += coinCount;
            appendTransaction("coinCount", coinCount);

            save();
            syncWithServer(null);
            logCurrencyCount("earn_virtual_currency", "coin", coinCount);
        }
    }

    public void recordGameCompleted(int coinCount, int starCount, long elapsedSeconds){
        // Both the coin amount and the elapsed time must be positive, or nothing is recorded.
        // lastGamePlayDate is stored as epoch milliseconds.
        if(coinCount>0 && elapsedSeconds>0){
            availableCoinCount += coinCount;
            availableStarCount += starCount;
            totalGamesPlayed ++;
            totalSecondsPlayed += elapsedSeconds;
            lastGamePlayDate = (new Date().getTime());

            if(coinCount>0)
                appendTransaction("coinCount", coinCount);

            // A star transaction is only recorded for a positive starCount.
            if(starCount>0)
                appendTransaction("starCount", starCount);

            save();
            syncWithServer(null);
            if(starCount>0)
                logCurrencyCount("earn_virtual_currency", "star", starCount);

            if(coinCount>0)
                logCurrencyCount("earn_virtual_currency", "coin", coinCount);
        }
    }

    public void recordPuzzle(String puzzleUid,
                             int coinCount,
                             int starCount,
                             String metadata,
                             int pieceCount,
                             boolean isRotating,
                             long elapsedSeconds)
    {
        // Only the puzzle store is updated and save() is not called. The record reaches disk or
        // the server only through a later save or sync, which send puzzleStore's pending data.
        if(puzzleStore != null && coinCount>0 && elapsedSeconds>0 && puzzleUid != null && puzzleUid.length()>0)
        {
            puzzleStore.addRecord(puzzleUid, coinCount, starCount,
                    metadata, pieceCount, isRotating, elapsedSeconds);
        }
    }

    public List<HistoryEntry> getHistoryEntries()
    {
        // Returns null when there is no puzzle store; getHistoryEntriesSince returns an empty list
        // in that case.
        List<HistoryEntry> retVal = null;

        if(puzzleStore!=null) {
            retVal = puzzleStore.getSortedPuzzles();
        }

        return retVal;
    }

    public PuzzleHistory getCompletedPuzzle(String puzzleUid)
    {
        PuzzleHistory retVal = null;
        if(puzzleStore != null)
        {
            retVal = puzzleStore.getGroup(puzzleUid);
        }

        return retVal;
    }

    public List<PuzzleHistory> getCompletedPuzzles(List<String> puzzleUidsArray)
    {
        List<PuzzleHistory> retVal = null;
        if(puzzleStore != null)
        {
            retVal = puzzleStore.getGroups(puzzleUidsArray);
        }

        return retVal;
    }

    /**
     * Only a strictly newer timestamp is accepted. If the stored value is 1000, a call with 1000
     * returns false and changes nothing; a call with 1500 stores 1500, adds the coins and returns
     * true.
     */
    public boolean unlockAchievement(int coinCount, String achievementKey, long lastAchievementTime) {
        boolean successful = false;

        if(coinCount>0 && lastAchievementTime>lastAchievementDateTime)
        {
            lastAchievementDateTime = lastAchievementTime;
            availableCoinCount += coinCount;

            appendTransaction("coinCount", coinCount);
            appendTransaction("lastAchievement", lastAchievementTime);

            save();

            syncWithServer(null);

            successful = true;

            logCurrencyCount("earn_virtual_currency", "coin", coinCount);
            logCurrencySource("unlock_achievement", achievementKey, lastAchievementTime);
        }

        return successful;
    }

    private void logCurrencyCount(String eventName, String currencyType, int count)
    {
        Bundle params = new Bundle();
        // The absolute value is logged, so callers pass positive counts for both earning and
        // spending events.
        params.putInt("value", Math.abs(count));
        params.putString("virtual_currency_name", currencyType);
        AppUtils.logAnalyticsEvent(context, eventName, params);
    }

    private void logCurrencySource(String eventName, String source, long time)
    {
        Bundle params = new Bundle();
        params.putLong("value", time);
        params.putString("source", source);
        AppUtils.logAnalyticsEvent(context, eventName, params);
    }

    //endregion

    //region server sync

    private void appendTransaction(String key, Object value) {
        // Without an active session nothing is recorded and the sequence number stays the same, so
        // such changes exist only in the local balances.
        try{
            if(database.isSessionActive()){
                JSONObject transaction = new JSONObject();
                transaction.put(key, value);

                // Incremented before use, so the first transaction after a reset gets seqId 1.
                transactionSequenceId++;
                transaction.put("seqId", transactionSequenceId);
                progressTransactions.put(transaction);
            }
        }catch (Exception exp){
            AppUtils.getExceptionMessage(exp);
        }
    }

    /**
     * Sends the current balances, pending transactions and puzzle data. On a valid reply it adopts
     * the server balances, keeps only the transactions newer than the snapshot, and reports
     * through the UI ResultCallback's onResult.
     */
    public void syncWithServer(final ResultCallback callback) {
        try{
            // Without an active session the callback gets false at once and nothing is sent.
            if(database.isSessionActive()){
                JSONObject userData = new JSONObject();
                userData.put("adFree", adFreePurchased);
                userData.put("coinCount", availableCoinCount);
                userData.put("starCount", availableStarCount);
                userData.put("lastAchievement", lastAchievementDateTime);
                userData.put("trSourceId", transactionSourceId);
                userData.put("transactions", progressTransactions);
                // Only the puzzle store's pending records are sent, along with its latest
                // timestamp, which lets the server return newer data.
                userData.put("completedPuzzles", puzzleStore.getPendingJson());
                userData.put("lastServerTime", puzzleStore.getLatestTimestamp());

                JSONObject extras = new JSONObject();
                extras.put("ttlPlyCnt", totalGamesPlayed);
                extras.put("ownPuzzles", totalPuzzlesMade);
                extras.put("purchaseCnt", totalPuzzlesPurchased);
                extras.put("downloadCnt", totalPuzzlesDownloaded);
                extras.put("favCnt", totalPuzzlesFavListed);
                extras.put("ttlCoinPu", totalCoinsPurchased);
                extras.put("ttlStarPu", totalStarsPurchased);
                extras.put("playTime", totalSecondsPlayed);
                extras.put("lastPlDate", lastGamePlayDate);

                userData.put("extras", extras);

                // Transactions made while this request is out are not in it: the reply keeps them and adds them on.
                final long sentSequenceId = transactionSequenceId;
                // The session's userInfo is the required argument; if it were empty,
                // syncUserProgressData would return without calling back.
                PuzzleApi.syncUserProgressData(database.getSession().getUserInfo(), userData.toString(),
                    new PuzzleApi.ObjectCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            try{
                                // The reply must contain adFree, coinCount and starCount.
                                // Otherwise no local state changes, and the callback gets false.
                                if(result != null && result.has("adFree") && result.has("coinCount") && result.has("starCount")){
                                    adFreePurchased = result.optBoolean("adFree", adFreePurchased);
                                    availableCoinCount = result.optInt("coinCount", availableCoinCount);
                                    availableStarCount = result.optInt("starCount", availableStarCount);
                                    lastAchievementDateTime = result.optLong("lastAchievement", lastAchievementDateTime);
                                    // Replays transactions made during the request. With seqIds up
                                    // to 5 sent at 100 coins, a spend of 20 during the request
                                    // adds seqId 6 and drops the balance to 80. The server replies
                                    // 100, and re-adding -20 gives 80. Seq 6 is kept for the next
                                    // sync, while seqIds 1 to 5 are dropped.
                                    JSONArray unsent = new JSONArray();
                                    for (int i = 0; i < progressTransactions.length(); i++) {
                                        JSONObject transaction = progressTransactions.getJSONObject(i);
                                        if (transaction.optLong("seqId") > sentSequenceId) {
                                            unsent.put(transaction);
                                            availableCoinCount += transaction.optInt("coinCount", 0);
                                            availableStarCount += transaction.optInt("starCount", 0);
                                            // Achievement times are replayed with max rather than
                                            // summed, because they are timestamps.
                                            lastAchievementDateTime = Math.max(lastAchievementDateTime, transaction.optLong("lastAchievement", 0));
                                        }
                                    }
                                    progressTransactions = unsent;
                                    // The server's puzzle data is merged into the local store
                                    // before the combined state is written to disk.
                                    puzzleStore.mergeJson(result);

                                    save();

                                    if(callback != null) callback.onResult(true);
                                }else{
                                    if(callback != null) callback.onResult(false);
                                }
                            }catch (Exception exp){
                                if(callback != null) callback.onResult(false);
                                AppUtils.logInfo("UserPuzzleProgress", exp.getMessage());
                            }
                        }

                        @Override
                        public void onError(Exception error) {
                            // On a network or parse failure local state is left as it was, so the
                            // pending transactions are sent again on the next sync.
                            if(callback != null) callback.onResult(false);
                        }
                    }
                );
            }else{
                if(callback != null) callback.onResult(false);
            }
        }catch (Exception exp){
            // Building the request can also fail, for example on JSON errors; that is reported as
            // false and logged.
            if(callback != null) callback.onResult(false);
            AppUtils.logInfo("UserPuzzleProgress", exp.getMessage());
        }
    }
    //endregion
}
