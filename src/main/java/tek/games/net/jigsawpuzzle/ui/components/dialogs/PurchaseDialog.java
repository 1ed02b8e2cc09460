/*
 * Takes payment in coins for a store item and tops the balance up when it falls short. setPuzzle
 * stores the item, and setup stores the price and the video flag and then calls refreshBalance,
 * which reads the balance from PuzzleListDatabase and shows either the confirm panel or the
 * more-coins panel. A coin pack goes through BillingService, then PuzzleApi verification, then
 * creditCoinPack on the main thread, which changes the stored entry and refreshes the panels. A
 * rewarded video changes the entry through AdManager's reward callback and refreshes the same way.
 * Taps and results reach the host only through PuzzleBuildListener.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ads.AdManager;
import app.api.PuzzleApi;
import app.billing.BillingService;
import app.puzzle.data.PuzzleListDatabase;
import app.puzzle.data.StoreItem;
import app.util.AppUtils;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.base.BaseActivity;
import tek.games.net.jigsawpuzzle.ui.components.CoinItemListener;
import tek.games.net.jigsawpuzzle.ui.components.CoinProduct;
import tek.games.net.jigsawpuzzle.ui.components.CoinPurchaseAdapter;
import tek.games.net.jigsawpuzzle.ui.components.CompositeButton;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.puzzleList.CustomLinearLayoutManager;

/**
 * Pays for an item with coins: shows the price and the player's coin balance. When the balance
 * covers the price, confirm hands the item and price to the listener (the host spends the coins).
 * Otherwise it offers a rewarded video (coins on reward) and the coin packs, bought through the
 * billing service; a paid pack is credited once the game's server has verified the purchase.
 */
public class PurchaseDialog extends BaseDialog {

    /**
     * The dialog only reports taps and rewards through these calls; spending the coins and closing
     * after a confirm or cancel are up to the host.
     */
    public interface PuzzleBuildListener {
        void onPurchaseConfirmed(StoreItem item, int price);

        void onPurchaseCancelled();

        void onWatchVideo();

        void onPuzzlesSelected(ArrayList<StoreItem> puzzles);

        void onDismissed();
    }

    /** Coins for one rewarded video, as the home screen's reward video gives. */
    private static final int VIDEO_REWARD_COINS = 100;

    private final PuzzleBuildListener listener;
    private final LabelView titleLabel;
    private final LabelView priceLabel;
    private final LabelView balanceLabel;
    private final LinearLayout confirmHolder;
    private final LinearLayout moreCoinsHolder;
    private final CompositeButton watchVideoButton;

    private StoreItem item;
    /**
     * Starts at 0, so until setup runs any balance, even 0, counts as covering the price.
     */
    private int price = 0;
    /**
     * Set by setup; when true, refreshBalance hides the watch-video button even while the
     * more-coins panel is shown.
     */
    private boolean videoHidden = false;

