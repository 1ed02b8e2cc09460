/*
 * Checks PurchaseDialog in two states. When the balance covers the price, the confirm button
 * reports the item and its price. When it falls short, the confirm panel is hidden and coin packs
 * are offered instead. A pack credits the database only after a paid purchase and a positive
 * answer from the verification server, which a local MockWebServer plays. The database's purchased
 * count is both the starting balance and the figure checked after each pack tap.
 */
package tek.games.net.jigsawpuzzle.ui.components.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.api.PuzzleApi;
import app.billing.BillingService;
import app.puzzle.data.PuzzleListDatabase;
import app.puzzle.data.StoreItem;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDialogTest {

    /**
     * A field holds the puzzle and price from onPurchaseConfirmed, so the listener can write to it
     * and the test can clear it between steps.
     */
    private final Object[] confirmed = new Object[2];

    @Test
    public void confirmsWhenCoinsSufficeAndOtherwiseOffersPacksThatCreditOnlyWhenPaid() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PuzzleListDatabase database = PuzzleListDatabase.initializeWithoutListener(activity);
        int balance = database.getPurchasedCount();
        // The price equals the balance exactly, so the first setup sits on the edge where the
        // coins still suffice.
        StoreItem item = StoreItem.fromJson(new JSONObject().put("uuid", "P1").put("price", balance));
        PurchaseDialog dialog = new PurchaseDialog(activity, new PurchaseDialog.PuzzleBuildListener() {
            @Override
            public void onPurchaseConfirmed(StoreItem puzzle, int price) {
                confirmed[0] = puzzle;
                confirmed[1] = price;
            }

            @Override
            public void onPurchaseCancelled() {
            }

            @Override
            public void onWatchVideo() {
            }

            @Override
            public void onPuzzlesSelected(ArrayList<StoreItem> puzzles) {
            }

            @Override
            public void onDismissed() {
            }
        });
        dialog.setPuzzle(item);
        dialog.setup(balance, R.string.purchase_this_puzzle, false);
        dialog.show();
        dialog.findViewById(R.id.btnConfirmPurchase).performClick();
        assertSame(item, confirmed[0]);
        assertEquals(balance, confirmed[1]);

        confirmed[0] = null;
        // One coin over the balance is enough to hide the confirm panel, and a tap on the hidden
        // button reports nothing.
        dialog.setup(balance + 1, R.string.purchase_this_puzzle, false);
        assertEquals(View.GONE, dialog.findViewById(R.id.pnlConfirmPurchaseHolder).getVisibility());
        dialog.findViewById(R.id.btnConfirmPurchase).performClick();
        assertNull(confirmed[0]);

        RecyclerView packs = dialog.findViewById(R.id.coinPacksList);
        // The list is measured and laid out by hand; without a layout pass,
        // findViewHolderForAdapterPosition would find no holder for position 0.
        packs.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        packs.layout(0, 0, 2000, 300);
        View firstPack = packs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pnlItemHolder);
        firstPack.performClick();
        // No paid purchase was set up, so BillingService answers unpaid and the balance stays the
        // same.
        assertEquals(balance, database.getPurchasedCount());

        // A paid answer credits the pack only after the game's server verifies the purchase.
        MockWebServer server = new MockWebServer();
        // The first verification answer is false and the second true, and the loop below expects
        // no credit and then +1000 in that order.
        server.enqueue(new MockResponse().setBody("false"));
        server.enqueue(new MockResponse().setBody("true"));
        // Port 0 picks any free port, and its URL then becomes the API base.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        PuzzleApi.baseUrl = server.url("/").toString();
        for (int answer = 0; answer < 2; answer++) {
            // launchPurchase clears the paid flag after each purchase, so the flag is set again on
            // every round.
            BillingService.setNextPurchasePaid(true);
            firstPack.performClick();
            // takeRequest blocks until the dialog's verification call arrives, which proves a paid
            // purchase goes to the server.
            assertTrue(server.takeRequest().getPath().startsWith("/verifyInAppPurchase"));
            // The loop polls for up to 40 × 50 ms = 2 s, idling the main looper so that callbacks
            // posted there run; on the false answer it always runs its full length.
            for (int i = 0; i < 40 && database.getPurchasedCount() == balance; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertEquals(answer == 0 ? balance : balance + 1000, database.getPurchasedCount());
        }
        server.shutdown();
        // After the credit the balance is balance + 1000, which covers the price of balance + 1,
        // so the confirm panel shows again.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pnlConfirmPurchaseHolder).getVisibility());
    }
}
