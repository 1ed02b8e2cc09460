/*
 * Keeps one shared instance that combines the catalogue sections loaded by PuzzleListManager with
 * five per-user item stores (made by user, paused, downloaded, purchased, favourite) and a
 * UserPuzzleProgress for coins, stars, achievements and history. reloadSections merges each
 * catalogue section with the store whose id matches it and keeps only non-empty sections in the
 * sections list, which indexOfGroup and findSection search. The add and remove methods change a
 * store, rebuild that list and tell the PuzzleListener which section index was added, updated or
 * removed. initialize or initializeWithoutListener must run before getInstance returns anything,
 * and the remote refreshes count outstanding callbacks so they report once when all have finished.
 */
package app.puzzle.data;

import android.content.Context;

import app.api.PuzzleApi;
import app.util.AppUtils;
import app.util.RemoteConfig;
import app.util.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import tek.games.net.jigsawpuzzle.ui.components.ProgressCallback;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

public class PuzzleListDatabase {
    /**
     * Single shared instance, set only by initialize or initializeWithoutListener; null until one
     * of them runs.
     */
    private static PuzzleListDatabase instance;
    private Context context;
    /**
     * Source of the catalogue sections, the stored base URLs and the load time; reloadSections and
     * the search helpers read its sections.
     */
    private PuzzleListManager localStore;
    private ItemCache pausedStore;
    private ItemCache madeByUserStore;
    private ItemCache downloadedStore;
    private UserPurchaseList purchasedStore;
    private ItemCache favouriteStore;
    /**
     * Coin, star, achievement and history data; its server sync is one of the tasks counted by
     * syncPurchaseData and refreshAllData.
     */
    private UserPuzzleProgress remoteSource;
    private UserSession session;
    private PuzzleListener listener;
    /**
     * Visible sections built by reloadSections: catalogue sections that have items of their own or
     * in their matching store. Null until first built; indexOfGroup, findSection and getSections
     * build it lazily, and listener indexes refer to positions in it.
     */
    private ArrayList<PuzzleListSection> sections;

    public static PuzzleListDatabase getInstance() {
        return instance;
    }

    public static boolean hasInstance() {
        return (instance != null);
    }

    /**
     * Builds the stores in a fixed order, reporting steps 1 to 8 to progressCallback when one is
     * given. The local store comes first because the base URLs are read from it afterwards; the
     * purchased store and the progress source are given this instance.
     */
    private PuzzleListDatabase(Context context, ProgressCallback progressCallback) {
        this.context = context;
        this.session = UserSession.fromContext(context);

        localStore = new PuzzleListManager(context);
        if(progressCallback != null) progressCallback.onProgress(1);

        this.madeByUserStore = new ItemCache(context, "82CCB2D9-4828-4D33-AB2A-589EA39C2F4B");
        if(progressCallback != null) progressCallback.onProgress(2);

        this.pausedStore = new ItemCache(context, "E777052E-BE76-49E8-B994-5A06544D138B");
        if(progressCallback != null) progressCallback.onProgress(3);

        this.downloadedStore = new ItemCache(context, "C539B220-95C1-4251-9737-4FB1B9D314FD");
        if(progressCallback != null) progressCallback.onProgress(4);

        this.purchasedStore = new UserPurchaseList(context,"750BF63D-EE94-4505-AA5F-BB6684AC43D4", this);
        if(progressCallback != null) progressCallback.onProgress(5);

        this.favouriteStore = new ItemCache(context, "F415F0A1-1FC6-4BF7-877F-D4D77EBBD810");
        if(progressCallback != null) progressCallback.onProgress(6);

        this.remoteSource = new UserPuzzleProgress(context, "3aa1d06a-a2f9-4843-8710-13f9157f6345", this);
        if(progressCallback != null) progressCallback.onProgress(7);

        String httpBase = localStore.getHttpBaseUrl();
        String imageBase = localStore.getImageBaseUrl();
        // A stored base URL replaces the API default only when it is non-empty and contains "http"
        // anywhere, in any case. The device info provider is set only together with the HTTP base.
        if(httpBase != null && httpBase.length() > 0 && httpBase.toLowerCase().indexOf("http") > -1) {
            PuzzleApi.baseUrl = httpBase;
            PuzzleApi.deviceInfoProvider = new RemoteConfig(this.context);
        }

        // The image base is checked the same way but independently, so it can be replaced even
        // when the HTTP base is not.
        if(imageBase != null && imageBase.length() > 0 && imageBase.toLowerCase().indexOf("http") > -1) {
            PuzzleApi.imageBaseUrl = imageBase;
        }


        if(progressCallback != null) progressCallback.onProgress(8);
    }

    /**
     * Maps a list id, compared ignoring case, to the items of the store it names; any other id,
     * such as a plain catalogue section's, gives null, which reloadSections uses to tell
     * store-backed sections from plain ones. Purchases come from getAll rather than getAllItems.
     */
    private ArrayList<StoreItem> getListForId(String uuid) {
        // made by user
        if(uuid.equalsIgnoreCase("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B")) {
            return this.madeByUserStore.getAllItems();
        }
        // puzzle on paused
        else if(uuid.equalsIgnoreCase("E777052E-BE76-49E8-B994-5A06544D138B")) {
            return this.pausedStore.getAllItems();
        }
        // downloaded Puzzles
        else if(uuid.equalsIgnoreCase("C539B220-95C1-4251-9737-4FB1B9D314FD")) {
            return this.downloadedStore.getAllItems();
        }
        // purchased puzzles
        else if(uuid.equalsIgnoreCase("750BF63D-EE94-4505-AA5F-BB6684AC43D4")) {
            return this.purchasedStore.getAll();
        }
        // favourite puzzles
        else if(uuid.equalsIgnoreCase("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810")) {
            return this.favouriteStore.getAllItems();
        }
        else return null;
    }

