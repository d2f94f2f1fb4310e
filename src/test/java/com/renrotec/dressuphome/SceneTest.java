/*
 * Tests saving, loading, deleting and syncing scenes through the save and load buttons and their
 * dialogs, checked against UserScene rows and the fake SERVER. The helpers build on one another:
 * signedIn creates an account, starts the game, signs in, waits for the first sync and closes the
 * item-of-the-day dialog. saveAs fills the save dialog, and waitForScene waits for the wait dialog
 * to close and the row to exist. openSceneList opens the load list and waits for an exact row
 * count. A sync is run by signing in or, through restartAndSync, by restarting the activity, which
 * the offline and delete tests need to see pending changes sent.
 */
package com.renrotec.dressuphome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.renrotec.dressuphome.model.UserModel;
import com.renrotec.dressuphome.model.UserScene;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Callable;

public class SceneTest extends GameTestBase {

    @Test
    public void saveNeedsASignedInUserAndAName() throws Exception {
        signedIn();
        userAction(R.id.logout);
        // After logout the save button must give the login error; the dialog is dismissed so later
        // dialog lookups do not find it again.
        tap(R.id.save_scene);
        assertEquals(activity.getString(R.string.login_error), errorMessage());
        dialog("ErrorDialogFragment").dismiss();

        signIn("anna", "secret1");
        waitForSync();
        // An empty name is refused with model_name_too_short, and no row with that empty name is
        // written.
        saveAs("");
        assertEquals(activity.getString(R.string.model_name_too_short_error), errorMessage());
        assertEquals(0, new Select().from(UserScene.class).where("name = ?", "").execute().size());
    }

    @Test
    public void saveStoresSceneAndPictureLocallyAndOnServerAndATakenNameAsksToOverwrite() throws Exception {
        UserScene scene = savedWithEyes02("Mine");
        assertFalse(scene.notSubmittedOnTheServer);
        assertTrue(new File(scene.photoPath.substring("file://".length())).length() > 0);
        JSONObject stored = SERVER.getScenes("anna").get(scene.itemId);
        // The server copy keeps the chosen items in AppearanceItems; the test reads the second
        // entry's itemId.
        assertEquals(121, stored.getJSONArray("AppearanceItems").getJSONObject(1).getLong("itemId"));

        // A second save under a taken name opens the duplicate dialog naming it; after overwrite,
        // the server and the device each still hold exactly one "Mine".
        saveAs("Mine");
        DialogFragment duplicate = dialog("DupSceneDialogFragment");
        assertTrue(((TextView) duplicate.getDialog().findViewById(R.id.message)).getText().toString().contains("Mine"));
        overwrite();
        assertEquals(1, SERVER.getScenes("anna").size());
        assertEquals(1, new Select().from(UserScene.class).where("name = ?", "Mine").execute().size());
    }

