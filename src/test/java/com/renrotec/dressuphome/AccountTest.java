/*
 * Drives the account flows through the game's own dialogs against the GameServer that GameTestBase
 * starts: register, sign in, the start-up sync with saved credentials, logout and the item of the
 * day. Each test begins from the server reset in the base's @Before. It builds any account or
 * server scene it needs directly with createAccount and serverScene, then starts the activity and
 * acts only through views and dialogs. Results are read from the user label, from the
 * ActiveAndroid tables through Select, from the "properties" preferences and from the server's
 * record of what a user owns.
 */
package com.renrotec.dressuphome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.activeandroid.query.Select;
import com.renrotec.dressuphome.model.Item;
import com.renrotec.dressuphome.model.UserModel;
import com.renrotec.dressuphome.model.UserScene;

import org.junit.Test;

import java.util.concurrent.Callable;

public class AccountTest extends GameTestBase {

    /**
     * The register dialog's text fields in the order fillAndTap fills them: name, password,
     * confirmation.
     */
    private static final int[] REGISTER_FIELDS = {R.id.username, R.id.password, R.id.confirm};

    @Test
    public void registerCreatesAccountThenSyncs() throws Exception {
        startGame();
        userAction(R.id.regisgter);
        fillAndTap("RegisterDialogFragment", R.id.positive, REGISTER_FIELDS, "anna", "secret1", "secret1");
        // The sync is over once the item of the day is offered, so hair03 must already be in the
        // Item table by the next assertions.
        waitForSync();
        assertEquals("anna", label());
        assertNotNull(new Select().from(Item.class).where("name = ?", "hair03").executeSingle());
        assertEquals("anna", prefs().getString("username", ""));
    }

    @Test
    public void registerErrors() throws Exception {
        createAccount("anna", "secret1");
        startGame();
        // The account created first makes the same name fail with the user-exists message.
        assertEquals(activity.getString(R.string.user_exists_error), registerError("anna", "secret1", "secret1"));
        assertEquals(activity.getString(R.string.password_too_short_error), registerError("bob", "abc", "abc"));
        // The mismatch message is a literal, not a resource, and registerError leaves its dialog
        // open, so the header read next comes from that same still-open dialog.
        assertEquals("Passwords do not match", registerError("bob", "secret1", "secret2"));
        assertEquals(activity.getString(R.string.generic_error),
                ((TextView) dialog("ErrorDialogFragment").getDialog().findViewById(R.id.header)).getText().toString());
        // No attempt signed anyone in, so the label still shows the disconnected text.
        assertEquals(activity.getString(R.string.disconnected), label());
    }