    /**
     * Position of the section in the visible sections list, or -1 when it is absent, for example
     * after its store became empty and reloadSections dropped it. Builds the list if it was never
     * built but does not rebuild it, so the result reflects the last reloadSections call.
     */
    private int indexOfGroup(String uuid) {
        int index = -1;
        if(this.sections == null) this.reloadSections();
        int counter = -1;
        for(PuzzleListSection section : this.sections) {
            counter++;
            if(section.getUuid().equalsIgnoreCase(uuid)) {
                index = counter;
                break;
            }
        }

        return index;
    }

    /**
     * Empty string when no user is logged in; otherwise the display name, or the user name when
     * the display name is null or empty.
     */
    public String getUserDisplayName() {
        String displayName = "";

        if(this.isSessionActive()) {
            displayName = this.session.getDisplayName();
            if (displayName == null || displayName.length() == 0)
                displayName = this.session.getUserName();
        }
        return  displayName;
    }

    /**
     * Reads the available coin count from the progress source; 0 when there is no source.
     */
    public int getPurchasedCount() {
        if(this.remoteSource != null) {
            return this.remoteSource.getAvailableCoinCount();
        } else return 0;
    }

    /**
     * Available star count, 0 without a progress source.
     */
    public int getStarCount() {
        if(this.remoteSource != null) {
            return this.remoteSource.getAvailableStarCount();
        } else return 0;
    }

    /**
     * Last achievement time from the progress source, 0 without one.
     */
    public long getLastAchievementTime() {
        if(this.remoteSource != null) {
            return this.remoteSource.getLastAchievementDateTime();
        } else return 0;
    }

    /**
     * Falls back to the current time in milliseconds when there is no local store.
     */
    public long getLoadTime() {
        long time = new Date().getTime();
        if(this.localStore != null) {
            time = this.localStore.getLoadTime();
        }

        return time;
    }

    /**
     * Empty string without a progress source.
     */
    public String getProgressDebugString() {
        if(this.remoteSource != null) {
            return this.remoteSource.toDebugString();
        } else return "";
    }

    public boolean isSessionActive() {
        return (session != null && session.isLoggedIn());
    }

    /**
     * Reports the progress source's ad-free flag, false when there is no source.
     */
    public boolean isRemoteReady() {
        if(this.remoteSource != null) {
            return this.remoteSource.isAdFree();
        } else return false;
    }

    /**
     * The purchased section's index is read before the reset, because afterwards reloadSections
     * may no longer list it; the listener is then told the section at its old position was
     * removed. Any exception, including a missing progress source, is logged and ends the reset.
     */
    public void resetPurchaseAndProgressData() {
        try {

            int sectionIndex = this.indexOfGroup("750BF63D-EE94-4505-AA5F-BB6684AC43D4");

            this.remoteSource.reset();
            this.purchasedStore.reset();

            AppUtils.logDebug("PuzzleListDatabase", "resetPurchaseAndProgressDataToNone");
            this.reloadSections();

            if(sectionIndex != -1 && listener != null) {
                this.listener.onItemRemoved(sectionIndex, this.sections.size());
            }

        } catch (Exception e) {
            AppUtils.logInfo("PuzzleListDatabase", e.getMessage());
        }
    }

    /**
     * Searches the raw catalogue sections, not the visible list, so it finds sections whether or
     * not they currently have items; null when none matches or there is no local store.
     */
    private PuzzleListSection findGroup(String uuid) {
        PuzzleListSection group = null;

        if(this.localStore != null) {
            for(PuzzleListSection s : this.localStore.getSections()) {
                if(s.getUuid().equalsIgnoreCase(uuid)) {
                    group = s;
                    break;
                }
            }
        }
        return  group;
    }

    /**
     * Looks through every item of every catalogue section for the given id and returns that item's
     * sub items; null when nothing matches or there is no local store.
     */
    private List<StoreItem> getChildPuzzles(String uuid) {
        if(this.localStore != null) {
            for(PuzzleListSection s : this.localStore.getSections()) {
                for(StoreItem si : s.getItems())
                    if(si.getUuid().equalsIgnoreCase(uuid)) {
                        return si.getSubItems();
                    }
            }
        }
        return null;
    }

    /**
     * Returns the session only while it is logged in, otherwise null.
     */
    public UserSession getSession() {
        if(this.isSessionActive())
            return session;
        else return null;
    }

    /**
     * After clearing and saving, the field is dropped, so isSessionActive stays false until
     * setSession receives a logged-in session.
     */
    public void closeSession() {
        if(this.isSessionActive()) {
            if(this.session != null) {
                this.session.clearSession();
                this.session.save(context);
                this.session = null;
            }
        }
    }

    /**
     * Null without a progress source.
     */
    public List<HistoryEntry> getRemotePuzzles() {
        if(this.remoteSource != null) {
            return this.remoteSource.getHistoryEntries();
        } else return null;
    }