    @Test
    public void sceneSavedInTheGameIsListedWithItsDateAndLoadsBackFromTheServer() throws Exception {
        long id = savedWithEyes02("Garden").itemId;
        // Switching to eyes01 first makes the later load visibly change the eyes back to eyes02.
        tapEntry(R.id.palette_items, "eyes01");
        // A scene the device no longer holds comes from the server.
        new Select().from(UserModel.class).where("itemId = ?", id).<UserModel>executeSingle().delete();
        ListView list = openSceneList(1);
        assertEquals("Garden", ((UserScene) list.getAdapter().getItem(0)).name);
        // The date text of row 0 is read from a view the adapter builds anew; passing it as the
        // message shows the text if the year check fails.
        String date = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.listview_subtext)).getText().toString();
        assertTrue(date, date.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        loadFirst(list, "eyes02");
    }

    @Test
    public void loadShowsTheVersionSavedLast() throws Exception {
        // Saves eyes02 as Mine, loads it, overwrites Mine with eyes01, then changes the eyes to
        // eyes02, so a load showing eyes01 proves the later overwrite is what gets loaded.
        savedWithEyes02("Mine");
        loadFirst(openSceneList(1), "eyes02");
        tapEntry(R.id.palette_items, "eyes01");
        saveAs("Mine");
        overwrite();
        tapEntry(R.id.palette_items, "eyes02");
        loadFirst(openSceneList(1), "eyes01");
    }

    @Test
    public void aSaveUnderANewNameLeavesTheSceneSavedBeforeIt() throws Exception {
        signedIn();
        // The Floor menu is used only after homeButton, and the loaded floor is later read from
        // the room_a view.
        view(R.id.homeButton).performClick();
        settle();
        tapEntry(R.id.menus, "Floor");
        tapEntry(R.id.palette_items, "floor02");
        saveAs("Rose");
        waitForScene("Rose");
        tapEntry(R.id.palette_items, "floor01");
        saveAs("Tide");
        waitForScene("Tide");
        // Rose, with her room, loads from the device.
        SERVER.setDown(true);
        // Both scenes must be listed before row 0 is tapped; with the server down, floor02 can
        // come only from the device's copy of Rose.
        openSceneList(2).performItemClick(null, 0, 0);
        waitForImage((ImageView) view(R.id.room_a).findViewById(R.id.floor), "file:///android_asset/Room/Floor/floor02.png");
    }

    @Test
    public void sceneThatCantBeHadShowsItsError() throws Exception {
        signedIn();
        // A scene row with itemId 999 and no model row behind it; the load must fail with
        // model_not_found and store no model in its place.
        UserScene lost = new UserScene();
        lost.name = "Lost";
        lost.itemId = 999;
        lost.save();
        // The server no longer has it: nothing is stored in its place.
        openSceneList(1).performItemClick(null, 0, 0);
        waitForError();
        assertEquals(activity.getString(R.string.model_not_found), errorMessage());
        assertNull(new Select().from(UserModel.class).where("itemId = ?", 999).executeSingle());
        dialog("ErrorDialogFragment").dismiss();
        // The error dialog is dismissed and settled before the list is opened again; the second
        // load, with the server down, must give the same error.
        settle();
        ListView list = openSceneList(1);
        SERVER.setDown(true);
        list.performItemClick(null, 0, 0);
        waitForError();
        assertEquals(activity.getString(R.string.model_not_found), errorMessage());
    }

    @Test
    public void deletedSceneLeavesTheListAndTheServerAtTheNextSync() throws Exception {
        serverScene(createAccount("anna", "secret1"), "Garden");
        signedIn();
        ListView list = openSceneList(1);
        ((CheckBox) dialog("ListDialogFragment").getDialog().findViewById(R.id.edit)).setChecked(true);
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete_item).performClick();
        assertEquals(0, list.getAdapter().getCount());
        UserScene scene = new Select().from(UserScene.class).where("name = ?", "Garden").executeSingle();
        assertTrue(scene.deleted && scene.notSubmittedOnTheServer);
        // Closing and reopening the list with zero rows expected shows the deleted row is no
        // longer listed.
        dialog("ListDialogFragment").getDialog().findViewById(R.id.back).performClick();
        openSceneList(0);

        restartAndSync();
        assertTrue(SERVER.getScenes("anna").isEmpty());
    }

    @Test
    public void sceneSavedWhileServerIsDownIsSentAtTheNextSync() throws Exception {
        signedIn();
        SERVER.setDown(true);
        saveAs("Offline");
        // A save while the server is down still stores the row, flagged as not submitted.
        UserScene scene = waitForScene("Offline");
        assertTrue(scene.notSubmittedOnTheServer);
        SERVER.setDown(false);

        // After the restart the sync sends the scene; the device still holds a single row with the
        // flag cleared, so the sync updates that row and does not add a second one.
        restartAndSync();
        Map<Long, JSONObject> scenes = SERVER.getScenes("anna");
        assertEquals(1, scenes.size());
        assertEquals("Offline", scenes.values().iterator().next().getString("Name"));
        UserScene sent = new Select().from(UserScene.class).where("name = ?", "Offline").executeSingle();
        assertEquals(1, new Select().from(UserScene.class).execute().size());
        assertFalse(sent.notSubmittedOnTheServer);
    }

    @Test
    public void syncKeepsTheNewerOfTwoScenesOfOneName() throws Exception {
        // Each name exists on the server and on the device, with local ids 501 and 502 and dates
        // 2025 and 2027. After the sign-in sync, Older carries the server's id and Newer keeps
        // 502. The check at 255 makes sure the server's id for Newer differs from 502, so that
        // check tells the two copies apart.
        String cookie = createAccount("anna", "secret1");
        long older = serverScene(cookie, "Older");
        long newer = serverScene(cookie, "Newer");
        startGame();
        localScene("Older", 501, "2025-01-01T00:00:00.000");
        localScene("Newer", 502, "2027-01-01T00:00:00.000");
        signIn("anna", "secret1");
        waitForSync();
        assertEquals(older, new Select().from(UserScene.class).where("name = ?", "Older").<UserScene>executeSingle().itemId);
        assertEquals(502, new Select().from(UserScene.class).where("name = ?", "Newer").<UserScene>executeSingle().itemId);
        assertTrue(newer != 502);
    }

    private void signedIn() throws Exception {
        createAccount("anna", "secret1");
        startGame();
        signIn("anna", "secret1");
        waitForSync();
        // The item-of-the-day dialog is expected after the sign-in sync and closed with its
        // negative button, so later dialog lookups see only their own dialogs.
        dialog("ItemOfTheDayDialogFragment").getDialog().findViewById(R.id.negative).performClick();
        settle();
    }

    private void saveAs(String name) throws Exception {
        tap(R.id.save_scene);
        // Types the name into the model_name field of the save dialog and taps its positive
        // button.
        fillAndTap("SaveDialogFragment", R.id.positive, new int[] {R.id.model_name}, name);
    }

    private UserScene savedWithEyes02(String name) throws Exception {
        signedIn();
        tapEntry(R.id.menus, "Eyes");
        tapEntry(R.id.palette_items, "eyes02");
        saveAs(name);
        return waitForScene(name);
    }

    /** Answers Yes to overwrite the scene of the same name. */
    private void overwrite() throws Exception {
        dialog("DupSceneDialogFragment").getDialog().findViewById(R.id.positive).performClick();
        // Overwriting shows a wait dialog; the test goes on only once it is gone.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog("WaitDialogFragment") == null;
            }
        });
    }

    private void loadFirst(ListView list, String eyes) throws Exception {
        // Taps row 0, waits for the zoomed eyes image to show the given eyes' asset, then waits
        // for both the list and the wait dialog to close, so the next step starts from a clear
        // screen.
        list.performItemClick(null, 0, 0);
        waitForImage((ImageView) view(R.id.eyes_zoom), "file:///android_asset/Appearance/Eyes/" + eyes + "Zoom.png");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog("ListDialogFragment") == null && dialog("WaitDialogFragment") == null;
            }
        });
    }

    private UserScene waitForScene(final String name) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The row alone is not enough: the wait dialog must also be gone, so the save,
                // server work included, has finished before the row is read back.
                return dialog("WaitDialogFragment") == null
                        && new Select().from(UserScene.class).where("name = ?", name).executeSingle() != null;
            }
        });
        return new Select().from(UserScene.class).where("name = ?", name).executeSingle();
    }

    private ListView openSceneList(final int rows) throws Exception {
        tap(R.id.load_scene);
        final ListView list = (ListView) dialog("ListDialogFragment").getDialog().findViewById(R.id.scene_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The count must match exactly, so a list with too many rows also keeps the test
                // waiting.
                return list.getAdapter().getCount() == rows;
            }
        });
        return list;
    }

    private void restartAndSync() throws Exception {
        // The running activity is torn down through the controller before startGame, so the new
        // start performs the sync.
        controller.pause().stop().destroy();
        startGame();
        waitForSync();
    }

    /**
     * Writes a scene row directly, without the UI, with LastChangedDate in the form
     * yyyy-MM-ddTHH:mm:ss.SSS, for the sync to compare against the server's copy.
     */
    private static void localScene(String name, long id, String date) {
        UserScene scene = new UserScene();
        scene.name = name;
        scene.itemId = id;
        scene.LastChangedDate = date;
        scene.save();
    }
}
