/*
 * Stand-in for the Google Play in-app billing service (no store here): billing is supported, the
 * user owns nothing and every purchase is refused. Purchases are JSON texts with productId,
 * orderId and purchaseToken, as the store hands them out.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService {

    private static InAppBillingService instance = new InAppBillingService();

    public static InAppBillingService getInstance() {
        return instance;
    }

    /** Puts another service in place; only test code hands in one that answers paid. */
    public static void setInstance(InAppBillingService service) {
        instance = service;
    }

    public boolean isBillingSupported() {
        return true;
    }

    /** The purchase data of every item the user owns. */
    public List<String> getPurchases() {
        return new ArrayList<String>();
    }

    /** The purchase data of the bought item, or null when the purchase is refused. */
    public String buy(String sku) {
        return null;
    }
}