    /**
     * True when the downloaded store holds at least one item for the id.
     */
    public boolean isDownloaded(String puzzleUuid) {
        List<StoreItem> items = this.downloadedStore.getItemsFor(puzzleUuid, false);
        return (items.size() > 0);
    }

    public boolean isFavourite(String puzzleUuid) {
        List<StoreItem> items = this.favouriteStore.getItemsFor(puzzleUuid, false);
        return (items.size() > 0);
    }

    /**
     * Uses getItems on the purchase list rather than getItemsFor as the caches do.
     */
    public boolean isPurchased(String puzzleUuid) {

        List<StoreItem> items = this.purchasedStore.getItems(puzzleUuid, false);
        return (items.size() > 0);
    }

    /**
     * The favourite entries are read before removal so their sub-puzzles can still be found
     * afterwards. On a successful removal the store is saved, the section index is taken before
     * the rebuild, and the listener hears updated if favourites remain or removed if the list is
     * now empty. Returns false, with nothing notified, when nothing was removed.
     */
    public boolean removeFromFavourites(String uuid) {
        boolean result = false;
        
        List<StoreItem> puzzleItems = this.favouriteStore.getItemsFor(uuid, false);
        
        if(this.favouriteStore.removeById(uuid, true)) {
            this.favouriteStore.save();

            int sectionIndex = this.indexOfGroup("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810");
            if(sectionIndex != -1) {
                AppUtils.logDebug("PuzzleListDatabase", "removeFromFavouritePuzzlesList");
                this.reloadSections();

                if(getListForId("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810").size() > 0) {
                    if(this.listener != null)
                        this.listener.onItemUpdated(sectionIndex, this.sections.size());
                } else {
                    if(this.listener != null)
                        this.listener.onItemRemoved(sectionIndex, this.sections.size());
                }
            }

            // Deletes images of the removed entries' sub-puzzles that no other list still refers
            // to.
            this.removePuzzlesFromLists(puzzleItems);
            result = true;
        }
        
        return  result;
    }

    /**
     * Tries the lists in order and stops at the first that removes something: made by user, then
     * downloaded, then favourites. Paused and purchased entries are not touched here.
     */
    public boolean removeFromAnyList(String uuid) {
        boolean success = this.removeFromMadeByUser(uuid);
        if(!success) success = this.removeFromDownloaded(uuid);
        if(!success) success = this.removeFromFavourites(uuid);

        return success;
    }

    /**
     * Same save, rebuild and notify steps as removeFromFavourites; afterwards the image of the id
     * itself is checked for deletion, rather than images of sub-puzzles.
     */
    public boolean removeFromMadeByUser(String uuid) {
        boolean success = false;

        if(this.madeByUserStore.removeById(uuid, true)) {
            this.madeByUserStore.save();

            int sectionIndex = this.indexOfGroup("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B");
            if(sectionIndex != -1) {
                AppUtils.logDebug("PuzzleListDatabase", "removeFromMadeByUserPuzzlesList");
                this.reloadSections();

                if(getListForId("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B").size() > 0) {
                    if(this.listener != null)
                        this.listener.onItemUpdated(sectionIndex, this.sections.size());
                } else {
                    if(this.listener != null)
                        this.listener.onItemRemoved(sectionIndex, this.sections.size());
                }
            }

            this.removeFromAllLists(uuid);

            success = true;
        }

        return  success;
    }

    /**
     * Creates the shared instance on the first call only; later calls ignore both arguments and
     * return the existing one, so progress is reported only once.
     */
    public static PuzzleListDatabase initialize(Context context, ProgressCallback progressCallback) {
        if(instance == null) {
            instance = new PuzzleListDatabase(context, progressCallback);
        }
        return instance;
    }

    /**
     * Passes positive amounts to earnCoins on the progress source; zero or negative amounts and a
     * missing source are ignored.
     */
    public void removeRemoteEntry(int coins) {
        if(this.remoteSource != null) {
            if (coins > 0) {
                this.remoteSource.earnCoins(coins);
            }
        }
    }

    /**
     * Like removeFromFavourites for the downloaded store: entries are captured before removal, the
     * section is notified as updated or removed, and orphaned sub-puzzle images are deleted.
     */
    public boolean removeFromDownloaded(String puzzleUuid) {
        boolean result = false;
        List<StoreItem> puzzleItems = this.downloadedStore.getItemsFor(puzzleUuid, false);

        if(this.downloadedStore.removeById(puzzleUuid, true)) {
            this.downloadedStore.save();

            int sectionIndex = this.indexOfGroup("C539B220-95C1-4251-9737-4FB1B9D314FD");
            if(sectionIndex != -1) {
                AppUtils.logDebug("PuzzleListDatabase", "removeFromDownloadedPuzzlesList");
                this.reloadSections();

                if(getListForId("C539B220-95C1-4251-9737-4FB1B9D314FD").size() > 0) {
                    if(this.listener != null)
                        this.listener.onItemUpdated(sectionIndex, this.sections.size());
                } else {
                    if(this.listener != null)
                        this.listener.onItemRemoved(sectionIndex, this.sections.size());
                }
            }

            this.removePuzzlesFromLists(puzzleItems);
            result = true;
        }

        return result;
    }

    /**
     * Completed-puzzle record for the id from the progress source, or null without a source.
     */
    public PuzzleHistory getRemoteItem(String puzzleUuid) {
        if(this.remoteSource != null) {
            return this.remoteSource.getCompletedPuzzle(puzzleUuid);
        } else return null;
    }

