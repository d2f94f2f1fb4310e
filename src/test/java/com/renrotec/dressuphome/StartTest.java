/*
 * Tests start-up. The first start loads a 30-item catalogue into the database and sets the
 * firstRun preference to false, while a later start reads the items from the database. The start
 * screen offers play and restore buttons, which the game_actions view hides when billing is
 * unsupported. The intro video dialog, tagged Intro, lets the game start once the video is
 * prepared and closes when it completes. A timer starts the game and dismisses a silent intro
 * after five seconds. Restore marks only the items that billing reports as owned.
 */
package com.renrotec.dressuphome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.VideoView;

import com.activeandroid.query.Select;
import com.android.vending.billing.InAppBillingService;
import com.renrotec.dressuphome.model.Item;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class StartTest extends GameTestBase {

    @After
    public void restoreBilling() {
        // The billing instance is static, so each test's replacement is undone here.
        InAppBillingService.setInstance(new InAppBillingService());
    }

    @Test
    public void firstStartLoadsCatalogueThenLaterStartReadsDatabase() throws Exception {
        assertNotNull(startGame());
        assertEquals(30, new Select().from(Item.class).execute().size());
        assertFalse(activity.getSharedPreferences("properties", Context.MODE_PRIVATE).getBoolean("firstRun", true));

        // Later start: the items come from the database.
        new Select().from(Item.class).where("name = ?", "mouth02").<Item>executeSingle().delete();
        controller.pause().stop().destroy();
        assertNotNull(startGame());
        assertEquals(29, new Select().from(Item.class).execute().size());
        assertEquals(View.VISIBLE, view(R.id.tabs).getVisibility());
    }

    @Test
    public void withoutBillingTheGameStartsAtOnce() throws Exception {
        // With billing unsupported the intro appears without any button being tapped, and
        // game_actions is GONE.
        InAppBillingService.setInstance(new InAppBillingService() {
            @Override
            public boolean isBillingSupported() {
                return false;
            }
        });
        startActivity();
        waitForIntro();
        assertEquals(View.GONE, view(R.id.game_actions).getVisibility());
    }

    @Test
    public void introReportsStartAndEnd() throws Exception {
        tapStartAction(R.id.play);
        VideoView video = (VideoView) intro().getDialog().findViewById(R.id.video);
        // onPrepared is fired through the shadow VideoView: the game fragment must exist while the
        // intro is still showing, and only onCompletion closes it.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        settle();
        assertNotNull(gameFragment());
        assertNotNull(intro());

        shadowOf(video).getOnCompletionListener().onCompletion(null);
        settle();
        assertNull(intro());
    }

    @Test
    public void watchdogStartsGameAndDismissesSilentIntro() throws Exception {
        tapStartAction(R.id.play);
        // The video never reports; after 4 seconds there is still no game, and one more second (5
        // in all) starts it and removes the intro.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(gameFragment());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        settle();
        assertNotNull(gameFragment());
        assertNull(intro());
    }

    @Test
    public void restoreMarksOwnedItemsPurchasedThenStarts() throws Exception {
        InAppBillingService.setInstance(new InAppBillingService() {
            @Override
            public List<String> getPurchases() {
                // Billing reports one owned product, shirt02, so only that item becomes purchased
                // and mouth02 stays locked.
                return Arrays.asList("{\"productId\":\"shirt02\",\"orderId\":\"1\"}");
            }
        });
        tapStartAction(R.id.restore_iap);
        waitForIntro();
        assertTrue(new Select().from(Item.class).where("name = ?", "shirt02").<Item>executeSingle().isPurchased);
        assertFalse(new Select().from(Item.class).where("name = ?", "mouth02").<Item>executeSingle().isPurchased);
    }

    @Test
    public void restoreWithNothingOwnedStartsTheGame() throws Exception {
        tapStartAction(R.id.restore_iap);
        waitForIntro();
        // The default billing service owns nothing, so after restore no item row has isPurchased =
        // 1.
        assertEquals(0, new Select().from(Item.class).where("isPurchased = 1").execute().size());
    }

    /** Starts the activity and taps the start screen's button once it shows. */
    private void tapStartAction(int id) throws Exception {
        startActivity();
        // The button is looked up before it shows, then clicked only once isShown is true.
        final View button = view(id);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return button.isShown();
            }
        });
        button.performClick();
        settle();
    }

    private void waitForIntro() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return intro() != null;
            }
        });
    }

    private DialogFragment intro() {
        // The intro is found by its fragment tag; null means it is not showing.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Intro");
    }
}
