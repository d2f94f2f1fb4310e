/*
 * Checks in-app purchases from the item palette. A replaceable InAppBillingService decides each
 * purchase: with the default service, tapping a paid item ends in an error dialog. A service whose
 * buy returns a purchase record lets the item be marked purchased, unlocked and sent to the server
 * at the next sync. The billing instance is set through a static call, so restoreBilling puts a
 * plain service back after every test, and a test's own service cannot reach the next one.
 */
package com.renrotec.dressuphome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.activeandroid.query.Select;
import com.android.vending.billing.InAppBillingService;
import com.renrotec.dressuphome.model.Item;

import org.junit.After;
import org.junit.Test;

import java.util.concurrent.Callable;

public class PurchaseTest extends GameTestBase {

    @After
    public void restoreBilling() {
        InAppBillingService.setInstance(new InAppBillingService());
    }

    @Test
    public void paidItemIsLockedAndTheStoreRefusesIt() throws Exception {
        startGame();
        // The R.id.top view shown on the mouth02 cell is what these tests treat as the lock; after
        // a purchase it is expected to be GONE.
        assertEquals(View.VISIBLE, cell("mouth02").findViewById(R.id.top).getVisibility());
        tapEntry(R.id.palette_items, "mouth02");
        assertPurchaseError(R.string.purchase_item_error);
    }

    @Test
    public void itemWithoutStoreIdGivesTheGenericError() throws Exception {
        startGame();
        // hair02 is reached only after the Hair menu is opened, so the palette lists its items.
        tapEntry(R.id.menus, "Hair");
        tapEntry(R.id.palette_items, "hair02");
        assertPurchaseError(R.string.purchase_generic_error);
    }

    @Test
    public void purchaseThatSucceedsUnlocksAndStoresTheItem() throws Exception {
        buyMouth02();
        assertEquals(View.GONE, cell("mouth02").findViewById(R.id.top).getVisibility());
        assertEquals(null, errorMessage());
    }

    @Test
    public void boughtItemReachesTheServerAtTheNextSync() throws Exception {
        String token = createAccount("anna", "secret1");
        buyMouth02();
        restartAsSavedUserAndSync(token);
        assertTrue(SERVER.owns("anna", "Appearance", 102));
    }

    private void buyMouth02() throws Exception {
        // The fake store answers every buy with a purchase JSON that echoes the requested sku as
        // productId and has orderId 7.
        InAppBillingService.setInstance(new InAppBillingService() {
            @Override
            public String buy(String sku) {
                return "{\"productId\":\"" + sku + "\",\"orderId\":\"7\"}";
            }
        });
        startGame();
        tapEntry(R.id.palette_items, "mouth02");
        // The purchase is applied asynchronously, so the test waits for the mouth02 row to have
        // isPurchased = 1 rather than checking at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new Select().from(Item.class).where("name = ?", "mouth02").and("isPurchased = 1")
                        .executeSingle() != null;
            }
        });
    }

    private View cell(String name) {
        GridView palette = (GridView) view(R.id.palette_items);
        // The view is built fresh by the adapter from its current data (convertView null), at the
        // position the name has in the palette's name list.
        return palette.getAdapter().getView(names(R.id.palette_items).indexOf(name), null, palette);
    }

    private void assertPurchaseError(int message) throws Exception {
        // Waits for the error, then requires both the expected text and a showing
        // ErrorDialogFragment.
        waitForError();
        assertEquals(activity.getString(message), errorMessage());
        assertNotNull(dialog("ErrorDialogFragment"));
    }
}