    /**
     * Positive amounts are passed to spendCoins; others are ignored.
     */
    public void deleteRemoteEntry(int coins) {
        if(this.remoteSource != null) {
            if (coins > 0) {
                this.remoteSource.spendCoins(coins);
            }
        }
    }

    /**
     * Marks the item deletable, stores and saves it, then rebuilds and notifies. More than one
     * item after adding means the section was already shown, so it is updated; one or fewer means
     * it has just appeared, so it is added. Example: an empty list gets its first item, size
     * becomes 1, and onItemAdded fires at the new section's index. Finally the progress source
     * records the event.
     */
    public void addToMadeByUser(StoreItem item) {
        item.setDeletable(true);
        this.madeByUserStore.addItem(item, true);
        this.madeByUserStore.save();

        AppUtils.logDebug("PuzzleListDatabase", "addToMadeByUserPuzzlesList");
        this.reloadSections();

        int sectionIndex = this.indexOfGroup("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B");
        if(sectionIndex != -1) {
            if(getListForId("82CCB2D9-4828-4D33-AB2A-589EA39C2F4B").size() > 1) {
                if(this.listener != null) {
                    listener.onItemUpdated(sectionIndex, this.sections.size());
                }
            } else {
                if(this.listener != null) {
                    listener.onItemAdded(sectionIndex, this.sections.size());
                }
            }
        }

        if(this.remoteSource != null) {
            this.remoteSource.onPuzzleMade();
        }

    }

    /**
     * Same as initialize without a progress callback, so no steps are reported.
     */
    public static PuzzleListDatabase initializeWithoutListener(Context context) {
        if(instance == null) {
            instance = new PuzzleListDatabase(context, null);
        }
        return instance;
    }

    /**
     * For positive amounts, calls addCoinsAndAdFree with true and addCoinsPurchased with the same
     * amount.
     */
    public void addRemoteEntryAt(int coins) {
        if(this.remoteSource != null) {
            if (coins > 0) {
                this.remoteSource.addCoinsAndAdFree(coins, true);
                this.remoteSource.addCoinsPurchased(coins);
            }
        }
    }

    /**
     * Collects the ids of a package's puzzles and returns their completed records from the
     * progress source. Null when there is no source, the package is not found, or it has no
     * puzzles.
     */
    public List<PuzzleHistory> getRemoteDetails(String packageUuid) {
        if(this.remoteSource != null) {
            List<StoreItem> pp = this.getChildPuzzles(packageUuid);
            if(pp != null && pp.size() > 0) {
                List<String> puzzleIds = new ArrayList<String>();
                for(StoreItem si : pp) {
                    puzzleIds.add(si.getUuid());
                }

                return this.remoteSource.getCompletedPuzzles(puzzleIds);
            }

        }
        return null;
    }

