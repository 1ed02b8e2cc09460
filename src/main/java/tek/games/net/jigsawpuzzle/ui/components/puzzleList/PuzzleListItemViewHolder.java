/*
 * Builds and fills one thumbnail tile in a puzzle store list. The constructor sizes the three
 * image views and the title to the given thumbnail size. bind first puts every indicator back to
 * its default, then fills the title, badge, price or pause state, delete button and history or
 * pack progress panels, and starts a Glide load. thumbnailState tracks that main load and is
 * shared by the load listener and onItemClicked, which forwards a tap only after the image has
 * loaded and otherwise shows the error dialog and reloads. For animated packs, a successful main
 * load chains two more loads into the alternate views and then tags the flipper, so that
 * startThumbnailFlip can run it. reset clears that tag and the Glide requests before the holder is
 * reused.
 */
package tek.games.net.jigsawpuzzle.ui.components.puzzleList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.wang.avi.AVLoadingIndicatorView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import androidx.palette.graphics.Palette;

import app.audio.SoundManager;
import app.puzzle.data.PuzzleHistory;
import app.puzzle.data.StoreItem;
import app.util.AppUtils;
import app.util.PreferenceStore;

import java.util.List;
import java.util.Random;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.dialogs.ChoiceDialog;

public class PuzzleListItemViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    private FrameLayout itemHolder;

    /**
     * ARGB color used to tint the title strip. 0 means it is not known yet, so applyDominantColor
     * computes it from the loaded bitmap with Palette.
     */
    private int dominantColor = 0;
    private ImageView thumbnail;
    private ImageView thumbnailAlt1;
    private ImageView thumbnailAlt2;
    /**
     * Pixel size supplied by the creator. It sizes all three image views, the Glide decode
     * override and the title width.
     */
    private int thumbnailWidth = 0;
    private int thumbnailHeight = 0;

    private LabelView title;

    private LinearLayout loadingPlaceHolder;
    private LinearLayout errorHolder;
    /**
     * bind and reset return the flipper to child 0. Flipping is only allowed once the tag
     * "CAN_FLIP" has been set after both alternate thumbnails have loaded.
     */
    private ViewFlipper thumbnailFlipper;

    private AVLoadingIndicatorView loadingIndicator;

    private LinearLayout subItemsCountHolder;
    private LabelView subItemsCount;

    private LinearLayout badgeHolder;
    private LabelView badge;

    private LinearLayout priceHolder;
    private LabelView priceTag;
    private ImageView priceUnit;
    private LinearLayout titleHolder;

    private LinearLayout progressHolder;
    private ArcProgress progressIndicator;

    private LinearLayout deleteHolder;
    private LinearLayout historyHolder;
    private LinearLayout historyDetailsHolder;
    private LabelView historyTotalCoins;
    private LabelView historyTotalStars;

    private LinearLayout packProgressHolder;
    private LabelView packProgressCount;

    /**
     * Created lazily when a failure dialog is due and set back to null on dismiss or on choosing
     * an option, so the next failure builds a fresh one.
     */
    private ChoiceDialog errorDialog;

    // 0 = not loaded / failed, 1 = loading, 2 = loaded
    private int thumbnailState = 0;
    /**
     * Starts at 1 and goes up on each showDownloadErrorDialog call, so the dialog appears on the
     * 2nd, 4th, 6th call and so on.
     */
    private int retryCount = 1;

    public PuzzleListItemViewHolder(View view, Context context
            , int thumbnailWidth
            , int thumbnailHeight) {

        super(view);
        this.context = context;
        this.thumbnailWidth = thumbnailWidth;
        this.thumbnailHeight = thumbnailHeight;

        itemHolder = view.findViewById(R.id.pnlListItemHolder);
        thumbnail = view.findViewById(R.id.imgListItemThumbnail);
        thumbnailAlt1 = view.findViewById(R.id.imgListItemThumbnailAlt1);
        thumbnailAlt2 = view.findViewById(R.id.imgListItemThumbnailAlt2);
        title = view.findViewById(R.id.txtListItemTitle);
        loadingIndicator = view.findViewById(R.id.loadingIndicator);
        subItemsCountHolder = view.findViewById(R.id.pnlListItemSubItemsCountHolder);
        subItemsCount = view.findViewById(R.id.txtListItemSubItemsCount);
        badgeHolder = view.findViewById(R.id.pnlListItemBadgeHolder);
        badge = view.findViewById(R.id.txtListItemBadge);
        priceHolder = view.findViewById(R.id.pnlListItemPriceHolder);
        priceTag = view.findViewById(R.id.txtListItemPriceTag);
        titleHolder = view.findViewById(R.id.pnlListItemTitleHolder);
        priceUnit = view.findViewById(R.id.imgListItemPriceUnit);
        loadingPlaceHolder = view.findViewById(R.id.pnlListItemLoadingPlaceHolder);
        errorHolder = view.findViewById(R.id.pnlListItemErrorHolder);
        thumbnailFlipper = view.findViewById(R.id.pnlImgListItemThumbnailFlipper);
        progressHolder = view.findViewById(R.id.pnlGameProgressHolder);
        progressIndicator = view.findViewById(R.id.txtGameProgressIndicator);
        deleteHolder = view.findViewById(R.id.pnlListItemDeleteHolder);
        historyHolder = view.findViewById(R.id.pnlListItemHistoryHolder);
        historyDetailsHolder = view.findViewById(R.id.pnlListItemHistoryDetailsHolder);
        historyTotalCoins = view.findViewById(R.id.txtListItemHistoryTotalCoins);
        historyTotalStars = view.findViewById(R.id.txtListItemHistoryTotalStars);
        packProgressHolder = view.findViewById(R.id.pnlPuzzlePackProgressHolder);
        packProgressCount = view.findViewById(R.id.txtPuzzlePackProgressCount);

        // The same params object, set to the thumbnail size, is given to all three image views, so
        // each one shows at that size.
        ViewGroup.LayoutParams layoutParams = thumbnail.getLayoutParams();
        layoutParams.width = thumbnailWidth;
        layoutParams.height = thumbnailHeight;

        thumbnail.setLayoutParams(layoutParams);
        thumbnailAlt1.setLayoutParams(layoutParams);
        thumbnailAlt2.setLayoutParams(layoutParams);

        // historyDetailsHolder grows to the full thumbnail size when its own size leaves less than
        // a 15% margin on either side.
        layoutParams = historyDetailsHolder.getLayoutParams();
        int p = 15;

        // Example: a thumbnail 200 wide gives a 30 px threshold. A holder 180 wide leaves a gap of
        // 20, which is less than 30, so the holder is stretched to 200 by thumbnailHeight. A
        // holder 150 wide leaves 50 and keeps its own size.
        if (thumbnailWidth - layoutParams.width < (thumbnailWidth * p) / 100
                || thumbnailHeight - layoutParams.height < (thumbnailHeight * p) / 100) {

            layoutParams.width = thumbnailWidth;
            layoutParams.height = thumbnailHeight;
            historyDetailsHolder.setLayoutParams(layoutParams);
        }

        // Only the title's width is forced, so long names wrap or clip within the tile.
        layoutParams = title.getLayoutParams();
        layoutParams.width = thumbnailWidth;
        title.setLayoutParams(layoutParams);
    }

    private void showDownloadErrorDialog() {

        try {

            // Without a context no dialog can be built, and retryCount is not advanced either.
            if (context == null) {
                return;
            }

            // only every second failed attempt shows the dialog
            if (retryCount % 2 == 0) {

                // An open dialog is reused, so repeated failures refill the same one instead of
                // stacking new dialogs.
                if (errorDialog == null) {
                    errorDialog = new ChoiceDialog(context
                            , true, new ChoiceDialog.ConfirmDialogListener() {

                        @Override
                        public void onOptionChosen(String buttonText) {

                            if (errorDialog != null) {
                                errorDialog.dismiss();
                                errorDialog = null;
                            }
                        }

                        @Override
                        public void onDismissed() {

                            errorDialog = null;
                        }
                    });
                }

                // The content must be set before prepareLayout and show, so the dialog is laid out
                // with the download error title, hint and OK button.
                errorDialog.setContent(R.string.download_error
                        , R.drawable.ic_feedback_white_48dp
                        , R.string.image_download_error_hint
                        , R.string.ok_with_space
                        , R.drawable.ic_check_gold_48dp
                        , -1, -1
                        , -1, -1);

                errorDialog.prepareLayout();
                errorDialog.show();
            }

            // The counter goes up whether or not the dialog was shown, which is what makes the
            // parity alternate.
            retryCount += 1;
        } catch (Exception e) {
            // Any failure while building or showing the dialog is passed to getExceptionMessage
            // and the tap goes on as normal.
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * Prepares the holder for another item. It removes the flip tag so startThumbnailFlip stays
     * idle until the new item's alternate loads finish, returns the flipper to child 0, clears the
     * frame background and click listener, and cancels pending Glide requests so a late result
     * cannot land in a reused view.
     */
    public void reset() {

        if (thumbnailFlipper != null) {
            thumbnailFlipper.setTag(null);
            thumbnailFlipper.stopFlipping();
            thumbnailFlipper.setDisplayedChild(0);
        }

        if (loadingPlaceHolder != null) {
            loadingPlaceHolder.setBackgroundResource(0);
        }

        if (itemHolder != null) {
            itemHolder.setOnClickListener(null);
            // Going back to 0 means a tap before the next bind takes the error and reload path in
            // onItemClicked.
            thumbnailState = 0;
        }

        if (thumbnail != null) {
            Glide.clear(thumbnail);
            thumbnail.setImageBitmap(null);
        }

        if (thumbnailAlt1 != null) {
            Glide.clear(thumbnailAlt1);
            thumbnailAlt1.setImageBitmap(null);
        }

        if (thumbnailAlt2 != null) {
            Glide.clear(thumbnailAlt2);
            thumbnailAlt2.setImageBitmap(null);
        }
    }

    /**
     * Loaded is read from the placeholder frame's visibility, not from thumbnailState. The main
     * load's onResourceReady sets that frame to VISIBLE and bind sets it back to INVISIBLE.
     */
    public boolean isLoaded() {

        boolean result = false;

        if (loadingPlaceHolder != null
                && loadingPlaceHolder.getVisibility() == View.VISIBLE) {

            result = true;
        }

        return result;
    }

    /**
     * Starts the flipper only if the "CAN_FLIP" tag was set by the final alternate load and it is
     * not already running. first and last are used only in the log line.
     */
    public void startThumbnailFlip(int first, int last) {

        try {

            if (thumbnailFlipper != null
                    && thumbnailFlipper.getTag() != null
                    && thumbnailFlipper.getTag().toString().equalsIgnoreCase("CAN_FLIP")) {

                if (!thumbnailFlipper.isFlipping()) {
                    thumbnailFlipper.startFlipping();
                    AppUtils.logInfo("HorizontalViewHolder", "startFlipping " + first + "-" + last);
                }
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * Fills the tile from item. Each indicator is reset first because the holder may have shown
     * another item before. Later steps override earlier ones: a paused game hides the badge, and a
     * disabled item hides the title, badge, price, sub-item count and delete button.
     * highestPriority only picks which thumbnail path the item returns, and allowErrorLogging lets
     * a failed main load be logged.
     */
    public void bind(final StoreItem item, final PuzzleListListener listener
            , boolean highestPriority
            , boolean allowErrorLogging) {

        try {

            thumbnailState = 0;
            deleteHolder.setVisibility(View.GONE);
            historyHolder.setVisibility(View.GONE);
            historyDetailsHolder.setVisibility(View.GONE);

            errorHolder.setVisibility(View.INVISIBLE);
            loadingPlaceHolder.setVisibility(View.INVISIBLE);

            progressHolder.setVisibility(View.INVISIBLE);
            progressIndicator.setProgress(0);

            packProgressHolder.setVisibility(View.GONE);

            // The spinner stays up until the main load's listener hides it on success or failure.
            loadingIndicator.show();

            // A recycled holder may still be flipping through a previous pack, so it is stopped
            // and put back on the first child before the new image loads.
            if (thumbnailFlipper.isFlipping()
                    || thumbnailFlipper.getDisplayedChild() != 0) {

                thumbnailFlipper.stopFlipping();
                thumbnailFlipper.setDisplayedChild(0);
            }

            if (item.getName().length() > 0 && item.isNameVisible()) {

                title.setVisibility(View.VISIBLE);

                // The name is first looked up as a string resource name. A positive id shows that
                // resource, otherwise the raw name is shown as text.
                int resId = AppUtils.getStringResourceId(context, item.getName());

                if (resId > 0) {
                    title.setText(resId);
                } else {
                    title.setText(item.getName());
                }
            } else {
                title.setVisibility(View.GONE);
            }

            // Items with sub-items are packs. They show the sub-item count and a stacked frame
            // behind the image, while single items get the single frame.
            if (item.getSubItems() != null && item.getSubItems().size() > 0) {

                subItemsCountHolder.setVisibility(View.VISIBLE);
                subItemsCount.setText(String.valueOf(item.getSubItems().size()));

                loadingPlaceHolder.setBackgroundResource(R.drawable.multiple_image_frame);
            } else {

                subItemsCountHolder.setVisibility(View.GONE);
                loadingPlaceHolder.setBackgroundResource(R.drawable.single_image_frame_alt);
            }

            if (item.getBadge().length() > 0) {
                badgeHolder.setVisibility(View.VISIBLE);

                int resId = AppUtils.getStringResourceId(context, item.getBadge());

                if (resId > 0) {
                    badge.setText(resId);
                } else {
                    badge.setText(item.getBadge());
                }

            } else {
                badgeHolder.setVisibility(View.GONE);
            }

            // A paused game takes precedence over price display. It shows "paused" with a pause
            // icon and hides the badge.
            if (item.isGamePaused()) {

                priceHolder.setVisibility(View.VISIBLE);
                priceTag.setText(R.string.paused);
                priceUnit.setImageResource(R.drawable.ic_pause_white_48dp);

                badgeHolder.setVisibility(View.GONE);

                // The progress arc stays hidden at 0 progress. Any positive value shows the arc
                // with that value.
                if (item.getGameProgress() > 0) {
                    progressHolder.setVisibility(View.VISIBLE);
                    progressIndicator.setProgress(item.getGameProgress());
                }
            } else if (item.isPriceVisible()) {

                priceHolder.setVisibility(View.VISIBLE);

                // Owned items show "purchased" instead of a price and also hide the badge.
                if (item.isOwned(false)) {

                    priceTag.setText(R.string.purchased);
                    priceUnit.setImageResource(R.drawable.ic_check_white_48dp);

                    badgeHolder.setVisibility(View.GONE);
                } else {

                    // A price of 0 or below is shown as free with the single coin icon.
                    if (item.getPrice() > 0) {

                        priceTag.setText(String.valueOf(item.getPrice()));
                        priceUnit.setImageResource(R.drawable.ic_two_coin_stacks_alt_48dp);
                    } else {
                        priceTag.setText(R.string.free);
                        priceUnit.setImageResource(R.drawable.ic_one_coin_stacks_alt_48dp);
                    }
                }
            } else {
                priceHolder.setVisibility(View.GONE);
            }

            // The delete button was hidden at the top of bind, so it only reappears for deletable
            // items, and the disabled check below can hide it again.
            if (item.isDeletable()) {
                deleteHolder.setVisibility(View.VISIBLE);
            }

            // Runs after the price and badge logic so that a disabled item hides everything set
            // above, even if it is paused or priced.
            if (!item.isEnabled()) {
                title.setVisibility(View.GONE);
                badgeHolder.setVisibility(View.GONE);
                priceHolder.setVisibility(View.GONE);
                subItemsCountHolder.setVisibility(View.GONE);

                deleteHolder.setVisibility(View.GONE);
            }

            bindBonusRewards(item);

            // Seeded from the preference stored under the item's uuid. A value of 0 lets
            // applyDominantColor compute the color with Palette.
            dominantColor = PreferenceStore.getInstance(context).getInt(item.getUuid(), 0);

            String path = item.getThumbnailPath(context, highestPriority);

            // The main image always goes through loadThumbnail with highestPriority true, so this
            // load alone drives thumbnailState, the spinner, the error panel and the placeholder
            // frame. The callback only runs on success.
            loadThumbnail(thumbnail, path, true, allowErrorLogging
                    , new ResultCallback() {

                @Override
                public void onResult(Object result) {

                    // Saves the color in use after this load under the item's uuid, for later
                    // binds of the same item.
                    PreferenceStore.getInstance(context).putString(item.getUuid(), String.valueOf(dominantColor));

                    int count = item.getSubItems() == null
                            ? 0 : item.getSubItems().size();

                    // packs load two more thumbnails so the flipper can cycle through them
                    if (count > 1 && item.isAnimated()) {

                        // The first alternate view always shows the pack's last sub-item.
                        int index = count - 1;
                        String path = item.getSubItems().get(index)
                                .getThumbnailPath(context, false);

                        loadThumbnail(thumbnailAlt1, path, false, false
                                , new ResultCallback() {
                            @Override
                            public void onResult(Object result) {

                                // The second alternate is drawn from indices 0 to count-2, so it
                                // never repeats the last sub-item. Example: 5 sub-items gives
                                // nextInt(4), which yields 0 to 3.
                                int index = item.getSubItems().size();
                                index = new Random().nextInt(index - 1);

                                String myPath = item.getSubItems().get(index)
                                        .getThumbnailPath(context, false);

                                loadThumbnail(thumbnailAlt2, myPath, false, false
                                        , new ResultCallback() {
                                    @Override
                                    public void onResult(Object result) {

                                        // Only now, with both alternates loaded, is the flipper
                                        // marked as able to flip. Flipping itself starts when
                                        // startThumbnailFlip is called. If any load in the chain
                                        // fails, the tag is never set.
                                        thumbnailFlipper.setFlipInterval(item.getAnimateThumbnail());
                                        thumbnailFlipper.setTag("CAN_FLIP");
                                    }
                                });
                            }
                        });
                    }
                }
            });

            // Listeners are replaced on every bind so they capture the current item and listener,
            // not those of a previous item.
            deleteHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    onDeleteClicked(item, listener);
                }
            });

            itemHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    onItemClicked(item, listener);
                }
            });
        } catch (Exception e) {

            // On any failure during binding, the thumbnail size and image URL are logged to help
            // trace the item that broke.
            AppUtils.logDebug("HorizontalViewHolder", "thumbnailWidth: " + thumbnailWidth
                    + " thumbnailHeight: " + thumbnailHeight);

            if (item != null) {

                AppUtils.logDebug("HorizontalViewHolder", "getImageUrl: "
                        + item.getImageUrl());
            }

            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * Does nothing without a listener. Otherwise it plays the click sound and hands the item to
     * the listener for confirmation, and no deletion happens here.
     */
    private void onDeleteClicked(StoreItem item, PuzzleListListener listener) {

        if (listener != null) {
            playSound(50L, "button_click");
            listener.confirmDeleteItem(item);
        }
    }

    /**
     * Chooses which reward panel to show. A pack with some sub-items completed shows "done/total"
     * progress. A pack with all sub-items completed, or a single item with a history, shows the
     * history badge. No history hides all panels. Tapping the progress or the badge zooms in the
     * coin and star totals, and tapping the totals fades them out over 500 ms and restores the
     * panel that was tapped.
     */
    private void bindBonusRewards(final StoreItem item) {

        try {

            if (item.getSubItems() != null
                    && item.getSubItems().size() > 0) {

                List<PuzzleHistory> completedItems
                        = item.getSubItemHistories(false);

                if (completedItems != null
                        && completedItems.size() > 0) {

                    // Fewer histories than sub-items means the pack is partly done. Equal or more
                    // histories takes the completed branch.
                    if (completedItems.size()
                            < item.getSubItems().size()) {

                        // Hides the progress panel and zooms in the totals in its place.
                        packProgressHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (packProgressHolder != null
                                        && historyDetailsHolder != null) {

                                    playSound(50L, "button_click");

                                    packProgressHolder.setVisibility(View.INVISIBLE);

                                    Animation zoomAnimation = AnimationUtils
                                            .loadAnimation(context, R.anim.game_video_bonus_anim);

                                    historyDetailsHolder.setVisibility(View.VISIBLE);
                                    historyDetailsHolder.startAnimation(zoomAnimation);
                                }
                            }
                        });

                        // Fades the totals out. When the fade ends, the progress panel comes back
                        // and the totals and history badge are hidden.
                        historyDetailsHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (packProgressHolder != null
                                        && historyDetailsHolder != null) {

                                    playSound(50L, "button_click");

                                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                                    animation.setDuration(500L);

                                    historyDetailsHolder.startAnimation(animation);

                                    animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {

                                            packProgressHolder.setVisibility(View.VISIBLE);
                                            historyHolder.setVisibility(View.GONE);
                                            historyDetailsHolder.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                }
                            }
                        });

                        // Example: 2 completed of 5 sub-items shows "2/5".
                        packProgressCount.setText(String.valueOf(completedItems
                                .size()) + "/" + String.valueOf(item.getSubItems().size()));

                        packProgressHolder.setVisibility(View.VISIBLE);
                        historyDetailsHolder.setVisibility(View.GONE);
                        historyHolder.setVisibility(View.GONE);
                    } else {

                        // A fully completed pack shows the history badge in place of the progress
                        // count, with the same zoom-in and fade-out behaviour.
                        historyHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (historyHolder != null
                                        && historyDetailsHolder != null) {

                                    playSound(50L, "button_click");

                                    historyHolder.setVisibility(View.INVISIBLE);

                                    Animation zoomAnimation = AnimationUtils
                                            .loadAnimation(context, R.anim.game_video_bonus_anim);

                                    historyDetailsHolder.setVisibility(View.VISIBLE);
                                    historyDetailsHolder.startAnimation(zoomAnimation);
                                }
                            }
                        });

                        historyDetailsHolder.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if (historyHolder != null
                                        && historyDetailsHolder != null) {

                                    playSound(50L, "button_click");

                                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                                    animation.setDuration(500L);

                                    historyDetailsHolder.startAnimation(animation);

                                    animation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {

                                            historyHolder.setVisibility(View.VISIBLE);
                                            packProgressHolder.setVisibility(View.GONE);
                                            historyDetailsHolder.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }
                                    });
                                }
                            }
                        });

                        packProgressHolder.setVisibility(View.GONE);
                        historyDetailsHolder.setVisibility(View.GONE);
                        historyHolder.setVisibility(View.VISIBLE);
                    }

                    // The totals cover every completed sub-item, for example histories with 10 and
                    // 15 coins show 25. They are filled in both the partial and the complete case.
                    int totalStars = 0;
                    int totalCoins = 0;

                    for (PuzzleHistory puzzleHistory : completedItems) {

                        totalCoins += puzzleHistory.getTotalCoins();
                        totalStars += puzzleHistory.getTotalStars();
                    }

                    historyTotalCoins.setText(String.valueOf(totalCoins));
                    historyTotalStars.setText(String.valueOf(totalStars));
                } else {

                    packProgressHolder.setVisibility(View.GONE);
                    historyDetailsHolder.setVisibility(View.GONE);
                    historyHolder.setVisibility(View.GONE);
                }
            } else {

                // A single item shows only its own history, and the pack progress panel is never
                // used for it.
                final PuzzleHistory puzzleHistory
                        = item.getHistory(false);

                if (puzzleHistory != null) {

                    packProgressHolder.setVisibility(View.GONE);
                    historyHolder.setVisibility(View.VISIBLE);
                    historyDetailsHolder.setVisibility(View.GONE);

                    historyTotalCoins.setText(String.valueOf(puzzleHistory.getTotalCoins()));
                    historyTotalStars.setText(String.valueOf(puzzleHistory.getTotalStars()));

                    historyHolder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (historyHolder != null
                                    && historyDetailsHolder != null) {

                                playSound(50L, "button_click");

                                historyHolder.setVisibility(View.INVISIBLE);

                                Animation zoomAnimation = AnimationUtils
                                        .loadAnimation(context, R.anim.game_video_bonus_anim);

                                historyDetailsHolder.setVisibility(View.VISIBLE);
                                historyDetailsHolder.startAnimation(zoomAnimation);
                            }
                        }
                    });

                    historyDetailsHolder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (historyHolder != null
                                    && historyDetailsHolder != null) {

                                playSound(50L, "button_click");

                                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                                animation.setDuration(500L);

                                historyDetailsHolder.startAnimation(animation);

                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {

                                        // The pack progress panel is left untouched here because
                                        // it was set to GONE above.
                                        historyHolder.setVisibility(View.VISIBLE);
                                        historyDetailsHolder.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                            }
                        }
                    });
                } else {

                    packProgressHolder.setVisibility(View.GONE);
                    historyDetailsHolder.setVisibility(View.GONE);
                    historyHolder.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            AppUtils.getExceptionMessage(e);
        }
    }

    /**
     * Starts a Glide bitmap load of path into view at the thumbnail size. Only a call with
     * highestPriority true updates thumbnailState, the spinner, the error panel, the placeholder
     * frame and the title tint, and callback runs only when the load succeeds.
     */
    private void loadThumbnail(final ImageView view, String path
            , final boolean highestPriority, final boolean allowErrorLogging
            , final ResultCallback callback) {

        Priority priority;

        if (highestPriority) {

            boolean httpPath = path.toLowerCase()
                    .indexOf("http://") > -1
                    || path.toLowerCase()
                    .indexOf("https://") > -1;

            // local images are loaded ahead of remote ones
            priority = httpPath ? Priority.NORMAL : Priority.HIGH;
        } else {
            priority = Priority.LOW;
        }

        if (highestPriority) {
            // Marks the image as loading, so taps in this state only play the click sound until
            // the listener sets 0 or 2.
            thumbnailState = 1;
        }

        BitmapRequestBuilder<String, Bitmap> request = Glide.with(context).load(path).asBitmap();

        request.priority(priority);
        // Decodes to the tile size rather than the source size.
        request.override(thumbnailWidth, thumbnailHeight);

        request.listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {

                if (highestPriority) {

                    thumbnailState = 0;
                    loadingIndicator.hide();

                    errorHolder.setVisibility(View.VISIBLE);

                    if (allowErrorLogging) {
                        AppUtils.getExceptionMessage(e);
                    }
                }

                // Returning true tells Glide the failure is handled, so Glide does not apply its
                // own failure handling to the target. The callback is not called, which stops any
                // alternate-image chain.
                return true;
            }

            @Override
            public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {

                if (highestPriority) {

                    thumbnailState = 2;
                    applyDominantColor(bitmap);
                    loadingIndicator.hide();

                    errorHolder.setVisibility(View.INVISIBLE);
                    loadingPlaceHolder.setVisibility(View.VISIBLE);
                }

                if (callback != null) {
                    callback.onResult(true);
                }

                // Returning false lets Glide put the bitmap into the view as usual.
                return false;
            }

            // Tints the title strip with the image's dominant color. Nothing happens when the
            // title is hidden.
            public void applyDominantColor(Bitmap bitmap) {

                if (bitmap == null) {
                    return;
                }

                if (title.getVisibility() == View.GONE) {
                    return;
                }

                // Palette only runs when no color is known. Its fallback color argb(120,0,0,0) is
                // nonzero, so the color is not recomputed while this holder keeps it.
                if (dominantColor == 0) {
                    Palette palette = Palette.from(bitmap).generate();

                    if (palette != null) {

                        dominantColor = palette.getDominantColor(Color.argb(120, 0, 0, 0));
                    }
                }

                if (dominantColor != 0) {
                    // The stored color's own alpha is replaced by 120 and its RGB is kept, so the
                    // strip is always semi-transparent.
                    titleHolder.setBackgroundColor(Color.argb(120, Color.red(dominantColor)
                            , Color.green(dominantColor), Color.blue(dominantColor)));
                }
            }
        });

        // Glide caches both the source and the resized result on disk and skips the fade-in, so
        // the image appears at once.
        request.diskCacheStrategy(DiskCacheStrategy.ALL);
        request.dontAnimate();
        request.into(view);
    }

    /**
     * Plays the click sound on every tap. The action then depends on thumbnailState: 2 forwards
     * the item to the listener, 0 shows the error dialog on alternate taps and rebinds to retry
     * the load, and 1, a load in progress, does nothing more.
     */
    private void onItemClicked(StoreItem item, PuzzleListListener listener) {

        playSound(50L, "button_click");

        if (thumbnailState == 2) {

            if (listener != null) {
                listener.onItemClicked(item);
            }
        } else if (thumbnailState == 0) {

            showDownloadErrorDialog();
            // The retry rebinds with logging enabled and the high-priority path, which resets all
            // indicators and starts a fresh main load.
            bind(item, listener, true, true);
        }
    }

    /**
     * Plays the named sound after delay ms; nothing plays without a context.
     */
    private void playSound(long delay, String name) {

        if (context != null) {

            SoundManager.getInstance(context).playSound(name, delay);
        }
    }
}
