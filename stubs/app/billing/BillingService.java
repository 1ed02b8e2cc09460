package app.billing;

import android.app.Activity;

import java.util.UUID;

/**
 * Stand-in for the store's in-app billing service (Play Billing is not served): every purchase
 * answers unpaid, unless a test's own call to setNextPurchasePaid(true) made the next answer paid.
 * A paid answer carries an order id and a purchase token for the game's server to verify.
 */
public class BillingService {

    public interface PurchaseListener {
        void onPurchaseFinished(String productId, String orderId, String purchaseToken, boolean paid);
    }

    private static boolean nextPurchasePaid = false;

    public static void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    public static void launchPurchase(Activity activity, String productId, PurchaseListener listener) {
        boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        listener.onPurchaseFinished(productId, paid ? UUID.randomUUID().toString() : null,
                paid ? UUID.randomUUID().toString() : null, paid);
    }
}