    /**
     * Returns the list in which the puzzle appears: the section's item list for a top-level
     * puzzle, or the sub-item list of a package containing it. Packages are searched only when
     * paused, owned or free (price 0), so a puzzle inside any other package is not found; null
     * when nothing matches.
     */
    private List<StoreItem> findPuzzleInAnyList(String puzzleUuid) {
        if(this.localStore != null ) {
            for(PuzzleListSection section : this.localStore.getSections()) {
                for(StoreItem item : section.getItems()) {
                    if(item.getSubItems().size() == 0) {
                        if(item.getUuid().equalsIgnoreCase(puzzleUuid)) {
                            return section.getItems();
                        }
                    } else {
                        if(item.isGamePaused() || item.isOwned(false) || item.getPrice() == 0) {
                            for(StoreItem subItem : item.getSubItems()) {
                                if(subItem.getUuid().equalsIgnoreCase(puzzleUuid)) {
                                    return item.getSubItems();
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public void setListener(PuzzleListener listener) {
        this.listener = listener;
    }

    /**
     * Same flow as addToMadeByUser, except the item is marked not deletable and the progress
     * source records a favourite.
     */
    public void addToFavourites(StoreItem item) {

        item.setDeletable(false);
        this.favouriteStore.addItem(item, true);
        this.favouriteStore.save();

        AppUtils.logDebug("PuzzleListDatabase", "addToFavouritePuzzlesList");
        this.reloadSections();

        int sectionIndex = this.indexOfGroup("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810");
        if(sectionIndex != -1) {
            if(getListForId("F415F0A1-1FC6-4BF7-877F-D4D77EBBD810").size() > 1) {
                if(this.listener != null) {
                    listener.onItemUpdated(sectionIndex, this.sections.size());
                }
            } else {
                if(this.listener != null) {
                    listener.onItemAdded(sectionIndex, this.sections.size());
                }
            }
        }

        if(this.remoteSource != null) {
            this.remoteSource.onPuzzleFavListed();
        }
    }

    /**
     * Rebuilds the visible list in catalogue order. A section whose id names a store is kept when
     * either the store or the section has items, and is replaced by a copy holding the store's
     * items; other sections are kept only with items of their own. Example: favourites store empty
     * and its catalogue section empty gives no section; one favourite gives a copy with that item.
     * The list object is cleared and reused, so a list returned earlier by getSections changes
     * with it.
     */
    private void reloadSections() {
        if(this.sections == null)
            this.sections = new ArrayList<PuzzleListSection>();
        else this.sections.clear();

        for(PuzzleListSection section : this.localStore.getSections()) {
            if(this.getListForId(section.getUuid()) != null) {
                if(this.getListForId(section.getUuid()).size() > 0 || section.getItems().size() > 0) {
                    PuzzleListSection finalSection = PuzzleListSection.copyWith(section, this.getListForId(section.getUuid()));
                    finalSection.refreshItems();
                    this.sections.add(finalSection);
                }
            } else {
                if(section.getItems().size() > 0) {
                    section.refreshItems();
                    this.sections.add(section);
                }
            }
        }
    }

    /**
     * The purchase list takes the item through addItem alone; then the section is rebuilt and
     * notified by the same more-than-one rule, and the progress source records a purchase.
     */
    public void addToPurchased(StoreItem item) {

        item.setDeletable(false);
        this.purchasedStore.addItem(item);

        AppUtils.logDebug("PuzzleListDatabase", "addToPurchasedPuzzlesList");
        this.reloadSections();

        int sectionIndex = this.indexOfGroup("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
        if(sectionIndex != -1) {
            if(getListForId("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 1) {
                if(this.listener != null) {
                    listener.onItemUpdated(sectionIndex, this.sections.size());
                }
            } else {
                if(this.listener != null) {
                    listener.onItemAdded(sectionIndex, this.sections.size());
                }
            }
        }

        if(this.remoteSource != null) {
            this.remoteSource.onPuzzlePurchased();
        }

    }

    /**
     * Ignores null or logged-out sessions; an accepted one is saved to the context.
     */
    public void setSession(UserSession session) {
        if(session != null && session.isLoggedIn()) {
            this.session = session;
            this.session.save(context);
        }
    }

    /**
     * Outstanding callbacks of the current syncPurchaseData run; reset to 0 at each call.
     */
    int pendingSyncCount = 0;
    /**
     * Starts the purchase refresh and the server sync together and reports once both have called
     * back, with the result of whichever finished last. Without an active session, or on an
     * exception while starting, the callback gets false.
     */
    public void syncPurchaseData(ResultCallback callback) {
        try {
            this.pendingSyncCount = 0;
            if(isSessionActive()) {
                // synchronized on the listener object so completions from both tasks decrement the
                // counter one at a time; the callback fires when it reaches 0.
                ResultCallback finishListener = new ResultCallback() {
                    @Override
                    public synchronized void onResult(Object success) {
                        pendingSyncCount--;
                        if(callback != null && pendingSyncCount == 0)
                            callback.onResult(success);
                    }
                };

                // Purchase count before the refresh, used to decide which change to report.
                int itemCount = this.getListForId("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size();

                // Both tasks are counted before either starts, so an early completion cannot bring
                // the counter to 0 too soon.
                pendingSyncCount += 2;
                this.purchasedStore.refresh(new ResultCallback() {
                    @Override
                    public void onResult(Object success) {
                        if (success instanceof Boolean && (Boolean) success) {
                            if (listener != null) {
                                AppUtils.logDebug("PuzzleListDatabase", "syncPurchaseAndProgressDataWithRemoteSource-syncDataWithRemoteSource");
                                reloadSections();

                                int sectionIndex = indexOfGroup("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
                                if (sectionIndex != -1) {
                                    // With purchases before, a changed count means update if some
                                    // remain, removal if none; example: 3 before and 5 after gives
                                    // onItemUpdated. With none before, any purchases now mean the
                                    // section was added. An unchanged count reports nothing.
                                    if (itemCount > 0) {
                                        if (getListForId("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() != itemCount) {
                                            if (getListForId("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                                if (listener != null)
                                                    listener.onItemUpdated(sectionIndex, sections.size());
                                            } else {
                                                if (listener != null)
                                                    listener.onItemRemoved(sectionIndex, sections.size());
                                            }
                                        }
                                    } else {
                                        if (getListForId("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                            if (listener != null)
                                                listener.onItemAdded(sectionIndex, sections.size());
                                        }
                                    }

                                }
                            }
                        }

                        // Reached whether or not the refresh succeeded, so the count still drops.
                        if(finishListener != null)
                            finishListener.onResult(success);
                    }
                });

                this.remoteSource.syncWithServer(finishListener);

            } else {
                if(callback != null) callback.onResult(false);
            }

        }catch (Exception e) {
            if(callback != null) callback.onResult(false);
            AppUtils.logInfo("PuzzleListDatabase", e.getMessage());
        }

    }

    /**
     * Looks up a visible section by id, ignoring case, building the list if needed; null when the
     * section is not shown.
     */
    public PuzzleListSection findSection(String uuid) {
        PuzzleListSection section = null;

        if(this.sections == null) {
            this.reloadSections();
        }

        for(PuzzleListSection sec : this.sections)
            if(sec.getUuid().equalsIgnoreCase(uuid)) {
                section = sec;
                break;
            }

        return section;
    }

    /**
     * Earlier paused entries with the same id, cut and rotation are removed first. With replace
     * false the store is saved but the visible list and listener are left as they are.
     */
    public void addToPaused(StoreItem item, boolean replace) {
        // remove older matching entries from paused before adding the item again
        this.pausedStore.removeMatching(item.getUuid(), item.getGameCut(),item.isGameRotation(), true);

        // now add to paused list
        this.pausedStore.addItem(item, false);
        this.pausedStore.save();

        if(replace) {
            AppUtils.logDebug("PuzzleListDatabase", "addToPausedPuzzlesList");
            this.reloadSections();

            int sectionIndex = this.indexOfGroup("E777052E-BE76-49E8-B994-5A06544D138B");
            if (sectionIndex != -1) {
                if (getListForId("E777052E-BE76-49E8-B994-5A06544D138B").size() > 1) {
                    if (this.listener != null) {
                        listener.onItemUpdated(sectionIndex, this.sections.size());
                    }
                } else {
                    if (this.listener != null) {
                        listener.onItemAdded(sectionIndex, this.sections.size());
                    }
                }
            }
        }
    }

    /**
     * Removes the paused entry for the id, cut and rotation, or every match when removeAllMatches
     * is set, then saves and notifies as the other removals do. With removeImage the puzzle image
     * is deleted if no list still refers to it.
     */
    public boolean removeFromPaused(String packageUuid, String puzzleCut, boolean puzzleRotation, boolean removeAllMatches, boolean removeImage) {
        boolean success = false;

       if(this.pausedStore.removeMatching(packageUuid, puzzleCut,puzzleRotation, removeAllMatches)) {
           this.pausedStore.save();

           int sectionIndex = this.indexOfGroup("E777052E-BE76-49E8-B994-5A06544D138B");
           if(sectionIndex != -1) {
               AppUtils.logDebug("PuzzleListDatabase", "removeFromPausedPuzzlesList");
               this.reloadSections();


               if(getListForId("E777052E-BE76-49E8-B994-5A06544D138B").size() > 0) {
                   if(this.listener != null)
                       this.listener.onItemUpdated(sectionIndex, this.sections.size());
               } else {
                   if(this.listener != null)
                       this.listener.onItemRemoved(sectionIndex, this.sections.size());
               }
           }

           if(removeImage) {
               this.removeFromAllLists(packageUuid);
           }

           success = true;
       }
       return success;
    }

    /**
     * True when a paused entry for the package has the same cut, compared ignoring case, and the
     * same rotation flag.
     */
    public boolean isPausedWith(String packageUuid, String puzzleCut, boolean puzzleRotation) {
       boolean isPaused = false;
        for(StoreItem item : this.pausedStore.getItemsFor(packageUuid, false)) {
           if(item.getGameCut().equalsIgnoreCase(puzzleCut) && item.isGameRotation() == puzzleRotation) {
               isPaused = true;
               break;
           }
       }

       return isPaused;
    }

    /**
     * Same flow as addToFavourites for the downloaded store; the progress source records a
     * download.
     */
    public void addToDownloaded(StoreItem item) {
        item.setDeletable(false);
        this.downloadedStore.addItem(item, true);
        this.downloadedStore.save();

        AppUtils.logDebug("PuzzleListDatabase", "addToDownloadedPuzzlesList");
        this.reloadSections();

        int sectionIndex = this.indexOfGroup("C539B220-95C1-4251-9737-4FB1B9D314FD");
        if(sectionIndex != -1) {
            if(getListForId("C539B220-95C1-4251-9737-4FB1B9D314FD").size() > 1) {
                if(this.listener != null) {
                    listener.onItemUpdated(sectionIndex, this.sections.size());
                }
            } else {
                if(this.listener != null) {
                    listener.onItemAdded(sectionIndex, this.sections.size());
                }
            }
        }

        if(this.remoteSource != null) {
            this.remoteSource.onPuzzleDownloaded();
        }
    }


    /**
     * Entries are captured before the asynchronous removal so their sub-puzzles are known
     * afterwards. The listener, image cleanup and callback run in the removal's result; anything
     * but Boolean true reports false and changes nothing else here.
     */
    public void purgePurchasedItem(String uuid, final ResultCallback callback) {
        final List<StoreItem> items = this.purchasedStore.getItems(uuid,false);
        this.purchasedStore.removeItem(uuid,true, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                if(result instanceof Boolean && (Boolean)result) {
                    int sectionIndex = indexOfGroup("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
                    if(sectionIndex != -1) {
                        AppUtils.logDebug("PuzzleListDatabase", "removeFromPurchasedPuzzlesList");
                        reloadSections();

                        if(getListForId("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                            if(listener != null)
                                listener.onItemUpdated(sectionIndex, sections.size());
                        } else {
                            if(listener != null)
                                listener.onItemRemoved(sectionIndex, sections.size());
                        }
                    }

                    removePuzzlesFromLists(items);

                    if(callback != null) callback.onResult(true);
                } else {
                    if(callback != null) callback.onResult(false);
                }
            }
        });
    }

    /**
     * For each item in the list, checks every sub-puzzle's image for deletion; items without sub
     * items are skipped, and null or empty input does nothing.
     */
    private void removePuzzlesFromLists(List<StoreItem> list) {
        if(list == null || list.size() == 0) return;
        for(StoreItem item : list) {
            List<StoreItem> internal = item.getSubItems();
            if(internal == null || internal.size() == 0) continue;
            for(StoreItem pp : internal) {
                this.removeFromAllLists(pp.getUuid());
            }
        }
    }

    /**
     * Looks for the puzzle's image at the images path plus the id and ".jpg". If it exists, counts
     * references in the paused, made by user, downloaded, favourite and purchased stores, stopping
     * at the first non-zero count. Only with no references is the image deleted and the catalogue
     * told to refresh that puzzle; a missing file does nothing.
     */
    public void removeFromAllLists(String puzzleUuid) {
        String puzzlePath = AppUtils.getPuzzleImagesPath(context) + "/" + puzzleUuid + ".jpg";
        if(AppUtils.assetOrFileExists(this.context, puzzlePath)) {
            int count = this.pausedStore.getItemsFor(puzzleUuid, false).size();
            if(count == 0) count = this.madeByUserStore.getItemsFor(puzzleUuid, false).size();
            if(count == 0) count = this.downloadedStore.getItemsFor(puzzleUuid, false).size();
            if(count == 0) count = this.favouriteStore.getItemsFor(puzzleUuid, false).size();
            if(count == 0) count = this.purchasedStore.findItems(puzzleUuid, false).size();
            if(count == 0) {
                // no more references to list image, remove it
                AppUtils.deleteRecursively(puzzlePath);

                this.localStore.refreshPuzzle(puzzleUuid);
            }

        }
    }


    /**
     * Rebuilds when asked or when never built; returns the same list object each time.
     */
    public ArrayList<PuzzleListSection> getSections(boolean refresh) {

        if(refresh || this.sections == null) {
            this.reloadSections();
        }
        return this.sections;
    }

    /**
     * Collects puzzles related to puzzleId: those in its own list, two catalogue sections found by
     * fixed ids, and every user store, with packages flattened. Skipped are the puzzle itself,
     * packages, locked puzzles, puzzles with a completed record and items already contained. Each
     * kept one is cloned with an empty badge and a visible price. The size check follows the add,
     * so maximum 0 still yields one puzzle. An exception ends the search and the puzzles found so
     * far are returned.
     */
    public ArrayList<StoreItem> searchPuzzles(final String puzzleId, final int maximum) {
        ArrayList<StoreItem> puzzles = new ArrayList<StoreItem>();
        ArrayList<StoreItem> allPuzzles = new ArrayList<StoreItem>();

        try {
            List<StoreItem> puzzleList = this.findPuzzleInAnyList(puzzleId);
            PuzzleListSection favouritePuzzles = this.findGroup("6B2FBDD1-F331-44BC-8D49-5A797A86E0E1");
            PuzzleListSection pausedPuzzles = this.findGroup("E4F0444F-313E-4648-8C85-D2334ED9DA62");

            this.addAllPuzzles(puzzleList, allPuzzles);
            this.addSectionPuzzles(favouritePuzzles, allPuzzles);
            this.addAllPuzzles(this.favouriteStore.getAllItems(), allPuzzles);
            this.addAllPuzzles(this.downloadedStore.getAllItems(), allPuzzles);
            this.addAllPuzzles(this.madeByUserStore.getAllItems(), allPuzzles);
            this.addAllPuzzles(this.purchasedStore.getAll(), allPuzzles);
            this.addSectionPuzzles(pausedPuzzles, allPuzzles);
            this.addAllPuzzles(this.pausedStore.getAllItems(), allPuzzles);

            for(StoreItem pp : allPuzzles) {
                if(pp.getUuid().equalsIgnoreCase(puzzleId)) continue;
                if(pp.getSubItems().size() > 0) continue;
                if(!pp.isGamePaused() && !pp.isOwned(false) && pp.getPrice() != 0) continue;

                PuzzleHistory spp = this.remoteSource.getCompletedPuzzle(pp.getUuid());
                if(spp != null) continue;
                if(!puzzles.contains(pp)) {
                    StoreItem pp1 = pp.clone();
                    pp1.setBadge("");
                    pp1.setPriceVisible(true);
                    puzzles.add(pp1);
                    if(puzzles.size() >= maximum) break;
                }
            }

        } catch (Exception ex) {
            AppUtils.getExceptionMessage(ex);
        }

        return puzzles;
    }

    /**
     * Adds a section's items through addAllPuzzles; null or empty sections add nothing.
     */
    private void addSectionPuzzles(PuzzleListSection section, ArrayList<StoreItem> list) {
        if(section == null || list == null) return;
        if(section.getItems() != null && section.getItems().size() > 0)
            this.addAllPuzzles(section.getItems(), list);
    }

    /**
     * Adds plain items as they are and packages as their sub items; a package that is not paused,
     * not owned and priced is skipped entirely.
     */
    private void addAllPuzzles(List<StoreItem> items, ArrayList<StoreItem> destination) {
        if(items == null || destination == null) return;
        for(StoreItem item : items) {
            if(item.getSubItems() != null && item.getSubItems().size() > 0) {
                if(!item.isGamePaused() && !item.isOwned(false) && item.getPrice() != 0) continue;
                destination.addAll(item.getSubItems());
            } else {
                destination.add(item);
            }
        }
    }

    /**
     * Outstanding tasks in the current refreshAllData run.
     */
    int pendingRefreshCount = 0;
    /**
     * Refreshes the catalogue and, with an active session, the progress sync and, when needed, the
     * purchases, reporting to callback once all have finished. progressCallback gets 1 per
     * finished task and 2 at the end. The callback receives true on completion; only an exception
     * while starting gives false.
     */
    public void refreshAllData(final ResultCallback callback, final ProgressCallback progressCallback) {
        try {
            // The local store sync is counted here, each other task before any starts.
            pendingRefreshCount = 1;
            ResultCallback finishListener = new ResultCallback() {
                @Override
                public synchronized void onResult(Object result) {
                    if(progressCallback != null) progressCallback.onProgress(1);
                    pendingRefreshCount--;
                    if(callback != null && pendingRefreshCount == 0) {
                        if(progressCallback != null) progressCallback.onProgress(2);
                        callback.onResult(true);
                    }
                }
            };

            if(this.isSessionActive()) {
                // Purchases before the refresh; the refresh runs only when there are none or some
                // are unsynced, and this count decides between added and updated.
                final int oldAvailable = this.purchasedStore.getAll().size();
                // Counts the server sync. Example with purchases to refresh: 1 + 1 + 1 = 3
                // completions needed before the callback fires.
                pendingRefreshCount++;
                if(oldAvailable == 0 || this.purchasedStore.hasUnsynced()) {
                    pendingRefreshCount++;
                    this.purchasedStore.refresh(new ResultCallback() {
                        @Override
                        public void onResult(Object done) {

                            if (done instanceof Boolean && (Boolean) done) {
                                if (listener != null) {
                                    AppUtils.logDebug("PuzzleListDatabase", "refreshAllDataFromRemoteSource-syncDataWithRemoteSource");
                                    reloadSections();
                                    int sectionIndex = indexOfGroup("750BF63D-EE94-4505-AA5F-BB6684AC43D4");
                                    if (sectionIndex != -1) {
                                        if (getListForId("750BF63D-EE94-4505-AA5F-BB6684AC43D4").size() > 0) {
                                            if (oldAvailable > 0) {
                                                listener.onItemUpdated(sectionIndex, sections.size());
                                            } else listener.onItemAdded(sectionIndex, sections.size());
                                        }
                                    }
                                }
                            }

                            if (finishListener != null) finishListener.onResult(done);
                        }
                    });
                }

                this.remoteSource.syncWithServer(finishListener);
            }

            localStore.syncAll(new PuzzleListManager.ResultCallback() {
                @Override
                public void onResult(boolean done, HashMap<String, String> updates) {
                    // updates maps section ids to "ADDED", "UPDATED" or "DELETED". Fewer than 5
                    // are reported one by one; 5 or more, or any deletion, reset the whole list
                    // instead, and a deletion stops further reports. Each per-section report
                    // passes 1 as the section count. Without a listener nothing is reported, but
                    // the finish count still drops.
                    if ((done) && updates.size() > 0 && PuzzleListDatabase.this.listener != null) {
                        AppUtils.logDebug("PuzzleListDatabase", "refreshAllDataFromRemoteSource-updateSectionInfoFromRemote");

                        reloadSections();
                        int sectionCount = 1;
                        if(updates.size() < 5) {
                            for(String key : updates.keySet()) {
                                String update = updates.get(key);
                                int sectionIndex = indexOfGroup(key);
                                if (sectionIndex != -1 && update.equalsIgnoreCase("ADDED")) {
                                    listener.onItemAdded(sectionIndex, sectionCount);
                                } else if (sectionIndex != -1 && update.equalsIgnoreCase("UPDATED")) {
                                    listener.onItemUpdated(sectionIndex, sectionCount);
                                } else if (update.equalsIgnoreCase("DELETED")) {
                                    listener.onListReset();
                                    break;
                                }
                            }
                        }
                        else {
                            listener.onListReset();
                        }
                    }
                    if (finishListener != null) finishListener.onResult(done);
                }
            });

        } catch (Exception e) {
            if(callback != null) callback.onResult(false);
            AppUtils.logInfo("PuzzleListDatabase", e.getMessage());
        }

    }

    /**
     * For positive amounts, calls earnCoins and addCoinsPurchased.
     */
    public void removeRemoteEntryAt(int coins) {
        if(this.remoteSource != null) {
            if (coins > 0) {
                this.remoteSource.earnCoins(coins);
                this.remoteSource.addCoinsPurchased(coins);
            }
        }
    }

    /**
     * Passes the achievement to the progress source and returns its result; false without a
     * source.
     */
    public boolean updateRemoteEntry(int achievementId, String achievementName, long eventTime) {
        if(this.remoteSource != null)
            return this.remoteSource.unlockAchievement(achievementId, achievementName, eventTime);
        else return false;
    }

    /**
     * Recorded only when added and usedTime are both positive.
     */
    public void updateRemoteCounts(int added, int removed, long usedTime) {
        if(this.remoteSource != null) {
            if(added > 0 && usedTime > 0)
                this.remoteSource.recordGameCompleted(added, removed, usedTime);
        }
    }

    public void saveRemoteEntry(String puzzleUuid, int coins, int stars, String metadata, int pieceCount, boolean isRotating, long durationSeconds) {
        if(this.remoteSource != null) {
            // Recorded only with a positive coin count, a positive time and a non-empty puzzle
            // uuid.
            if(coins > 0 && durationSeconds > 0 && puzzleUuid != null && puzzleUuid.length() > 0) {
                this.remoteSource.recordPuzzle(puzzleUuid, coins, stars, metadata, pieceCount, isRotating, durationSeconds);
            }
        }
    }

    /**
     * Empty list without a progress source; otherwise whatever the source returns for entries
     * since the given time.
     */
    public List<HistoryEntry> getRemoteItemsSince(long eventTime) {
        List<HistoryEntry> items = new ArrayList<HistoryEntry>();

        if(this.remoteSource != null) {
          items = remoteSource.getHistoryEntriesSince(eventTime);
        }

        return items;
    }

    /**
     * Receives changes to the visible sections list: the index is a position in it, and the count
     * is its size at the time in most calls.
     */
    public interface PuzzleListener {
        void onItemUpdated(int sectionIndex, int sectionCount);
        void onItemRemoved(int sectionIndex, int sectionCount);
        void onItemAdded(int sectionIndex, int sectionCount);
        void onListReset();
    }
}
