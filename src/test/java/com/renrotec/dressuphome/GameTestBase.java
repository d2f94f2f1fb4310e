package com.renrotec.dressuphome;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrotec.dressuphome.adapters.ItemMenuAdapter;
import com.renrotec.dressuphome.fragments.GameFragment;
import com.renrotec.dressuphome.model.Item;
import com.renrotec.dressuphome.net.RegisterRequest;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Starts the game as the program joins it, against the stand-in server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

    protected static final GameServer SERVER;

    static {
        try {
            SERVER = new GameServer(new File("src/main/assets/items.json"));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("dressuphome.host", SERVER.getHost());
    }

    protected ActivityController<GameActivity> controller;

    protected GameActivity activity;

    @Before
    public void resetServer() {
        SERVER.reset();
    }

    /** Lets the downloads that a sync started end, so that none runs on into the next test's database. */
    @After
    public void endBackgroundWork() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
            }
        });
    }

    /**
     * Runs the main looper until the condition holds, while background work goes on. The clock
     * moves on a little each round, for work that waits on it (Picasso delivers in batches).
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Lets queued and background work settle for a while. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    protected GameActivity startActivity() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the game, taps Play, lets the intro watchdog fire and returns the game screen. */
    protected GameFragment startGame() throws Exception {
        startActivity();
        final View play = activity.findViewById(R.id.play);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return play.isShown();
            }
        });
        play.performClick();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return gameFragment() != null && gameFragment().getView() != null;
            }
        });
        settle();
        return gameFragment();
    }

    /** Saves anna's credentials as a signed-in user's, starts the game again and waits for its sync. */
    protected void restartAsSavedUserAndSync(String token) throws Exception {
        activity.getSharedPreferences("properties", Context.MODE_PRIVATE).edit().putString("username", "anna")
                .putString("password", "secret1").putString("token", token).commit();
        controller.pause().stop().destroy();
        startGame();
        waitForSync();
    }

    protected GameFragment gameFragment() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main);
        return fragment instanceof GameFragment ? (GameFragment) fragment : null;
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected void tap(int id) throws Exception {
        view(id).performClick();
        settle();
    }

    /** Taps the entry of the list or grid whose name (a menu's word or an item's name) is given. */
    protected void tapEntry(int listId, String name) throws Exception {
        AdapterView<?> list = (AdapterView<?>) view(listId);
        int position = names(listId).indexOf(name);
        assertTrue(name + " in " + names(listId), position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** The names of a menu's entries or of the palette's items. */
    protected List<String> names(int listId) {
        AdapterView<?> list = (AdapterView<?>) view(listId);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object entry = list.getAdapter().getItem(i);
            names.add(entry instanceof Item ? ((Item) entry).name : ((ItemMenuAdapter.ItemCategory) entry).name);
        }
        return names;
    }

    protected DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected void waitForError() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return errorMessage() != null;
            }
        });
    }

    /** The message of the error dialog on screen, or null. */
    protected String errorMessage() {
        DialogFragment error = dialog("ErrorDialogFragment");
        return error == null ? null
                : ((TextView) error.getDialog().findViewById(R.id.message)).getText().toString();
    }

    /** Waits until the image view shows the colour of the image at the URI (asset, file or resource). */
    protected static void waitForImage(final ImageView image, String uri) throws Exception {
        final int colour = colourOf(uri);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == colour;
            }
        });
    }

    protected static int colourOf(String uri) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String asset = "file:///android_asset/";
        if (uri.startsWith(asset)) {
            InputStream stream = context.getAssets().open(uri.substring(asset.length()));
            int colour = BitmapFactory.decodeStream(stream).getPixel(0, 0);
            stream.close();
            return colour;
        } else if (uri.startsWith("file://")) {
            InputStream stream = new FileInputStream(uri.substring("file://".length()));
            int colour = BitmapFactory.decodeStream(stream).getPixel(0, 0);
            stream.close();
            return colour;
        }
        return BitmapFactory.decodeResource(context.getResources(),
                Integer.parseInt(uri.substring(uri.lastIndexOf('/') + 1))).getPixel(0, 0);
    }

    /** Fills the dialog's text fields, in the order given by ids, and taps the button. */
    protected void fillAndTap(String tag, int button, int[] ids, String... texts) throws Exception {
        Dialog dialog = dialog(tag).getDialog();
        for (int i = 0; i < ids.length; i++) {
            ((TextView) dialog.findViewById(ids[i])).setText(texts[i]);
        }
        dialog.findViewById(button).performClick();
        settle();
    }

    /** Taps an action of the user dialog that the user label opens. */
    protected void userAction(int action) throws Exception {
        tap(R.id.current_user);
        dialog("UserActionDialogFragment").getDialog().findViewById(action).performClick();
        settle();
    }

    protected void signIn(String name, String password) throws Exception {
        userAction(R.id.login);
        fillAndTap("SignInDialogFragment", R.id.positive, new int[] {R.id.username, R.id.password}, name, password);
    }

    /** Waits until the sync is over: the item of the day is offered and nothing is waited for. */
    protected void waitForSync() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog("ItemOfTheDayDialogFragment") != null && dialog("WaitDialogFragment") == null
                        && dialog("ListDialogFragment") == null;
            }
        });
    }

    /** Creates an account on the server through the game's own request; returns the auth cookie. */
    protected static String createAccount(String name, String password) {
        return new RegisterRequest().executeSync(name, password, password)
                .optString("AuthToken");
    }

    /** Puts a scene on the server for the user with the auth cookie; returns its id. */
    protected static long serverScene(String token, String name) throws Exception {
        HttpURLConnection request = (HttpURLConnection) new URL(SERVER.getHost() + "/Api/UserSuite/UpdateUserSuite").openConnection();
        request.setRequestProperty("Cookie", token);
        request.setDoOutput(true);
        request.setRequestMethod("POST");
        OutputStreamWriter writer = new OutputStreamWriter(request.getOutputStream());
        String room = "{\"RoomItems\":[{\"itemId\":203}],\"InteriorItems\":[{\"itemId\":406,\"sortOrder\":1,\"leftPosition\":30,\"topPosition\":40}]}";
        writer.write("{\"Id\":0,\"Name\":\"" + name + "\",\"AppearanceItems\":[{\"itemId\":121}],\"DressItems\":[{\"itemId\":304}],"
                + "\"Rooms\":[" + room + "," + room + "," + room + "],\"LastChangedDate\":\"2026-01-01T00:00:00.000\"}");
        writer.close();
        String answer = new String(request.getInputStream().readAllBytes(), "UTF-8");
        return new JSONObject(answer).getJSONObject("Data").getLong("Id");
    }
}
