/*
 * Exercises the game screen with no account signed in: the model, home and dress-up tabs, the
 * palette, decorations, doors, dragging the doll, the menus, the banner and sounds. Each test
 * starts the game through GameTestBase, acts with performClick, item clicks or made-up
 * MotionEvents, and waits for images by comparing the top-left pixel of the shown bitmap with that
 * of the expected asset, file or resource. Tests with the landscape 1024×600 qualifiers send
 * touches to the whole activity, so layout and hit-testing decide which view gets them; the rest
 * send events straight to one view. Sounds are checked on the fragment's SoundPool, reached by
 * reflection.
 */
package com.renrotec.dressuphome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import com.google.android.gms.ads.AdView;
import com.renrotec.dressuphome.adapters.PaletteAdapter;
import com.renrotec.dressuphome.model.Decoration;
import com.renrotec.dressuphome.model.Item;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class GameScreenTest extends GameTestBase {

    /**
     * Prefix of asset URIs; colourOf opens what follows it from the app's assets.
     */
    private static final String ASSETS = "file:///android_asset/";

    @Test
    public void modelTabPutsItemOnFaceZoomAndDoll() throws Exception {
        startGame();
        tapEntry(R.id.menus, "Eyes");
        assertEquals(View.VISIBLE, view(R.id.palette).getVisibility());
        // The Eyes category holds exactly these two items, in this order.
        assertEquals(Arrays.asList("eyes01", "eyes02"), names(R.id.palette_items));
        tapEntry(R.id.palette_items, "eyes02");
        // The face zoom and the doll each load their own file, eyes02Zoom.png and eyes02.png.
        waitForImage((ImageView) view(R.id.eyes_zoom), ASSETS + "Appearance/Eyes/eyes02Zoom.png");
        waitForImage((ImageView) view(R.id.eye), ASSETS + "Appearance/Eyes/eyes02.png");
    }

    @Test
    public void itemWithoutImageIsDownloadedFirst() throws Exception {
        startGame();
        tapEntry(R.id.menus, "Hair");
        tapEntry(R.id.palette_items, "hair04");
        // The test polls this palette entry's own fields, so it relies on the download filling in
        // the Item object the palette holds.
        final Item hair = (Item) paletteAdapter().getItem(names(R.id.palette_items).indexOf("hair04"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Also waits for the wait dialog to close, so the images are checked only after
                // the download is over.
                return hair.zoomName != null && dialog("WaitDialogFragment") == null;
            }
        });
        waitForImage((ImageView) view(R.id.hair_zoom), hair.zoomName);
        waitForImage((ImageView) view(R.id.hair), hair.imageName);
    }

    @Test
    public void failedDownloadShowsError() throws Exception {
        startGame();
        // Down before the tap, so hair04's images can't be fetched and item_error is shown.
        SERVER.setDown(true);
        tapEntry(R.id.menus, "Hair");
        tapEntry(R.id.palette_items, "hair04");
        waitForError();
        assertEquals(activity.getString(R.string.item_error), errorMessage());
    }

    @Test
    public void dressUpTabPutsClothesOnDollAndNoneTakesThemOff() throws Exception {
        startGame();
        view(R.id.dressupButton).performClick();
        settle();
        assertEquals(2, ((ViewAnimator) view(R.id.tabs)).getDisplayedChild());
        tapEntry(R.id.menus, "Earrings");
        // Earrings start empty: the "none" item comes first and is selected.
        assertEquals(Arrays.asList(null, "earrings01"), names(R.id.palette_items));
        assertEquals(0, paletteAdapter().getSelectedIndex());

        tapEntry(R.id.palette_items, "earrings01");
        waitForImage((ImageView) view(R.id.earings), ASSETS + "Dress/Earrings/earrings01.png");
        // null is the name of the "none" entry; removal shows cancel_img, and colourOf parses the
        // resource id after the URI's last slash.
        tapEntry(R.id.palette_items, null);
        waitForImage((ImageView) view(R.id.earings), "android.resource://x/" + R.drawable.cancel_img);
    }

    @Test
    public void designChangesTheCurrentRoomAndStartsOnItsFirstItems() throws Exception {
        startGame();
        view(R.id.homeButton).performClick();
        settle();
        assertEquals(1, ((ViewAnimator) view(R.id.tabs)).getDisplayedChild());
        assertEquals(Arrays.asList("Ceiling", "Floor", "Wallpaper", "Paint"), names(R.id.menus));
        tapEntry(R.id.menus, "Floor");
        assertEquals(Arrays.asList("floor01", "floor02"), names(R.id.palette_items));
        // Choosing a category selects its first item, index 0.
        assertEquals(0, paletteAdapter().getSelectedIndex());

        tapEntry(R.id.palette_items, "floor02");
        // The floor is a child of the current room view, room_a.
        waitForImage((ImageView) view(R.id.room_a).findViewById(R.id.floor), ASSETS + "Room/Floor/floor02.png");
    }

    @Test
    public void decorationsGoToTheirLayerInOrderAndTheTrashRemovesThem() throws Exception {
        ViewGroup room = openDecorate();
        addDecoration("Window", "window01");
        addDecoration("Curtain", "curtain05");
        addDecoration("Curtain", "curtain12");
        addDecoration("Lamp", "lamp01");

        // order reads the first child of each layer: the window, then the first curtain on the rod
        // layer, then the second on the curtain layer, so the sequence of adding gives 0, 1, 2.
        assertEquals(0, order(room, R.id.window_view, 0));
        assertEquals(1, order(room, R.id.curtain_rod_view, 0));
        assertEquals(2, order(room, R.id.curtain_view, 0));
        ViewGroup others = (ViewGroup) room.findViewById(R.id.decorations_view);
        // The lamp comes after one other decoration in the general layer and must carry the higher
        // itemOrder.
        assertEquals(2, others.getChildCount());
        View lamp = others.getChildAt(1);
        assertEquals("lamp01", ((Decoration) lamp.getTag()).name);
        assertTrue(((Decoration) lamp.getTag()).itemOrder > ((Decoration) others.getChildAt(0).getTag()).itemOrder);

        // Dragged, then dropped on the trash can.
        int left = ((ViewGroup.MarginLayoutParams) lamp.getLayoutParams()).leftMargin;
        touch(lamp, MotionEvent.ACTION_DOWN, 100, 100);
        touch(lamp, MotionEvent.ACTION_MOVE, 140, 120);
        // The move from (100,100) to (140,120) is 40 px in x, so leftMargin grows by exactly 40.
        assertEquals(left + 40, ((ViewGroup.MarginLayoutParams) lamp.getLayoutParams()).leftMargin);
        View trash = view(R.id.trashcan);
        int[] at = new int[2];
        trash.getLocationInWindow(at);
        // Moving onto a point 5 px inside the trash can's window position and lifting there
        // deletes the lamp.
        touch(lamp, MotionEvent.ACTION_MOVE, at[0] + 5, at[1] + 5);
        touch(lamp, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
        assertEquals(1, others.getChildCount());
        assertTrue(sounds().wasResourcePlayed(R.raw.trash));

        // The show_trashcan toggle hides the trash can.
        tap(R.id.show_trashcan);
        assertEquals(View.GONE, trash.getVisibility());
    }

    @Test
    public void bedOpensASubmenuWithItsPillows() throws Exception {
        openDecorate();
        // Visibility is set on the submenu's parent, so the parent is what gets checked.
        assertEquals(View.VISIBLE, ((View) view(R.id.submenu).getParent()).getVisibility());
        assertEquals(Arrays.asList("Bed", "Bed pillow"), names(R.id.submenu));
        tapEntry(R.id.submenu, "Bed pillow");
        assertEquals(Arrays.asList("pillow01"), names(R.id.palette_items));
    }

    @Test
    public void doorsAndTheDollMoveBetweenRoomsButNotPastTheEnds() throws Exception {
        startGame();
        view(R.id.homeButton).performClick();
        settle();
        View roomA = view(R.id.room_a);
        View roomB = view(R.id.room_b);
        // The game starts in the last room: no door to the right.
        assertEquals(View.GONE, roomA.findViewById(R.id.right_door).getVisibility());
        // performClick fires the listener even on a gone view, so this checks the room does not
        // move past the end.
        roomA.findViewById(R.id.right_door).performClick();
        settle();
        assertEquals(View.GONE, roomA.findViewById(R.id.right_door).getVisibility());

        roomA.findViewById(R.id.left_door).performClick();
        settle();
        // After one step left, room_b shows both doors, so that room is at neither end.
        assertEquals(View.VISIBLE, roomB.findViewById(R.id.left_door).getVisibility());
        assertEquals(View.VISIBLE, roomB.findViewById(R.id.right_door).getVisibility());

        // The doll dropped on the left door goes to the first room.
        View door = roomB.findViewById(R.id.left_door);
        int[] at = new int[2];
        door.getLocationInWindow(at);
        View doll = view(R.id.doll);
        touch(doll, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
        touch(doll, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
        settle();
        // room_a now shows the first room: no left door, a visible right door.
        assertEquals(View.GONE, roomA.findViewById(R.id.left_door).getVisibility());
        assertEquals(View.VISIBLE, roomA.findViewById(R.id.right_door).getVisibility());
    }

    @Test
    public void menusToggleCloseAndSaveFromThePalette() throws Exception {
        startGame();
        ToggleButton toggle = (ToggleButton) view(R.id.toggle_menu);
        toggle.performClick();
        // Toggling off hides both the global menus and the trash can.
        assertEquals(View.GONE, view(R.id.global_menus).getVisibility());
        assertEquals(View.GONE, view(R.id.trashcan).getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, view(R.id.global_menus).getVisibility());

        // The right menu is hidden at start; Home shows it and a second tap hides it.
        assertFalse(view(R.id.main_menu_vert).isEnabled());
        view(R.id.homeButton).performClick();
        settle();
        assertTrue(view(R.id.main_menu_vert).isEnabled());
        view(R.id.homeButton).performClick();
        settle();
        assertFalse(view(R.id.main_menu_vert).isEnabled());

        // Scrolling is only exercised; no scroll position is checked.
        tap(R.id.palette_scroll_down);
        tap(R.id.palette_scroll_up);
        tap(R.id.palette_save);
        // Saving with no account signed in shows login_error.
        assertEquals(activity.getString(R.string.login_error), errorMessage());
        tap(R.id.palette_close);
        assertEquals(View.GONE, view(R.id.palette).getVisibility());
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp-land")
    public void fingersReachTheDollAndTheDoorAndOnlyTheNewRoomShows() throws Exception {
        startGame();
        view(R.id.homeButton).performClick();
        settle();
        tapEntry(R.id.menus, "Floor");
        tapEntry(R.id.palette_items, "floor02");
        waitForImage((ImageView) view(R.id.room_a).findViewById(R.id.floor), ASSETS + "Room/Floor/floor02.png");

        View doll = view(R.id.doll);
        int left = ((ViewGroup.MarginLayoutParams) doll.getLayoutParams()).leftMargin;
        int[] at = centre(doll);
        // Drags the doll 60 px left from its centre through the activity, so its leftMargin drops
        // by exactly 60.
        finger(MotionEvent.ACTION_DOWN, at[0], at[1]);
        finger(MotionEvent.ACTION_MOVE, at[0] - 60, at[1]);
        finger(MotionEvent.ACTION_UP, at[0] - 60, at[1]);
        assertEquals(left - 60, ((ViewGroup.MarginLayoutParams) doll.getLayoutParams()).leftMargin);

        // room_a shows floor02, so after stepping left the pixel test tells which room is drawn.
        tapByFinger(view(R.id.room_a).findViewById(R.id.left_door));
        final int floor01 = colourOf(ASSETS + "Room/Floor/floor01.png");
        final View screen = activity.getWindow().getDecorView();
        final Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Redraws the whole window each round until pixel (300, 480) has floor01's top-left
        // colour, meaning the new room is drawn there and room_a's floor02 no longer covers it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                screen.draw(new Canvas(picture));
                return picture.getPixel(300, 480) == floor01;
            }
        });
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp-land")
    public void aFingerOnTheRightDoorChangesTheRoom() throws Exception {
        startGame();
        view(R.id.homeButton).performClick();
        settle();
        view(R.id.room_a).findViewById(R.id.left_door).performClick();
        settle();
        // After stepping left room_b is current; its right door tapped by finger brings room_a
        // back and leaves room_b INVISIBLE.
        tapByFinger(view(R.id.room_b).findViewById(R.id.right_door));
        assertEquals(View.VISIBLE, view(R.id.room_a).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.room_b).getVisibility());
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp-land")
    public void closingThePaletteClosesTheBedSubmenu() throws Exception {
        openDecorate();
        // The pillow entry's position is taken while the submenu is still laid out, before
        // closing.
        View pillow = ((ViewGroup) view(R.id.submenu)).getChildAt(1);
        int[] at = centre(pillow);
        tapByFinger(view(R.id.palette_close));
        assertFalse(view(R.id.submenu).isShown());
        // A finger where the pillow was; there is no assertion after it, so the test passes as
        // long as nothing throws.
        finger(MotionEvent.ACTION_DOWN, at[0], at[1]);
        finger(MotionEvent.ACTION_UP, at[0], at[1]);
        settle();
    }

    @Test
    public void bannerShowsOnlyOutsideHomeAndTapsPlaySounds() throws Exception {
        startGame();
        assertTrue(view(R.id.adView) instanceof AdView);
        assertEquals(View.VISIBLE, view(R.id.adView).getVisibility());
        tapEntry(R.id.menus, "Hair");
        // Choosing a menu plays one sound and choosing an item plays another.
        assertTrue(sounds().wasResourcePlayed(R.raw.bells_fairy_short_tinkle));
        tapEntry(R.id.palette_items, "hair01");
        assertTrue(sounds().wasResourcePlayed(R.raw.multimedia_chime_twinkle_04));

        view(R.id.homeButton).performClick();
        settle();
        // The home tab hides the banner.
        assertEquals(View.GONE, view(R.id.adView).getVisibility());
        // The interstitial is never filled, so changing rooms shows none and goes on.
        view(R.id.room_a).findViewById(R.id.left_door).performClick();
        settle();
        assertEquals(View.VISIBLE, view(R.id.room_b).findViewById(R.id.right_door).getVisibility());
    }

    /**
     * Home tab, then Decorate; returns room_a, the room shown at start.
     */
    private ViewGroup openDecorate() throws Exception {
        startGame();
        view(R.id.homeButton).performClick();
        settle();
        view(R.id.decorate).performClick();
        settle();
        return (ViewGroup) view(R.id.room_a);
    }

    private void addDecoration(String category, String item) throws Exception {
        tapEntry(R.id.menus, category);
        tapEntry(R.id.palette_items, item);
    }

    /**
     * The itemOrder of the Decoration tagged on the layer's child at index.
     */
    private static int order(View room, int layer, int index) {
        return ((Decoration) ((ViewGroup) room.findViewById(layer)).getChildAt(index).getTag()).itemOrder;
    }

    /**
     * Sends the event straight to the view, with no hit-testing, and recycles it after use.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Window coordinates of the view's centre, the form finger and tapByFinger use.
     */
    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    private void tapByFinger(View view) throws Exception {
        int[] at = centre(view);
        finger(MotionEvent.ACTION_DOWN, at[0], at[1]);
        finger(MotionEvent.ACTION_UP, at[0], at[1]);
        settle();
    }

    /**
     * Sent through the activity, so the window's views decide which one receives the touch.
     */
    private void finger(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private PaletteAdapter paletteAdapter() {
        return (PaletteAdapter) ((GridView) view(R.id.palette_items)).getAdapter();
    }

    /**
     * The fragment's private notifications field holds an object whose private sounds field is the
     * SoundPool; shadowOf gives Robolectric's record of the resources played. Renaming either
     * field breaks this only at run time.
     */
    private ShadowSoundPool sounds() throws Exception {
        Field notifications = gameFragment().getClass().getDeclaredField("notifications");
        notifications.setAccessible(true);
        Object audio = notifications.get(gameFragment());
        Field pool = audio.getClass().getDeclaredField("sounds");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(audio));
    }
}
