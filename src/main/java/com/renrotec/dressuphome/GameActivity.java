/*
 * Sets up ActiveAndroid and the billing service when the activity is created, and adds the start
 * fragment only on a fresh start. It then gives the fragments two store calls. Each call runs the
 * billing work in an AsyncTask's background thread and reports the outcome to the caller's
 * callback from onPostExecute, on the UI thread. The billing field is set only in onCreate, so no
 * store call may run before it.
 */
package com.renrotec.dressuphome;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.activeandroid.ActiveAndroid;
import com.android.vending.billing.InAppBillingService;
import com.renrotec.dressuphome.fragments.InitializeFragment;
import com.renrotec.dressuphome.utils.Inventory;
import com.renrotec.dressuphome.utils.Purchase;

import org.json.JSONException;

/**
 * Hosts the start screen and the game, and talks to the store's billing service.
 */
public class GameActivity extends FragmentActivity {

    /**
     * result is false when a purchase record failed to parse; purchases is then an empty
     * Inventory, never null.
     */
    public interface IapQueryCallback {
        void iapQueryComplete(boolean result, Inventory purchases);
    }

    /**
     * success is true exactly when purchase is non-null.
     */
    public interface PurchaseCallback {
        void purshaseComplete(boolean success, Purchase purchase);
    }

    /**
     * Assigned in onCreate; hasIap, queryIapItems and buyItem all dereference it.
     */
    private InAppBillingService billing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActiveAndroid.initialize(this);
        billing = InAppBillingService.getInstance();
        setContentView(R.layout.activity_game);

        // Only on a fresh start: after a restore the fragment manager re-creates its fragments
        // itself, and adding here too would stack a second InitializeFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main, InitializeFragment.newInstance()).commit();
        }
    }

    public boolean hasIap() {
        return billing.isBillingSupported();
    }

    /** Reads the owned items off the UI thread and reports them on it. */
    public void queryIapItems(final IapQueryCallback callback) {
        new AsyncTask<Void, Void, Inventory>() {

            @Override
            protected Inventory doInBackground(Void... params) {
                Inventory inventory = new Inventory();
                // One malformed record aborts the whole query, and the null return tells
                // onPostExecute to report failure.
                try {
                    for (String data : billing.getPurchases()) {
                        inventory.addPurchase(new Purchase(data));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                return inventory;
            }

            @Override
            protected void onPostExecute(Inventory inventory) {
                // Failure still hands over an empty Inventory, so callers can read it without a
                // null check.
                callback.iapQueryComplete(inventory != null,
                        inventory != null ? inventory : new Inventory());
            }
        }.execute();
    }

    /** Buys the item with the given sku; the callback gets the purchase, or null when it failed. */
    public void buyItem(final String sku, final PurchaseCallback callback) {
        new AsyncTask<Void, Void, Purchase>() {

            @Override
            protected Purchase doInBackground(Void... params) {
                // A null answer from the billing service becomes a null result, which
                // onPostExecute reports as no purchase.
                String data = billing.buy(sku);
                try {
                    return data == null ? null : new Purchase(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Purchase purchase) {
                callback.purshaseComplete(purchase != null, purchase);
            }
        }.execute();
    }
}
