/*
 * Runs the game screen as a standalone program and prints what it shows. main runs the Screen case
 * through JUnitCore, so the Robolectric runner inherited from GameTestBase builds the Android
 * environment and startGame goes through launch, Play and the intro. Screen then reads the
 * displayed tab, the menu categories, the palette items and the user label. Failures are printed
 * with their traces and decide the exit status.
 */
package com.renrotec.dressuphome;

import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.renrotec.dressuphome.adapters.ItemMenuAdapter;
import com.renrotec.dressuphome.model.Item;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the game in Robolectric, its host here, against the stand-in server on loopback: first
 * start, Play, intro, game screen; then prints what the screen shows. Not a test.
 */
public class GameLauncher {

    public static void main(String[] args) {
        // Going through JUnitCore rather than calling show directly lets the inherited @RunWith
        // runner set up the Android environment and the @Before reset.
        Result result = new JUnitCore().run(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The status is 0 only when the case passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static class Screen extends GameTestBase {

        @Test
        public void show() throws Exception {
            startGame();
            ViewAnimator tabs = (ViewAnimator) view(R.id.tabs);
            // Indexed by the animator's displayed child; with three labels, a fourth child would
            // throw an index error.
            String[] tabNames = {"Model", "Home", "Dress up"};
            StringBuilder menu = new StringBuilder();
            Adapter categories = ((AdapterView<?>) view(R.id.menus)).getAdapter();
            for (int i = 0; i < categories.getCount(); i++) {
                // A separator goes before every name but the first.
                menu.append(i == 0 ? "" : ", ").append(((ItemMenuAdapter.ItemCategory) categories.getItem(i)).name);
            }
            StringBuilder palette = new StringBuilder();
            Adapter items = ((AdapterView<?>) view(R.id.palette_items)).getAdapter();
            for (int i = 0; i < items.getCount(); i++) {
                // Every palette entry is cast to Item; an entry whose name is null prints as
                // "null".
                palette.append(i == 0 ? "" : ", ").append(((Item) items.getItem(i)).name);
            }
            System.out.println("Screen: " + gameFragment().getClass().getSimpleName() + " (game screen)");
            System.out.println("Tab: " + tabNames[tabs.getDisplayedChild()]);
            System.out.println("Menu: " + menu);
            System.out.println("Palette: " + palette);
            System.out.println("User: " + ((TextView) view(R.id.current_user)).getText());
        }
    }
}
