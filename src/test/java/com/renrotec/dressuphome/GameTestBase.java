package com.renrotec.dressuphome;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.renrotec.dressuphome.fragments.GameFragment;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;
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

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
            shadowOf(Looper.getMainLooper()).idle();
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

    protected GameFragment gameFragment() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main);
        return fragment instanceof GameFragment ? (GameFragment) fragment : null;
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }
}