    public PurchaseDialog(Context context, PuzzleBuildListener listener) {
        super(context, R.layout.dialog_purchase, 250L, true, true);
        this.listener = listener;
        titleLabel = findViewById(R.id.txtDialogTitle);
        priceLabel = findViewById(R.id.txtPurchasePrice);
        balanceLabel = findViewById(R.id.txtCoinBalance);
        confirmHolder = findViewById(R.id.pnlConfirmPurchaseHolder);
        moreCoinsHolder = findViewById(R.id.pnlMoreCoinsHolder);
        watchVideoButton = findViewById(R.id.btnWatchVideo);
        RecyclerView coinPacksList = findViewById(R.id.coinPacksList);

        // Four packs for the horizontal list; a tap on any of them starts buyCoinPack with that
        // product.
        List<CoinProduct> packs = Arrays.asList(
                new CoinProduct("coins_1000", "1000", 1000, false, R.drawable.ic_one_coin_stacks_alt_48dp, 0, context.getString(R.string.buy_now), true),
                new CoinProduct("coins_5000", "5000", 5000, false, R.drawable.ic_two_coin_stacks_alt_48dp, 10, context.getString(R.string.buy_now), true),
                new CoinProduct("coins_12000", "12000", 12000, false, R.drawable.ic_two_coin_stacks_alt_48dp, 20, context.getString(R.string.buy_now), true),
                new CoinProduct("coins_30000_ad_free", "30000", 30000, true, R.drawable.ic_two_coin_stacks_alt_48dp, 100, context.getString(R.string.buy_now), true));
        coinPacksList.setLayoutManager(new CustomLinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        coinPacksList.setAdapter(new CoinPurchaseAdapter(packs, context, new CoinItemListener() {
            @Override
            public void onItemClick(CoinProduct product) {
                buyCoinPack(product);
            }
        }));

        findViewById(R.id.btnConfirmPurchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The balance is read again at tap time, because the panels only reflect the
                // balance of the last refresh; a tap with too few coins does nothing, and the
                // dialog stays open either way.
                if (getCoinBalance() >= price && listener != null) {
                    listener.onPurchaseConfirmed(item, price);
                }
            }
        });
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close does not dismiss the dialog here; it only reports the cancel to the
                // listener.
                if (listener != null) {
                    listener.onPurchaseCancelled();
                }
            }
        });
        watchVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                watchVideo();
            }
        });
    }

    /**
     * Only stores the item; the confirm tap passes on whatever was set last, or null if this was
     * never called.
     */
    public void setPuzzle(StoreItem puzzle) {
        item = puzzle;
    }

    /**
     * @param hideVideo true when the rewarded video must not be offered
     */
    public void setup(int price, int titleResource, boolean hideVideo) {
        // For example, setup(500, title, true) stores the price 500, hides the video button and
        // updates the labels and panels at once.
        this.price = price;
        this.videoHidden = hideVideo;
        titleLabel.setText(titleResource);
        refreshBalance();
    }

    private int getCoinBalance() {
        // The balance is the purchased count kept by PuzzleListDatabase, read fresh on each call
        // and never cached.
        return PuzzleListDatabase.initializeWithoutListener(getContext()).getPurchasedCount();
    }

    private void refreshBalance() {
        int balance = getCoinBalance();
        priceLabel.setText(getContext().getString(R.string.coin_price).replace("XX", String.valueOf(price)));
        balanceLabel.setText(getContext().getString(R.string.coin_balance).replace("XX", String.valueOf(balance)));
        // A price of 500 with a balance of 500 counts as covered (>=) and shows confirm; with a
        // balance of 499 the more-coins panel shows instead.
        boolean covered = balance >= price;
        confirmHolder.setVisibility(covered ? View.VISIBLE : View.GONE);
        moreCoinsHolder.setVisibility(covered ? View.GONE : View.VISIBLE);
        watchVideoButton.setVisibility(videoHidden ? View.GONE : View.VISIBLE);
        // Lets a host screen built on BaseActivity update its own coin display after each change.
        if (getHostActivity() instanceof BaseActivity) {
            ((BaseActivity) getHostActivity()).refreshCoinBalance(false);
        }
    }

    private void buyCoinPack(final CoinProduct product) {
        BillingService.launchPurchase(getHostActivity(), product.getProductId(), new BillingService.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String productId, String orderId, String purchaseToken, boolean paid) {
                // A purchase that is reported as unpaid credits nothing and makes no server call.
                if (!paid) {
                    return;
                }
                // The pack is credited only once the game's server has verified the purchase.
                PuzzleApi.verifyInAppPurchase(getContext().getPackageName(), orderId,
                        Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID),
                        productId, purchaseToken, "0", false, new PuzzleApi.ResultCallback() {
                            @Override
                            public void onSuccess(boolean verified) {
                                if (verified) {
                                    // The verification callback may come on any thread, so
                                    // crediting is posted to the main looper, where refreshBalance
                                    // can touch the views.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            creditCoinPack(product);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(Exception exp) {
                                // A failed verification is only logged: the coins are not credited
                                // and the player is shown no message.
                                AppUtils.logInfo("PurchaseDialog", exp.getMessage());
                            }
                        });
            }
        });
    }

    private void creditCoinPack(CoinProduct product) {
        PuzzleListDatabase database = PuzzleListDatabase.initializeWithoutListener(getContext());
        // A flagged pack also removes the ads.
        if (product.isFlagged()) {
            database.addRemoteEntryAt(product.getCoins());
        } else {
            database.removeRemoteEntryAt(product.getCoins());
        }
        // Refreshing after crediting brings up the confirm panel if the new balance now covers the
        // price.
        refreshBalance();
    }

    private void watchVideo() {
        final AdManager adManager = AdManager.getInstance(getHostActivity());
        // Drops callbacks left from an earlier video before registering this listener; the close
        // and error paths clear them again.
        adManager.clearVideoCallbacks();
        adManager.showVideoAd(new AdManager.RewardListener() {
            @Override
            public void onRewarded() {
                // On reward, VIDEO_REWARD_COINS is passed to removeRemoteEntry, and then the
                // panels and the host are updated.
                PuzzleListDatabase.initializeWithoutListener(getContext()).removeRemoteEntry(VIDEO_REWARD_COINS);
                refreshBalance();
                if (listener != null) {
                    listener.onWatchVideo();
                }
            }

            @Override
            public void onRewardedClosed() {
                adManager.clearVideoCallbacks();
            }

            @Override
            public void onError(Exception ex) {
                adManager.clearVideoCallbacks();
            }
        });
    }

    @Override
    public void dismiss() {
        // The base dismissal runs first, so onDismissed is reported once the dialog is already
        // closing.
        super.dismiss();
        if (listener != null) {
            listener.onDismissed();
        }
    }
}