    @Test
    public void signInImportsItemsScenesAndImages() throws Exception {
        String token = createAccount("anna", "secret1");
        // The scene exists only on the server before the game starts, so finding it locally proves
        // the sign-in sync imported it.
        long sceneId = serverScene(token, "Garden");
        startGame();
        signIn("anna", "secret1");
        waitForSync();
        assertEquals("anna", label());
        UserScene scene = new Select().from(UserScene.class).where("name = ?", "Garden").executeSingle();
        // The local scene keeps the server's id in itemId, which is also the key of its UserModel.
        assertEquals(sceneId, scene.itemId);
        UserModel model = new Select().from(UserModel.class).where("itemId = ?", sceneId).executeSingle();
        // serverScene sends AppearanceItems [{itemId:121}], so the imported model's eyesColor
        // holds that id.
        assertEquals(121, model.eyesColor);
        // serverScene posts three identical rooms; rooms(true) must return all three.
        assertEquals(3, model.rooms(true).size());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Item hair = new Select().from(Item.class).where("name = ?", "hair03").and("zoomName IS NOT NULL").executeSingle();
                return hair != null && new java.io.File(hair.zoomName.substring("file://".length())).exists();
            }
        });
    }

    @Test
    public void signInErrors() throws Exception {
        createAccount("anna", "secret1");
        startGame();
        signIn("anna", "wrong-password");
        waitForError();
        assertEquals(activity.getString(R.string.invalid_credentials_error), errorMessage());
        // The first dialog must go before the next attempt: while it is shown, errorMessage is not
        // null and waitForError would return at once.
        dialog("ErrorDialogFragment").getDialog().findViewById(R.id.close).performClick();
        settle();

        SERVER.setDown(true);
        signIn("anna", "secret1");
        waitForError();
        assertEquals(activity.getString(R.string.generic_error),
                ((TextView) dialog("ErrorDialogFragment").getDialog().findViewById(R.id.header)).getText().toString());
        // A failed sign-in saves no username.
        assertEquals("", prefs().getString("username", ""));
    }

    @Test
    public void savedUserSyncsAtStartSendingUnsentItems() throws Exception {
        createAccount("anna", "secret1");
        startGame();
        Item shirt = new Select().from(Item.class).where("name = ?", "shirt02").executeSingle();
        // Purchased but not yet submitted marks the shirt as pending; only the next start's sync
        // can send it.
        shirt.isPurchased = true;
        shirt.notSubmittedOnTheServer = true;
        shirt.save();
        // The token stored at the last session has expired since: the start's login gives a new one.
        restartAsSavedUserAndSync(".ASPXAUTH=expired");
        assertEquals("anna", label());
        // Checked on the server side, so this holds only if the start sync pushed the pending
        // item.
        assertTrue(SERVER.owns("anna", "Dress", 306));
    }

    @Test
    public void leavingTheGameWhileTheStartSyncRunsDoesNotCrash() throws Exception {
        createAccount("anna", "secret1");
        startGame();
        prefs().edit().putString("username", "anna").putString("password", "secret1").commit();
        // A one-element array, so the anonymous handler can hand the error back to the test.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions no handler catches on any thread reach this default handler, so a crash in
        // the sync's late callbacks is recorded instead of lost.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable error) {
                crash[0] = error;
            }
        });
        try {
            // The server answers the start's login only once the game is gone.
            synchronized (SERVER) {
                controller.pause().stop().destroy();
                // startGame with the saved credentials in the preferences launches the login sync;
                // the second destroy happens before the lock is released.
                startGame();
                controller.pause().stop().destroy();
            }
            // Gives a late crash up to 100 × 20 ms = 2 s to surface, stopping early once one is
            // recorded.
            for (int i = 0; i < 100 && crash[0] == null; i++) {
                Thread.sleep(20);
            }
        } finally {
            // Restored in finally so later tests keep the normal handler even if this one fails.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertNull(crash[0]);
    }

    @Test
    public void logoutClearsCredentialsAndData() throws Exception {
        String token = createAccount("anna", "secret1");
        serverScene(token, "Garden");
        startGame();
        signIn("anna", "secret1");
        waitForSync();
        // Logout's effects are asynchronous, so the test waits for the label to show the
        // disconnected text before checking storage.
        userAction(R.id.logout);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getString(R.string.disconnected).equals(label());
            }
        });
        assertEquals("", prefs().getString("username", ""));
        assertEquals("", prefs().getString("token", ""));
        assertEquals(0, new Select().from(UserScene.class).execute().size());
        // hair03 arrived with the account's data and must be gone, while hair01, present before
        // any sign-in, remains.
        assertNull(new Select().from(Item.class).where("name = ?", "hair03").executeSingle());
        assertNotNull(new Select().from(Item.class).where("name = ?", "hair01").executeSingle());
    }

    @Test
    public void itemOfTheDayIsStoredAppliedAndSubmitted() throws Exception {
        signedInWithItemOfTheDay();
        // The sync downloads the item's images first.
        waitForNecklaceImage();
        acceptItemOfTheDay();
        // Accepting switches the tab animator to child 2, the dress-up tab.
        assertEquals(2, ((ViewAnimator) view(R.id.tabs)).getDisplayedChild());
        waitForOwnedNecklace();
        Item necklace = new Select().from(Item.class).where("name = ?", "necklace02").executeSingle();
        assertTrue(necklace.isFree && necklace.isPurchased);
        waitForImage((ImageView) view(R.id.necklace), necklace.imageName);
        // The palette holds the accepted item: choosing it again needs no purchase.
        tapEntry(R.id.palette_items, "necklace02");
        // No error dialog after tapping the owned necklace.
        assertNull(errorMessage());
    }

    @Test
    public void itemOfTheDayAcceptedBeforeItsPictureArrivesStaysFreeAndPurchased() throws Exception {
        signedInWithItemOfTheDay();
        // Accepting right after the sync, before waiting for the image, races the acceptance
        // against the download.
        acceptItemOfTheDay();
        waitForOwnedNecklace();
        waitForNecklaceImage();
        // Once both are done and the queue has settled, no necklace02 row may have lost isFree or
        // isPurchased.
        settle();
        assertNull(new Select().from(Item.class).where("name = ?", "necklace02").and("isFree = 0 OR isPurchased = 0")
                .executeSingle());
    }

    @Test
    public void itemOfTheDayAcceptedWhileTheServerIsDownIsSentAtTheNextSync() throws Exception {
        signedInWithItemOfTheDay();
        waitForNecklaceImage();
        // The server goes down after the image arrived, so only the submission fails.
        SERVER.setDown(true);
        acceptItemOfTheDay();
        // The local row still turns free even though the submission failed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new Select().from(Item.class).where("name = ?", "necklace02").and("isFree = 1").executeSingle() != null;
            }
        });
        SERVER.setDown(false);
        controller.pause().stop().destroy();
        // A fresh start with the server back up must deliver the pending ownership.
        startGame();
        waitForOwnedNecklace();
    }

    /**
     * Leaves the item-of-the-day dialog open, since waitForSync returns only once it is shown.
     */
    private void signedInWithItemOfTheDay() throws Exception {
        createAccount("anna", "secret1");
        startGame();
        signIn("anna", "secret1");
        waitForSync();
    }

    private void acceptItemOfTheDay() throws Exception {
        dialog("ItemOfTheDayDialogFragment").getDialog().findViewById(R.id.positive).performClick();
        settle();
    }

    private void waitForNecklaceImage() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new Select().from(Item.class).where("name = ?", "necklace02").and("imageName IS NOT NULL")
                        .executeSingle() != null;
            }
        });
    }

    /**
     * Polls the server's record, because the submission runs in the background after the tap.
     */
    private void waitForOwnedNecklace() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SERVER.owns("anna", "Dress", 308);
            }
        });
    }

    /**
     * Opens registration from the user dialog, submits the three texts and returns the error
     * shown; the dialog is closed for every message except the mismatch, which the caller goes on
     * to inspect.
     */
    private String registerError(String name, String password, String confirm) throws Exception {
        userAction(R.id.regisgter);
        fillAndTap("RegisterDialogFragment", R.id.positive, REGISTER_FIELDS, name, password, confirm);
        waitForError();
        String message = errorMessage();
        if (!"Passwords do not match".equals(message)) {
            dialog("ErrorDialogFragment").getDialog().findViewById(R.id.close).performClick();
            settle();
        }
        return message;
    }

    private String label() {
        return ((TextView) view(R.id.current_user)).getText().toString();
    }

    /**
     * The same "properties" file that restartAsSavedUserAndSync writes.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("properties", Context.MODE_PRIVATE);
    }
}
