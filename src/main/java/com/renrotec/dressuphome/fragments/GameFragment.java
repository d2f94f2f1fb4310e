/*
 * Runs the game screen: a doll whose face and clothes are chosen from item palettes, plus a row of
 * rooms whose surfaces and decorations are edited with taps and drag and drop. Items come in as
 * fragment arguments or from the server and are grouped in paletteItems by tab type and category.
 * The UserModel field records the chosen item IDs per doll slot and per room, and every update
 * method writes both that model and the matching ImageView, loading images through Picasso with a
 * per-area scale. Images not yet on the device go through a download queue one at a time. Sync
 * runs as a chain of background threads that post to GameHandler. Dialog results return through
 * onDialogPositiveClick, and the lifecycle order (onCreate, onCreateView, onActivityCreated) must
 * hold because images need both the loader and the view.
 */
package com.renrotec.dressuphome.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;
import com.renrotec.dressuphome.GameActivity;
import com.renrotec.dressuphome.R;
import com.renrotec.dressuphome.adapters.ItemMenuAdapter;
import com.renrotec.dressuphome.adapters.PaletteAdapter;
import com.renrotec.dressuphome.database.SqlConstants;
import com.renrotec.dressuphome.model.Decoration;
import com.renrotec.dressuphome.model.Item;
import com.renrotec.dressuphome.model.ModelConstants;
import com.renrotec.dressuphome.model.Room;
import com.renrotec.dressuphome.model.UserModel;
import com.renrotec.dressuphome.model.UserScene;
import com.renrotec.dressuphome.net.BuyItemRequest;
import com.renrotec.dressuphome.net.DeleteSceneRequest;
import com.renrotec.dressuphome.net.GetItemOfDayRequest;
import com.renrotec.dressuphome.net.ImportImageRequest;
import com.renrotec.dressuphome.net.ImportItemRequest;
import com.renrotec.dressuphome.net.ListSceneRequest;
import com.renrotec.dressuphome.net.LoadSceneRequest;
import com.renrotec.dressuphome.net.LoginRequest;
import com.renrotec.dressuphome.net.NetConstants;
import com.renrotec.dressuphome.net.RegisterRequest;
import com.renrotec.dressuphome.net.SaveSceneRequest;
import com.renrotec.dressuphome.net.SubmitItemOfDayRequest;
import com.renrotec.dressuphome.utils.AudioNotification;
import com.renrotec.dressuphome.utils.EmailHelper;
import com.renrotec.dressuphome.utils.FirstStartUtils;
import com.renrotec.dressuphome.utils.LayoutDragListener;
import com.renrotec.dressuphome.utils.PathUtils;
import com.renrotec.dressuphome.utils.Purchase;
import com.renrotec.dressuphome.utils.StickyTarget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the target fragment of every dialog it opens, so their results arrive in
 * onDialogPositiveClick. Tab types, category IDs, TAB_COUNT and ROOM_NAMES are not declared here
 * and come from the implemented constant interfaces.
 */
public class GameFragment extends Fragment implements BaseDialogListener, ModelConstants, SqlConstants, NetConstants {

    /**
     * Argument bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ITEMS_KEY = "items";

    private static final String WIDTH_KEY = "width";

    private static final String HEIGHT_KEY = "height";

    /**
     * SharedPreferences file and keys that hold the login between launches; saveCredentials always
     * writes all three together, and an empty stored username means nobody is signed in.
     */
    private static final String PREFERENCES_NAME = "properties";

    private static final String USERNAME_KEY = "username";

    private static final String PASSWORD_KEY = "password";

    private static final String TOKEN_KEY = "token";

    /**
     * Curtain items whose name number is below this value go on the curtain rod layer and the rest
     * on the curtain layer; getDecorationViewType also falls back to this value when the name has
     * no number, so such names land on the curtain layer.
     */
    public static final int CURTAIN_OR_ROD_THRESHOLD = 9;

    /**
     * Decoration layer types; getViewForDecoration maps each to a child group of a room layout,
     * and getLatestDecorationIndex falls through from a given type to the ones with smaller values
     * when a layer is empty.
     */
    private static final int WINDOW_DECORATION = 1;

    private static final int CURTAIN_ROD_DECORATION = 2;

    private static final int CURTAIN_DECORATION = 3;

    private static final int OTHER_DECORATION = 4;

    /**
     * Number of rooms initDataModel builds and the number of ROOM_NAMES entries scanned for
     * START_ROOM.
     */
    private static final int ROOM_COUNT = 3;

    /**
     * Room name looked up in ROOM_NAMES when initHomeView resets with MOVE_NONE; if no entry
     * matches, room index 0 is shown.
     */
    private static final String START_ROOM = "LivingRoom";

    /**
     * Column count of the palette grid; updatePalleteView sizes the GridView from it.
     */
    private static final int PALETTE_ROW_ITEMS = 4;

    /**
     * Message codes for GameHandler. A sync posts LOGIN_READY, then DATA_READY, then SYNC_READY,
     * each stage starting the next; PURCHASE_READY carries the bought Item, or null when the
     * purchase failed.
     */
    private static final int LOGIN_READY = 1;

    private static final int DATA_READY = 2;

    private static final int SYNC_READY = 3;

    private static final int PURCHASE_READY = 4;

    /**
     * Directions for initHomeView: left and right step currentRoom and swap room layouts,
     * MOVE_NONE jumps to START_ROOM without any animation.
     */
    private static final int MOVE_LEFT = 1;

    private static final int MOVE_RIGHT = 2;

    private static final int MOVE_NONE = 3;

    /**
     * Fractions of a view's size given to every LayoutDragListener; checkDollUpdate also uses them
     * to set the doll's negative right and bottom margins.
     */
    private static final float MARGIN_SCALE_X = 0.2f;

    private static final float MARGIN_SCALE_Y = 0.09f;

    /**
     * Checked in onActivityCreated before initializeAds is called.
     */
    private static final boolean SHOW_ADS = true;

    /** Drag listener of the doll. */
    private LayoutDragListener dollListener;

    /** Handles thread messages. */
    private GameHandler handler;

    /** Handles scaled loading of the images. */
    private Picasso loader;

    /** Holds image targets. */
    private List<Target> targets;

    /** Currently visible interstitial. */
    private InterstitialAd interstitial;

    /** Full model holder. */
    private UserModel model;

    /** Item holder. It acts as an item palette. */
    private List<SparseArray<List<Item>>> paletteItems;

    /** Category menu adapter. */
    private ItemMenuAdapter categoryAdapter;

    /** Subcategory menu adapter. */
    private ItemMenuAdapter subcategoryAdapter;

    /** Items option adapter. */
    private PaletteAdapter paletteAdapter;

    /** Horizontal scale multiplier for the main model. */
    private float modelScaleX = 1;

    /** Vertical scale multiplier for the main model. */
    private float modelScaleY = 1;

    /** Horizontal scale multiplier for the room. */
    private float roomScaleX = 1;

    /** Vertical scale multiplier for the room. */
    private float roomScaleY = 1;

    /** Horizontal scale multiplier for the zoom model. */
    private float faceScaleX = 1;

    /** Vertical scale multiplier for the zoom model. */
    private float faceScaleY = 1;

    /** Horizontal scale multiplier for the decorations. */
    private float decorationScaleX = 1;

    /** Vertical scale multiplier for the decoractions. */
    private float decorationScaleY = 1;

    /** Screen width. Used in the decorations placement. */
    private float screenWidth = 1;

    /** Screen height. Used in the decorations placement. */
    private float screenHeight = 1;

    /** Currently shown room index. */
    private int currentRoom = 0;

    /** Total amount of images and animation in the currently displayed room. */
    private int itemsToLoad = 0;

    /** Zero indexed boolean for the current viewing room position. */
    private boolean flipRoom = false;

    /** Shows trash can. */
    private boolean showTrash = true;

    /** User name of current user. */
    private String username;

    /** Password of current user. */
    private String password;

    /** Authentication token for the current user. */
    private String token;

    /**
     * Prepares layout parameters and layout. Initializes user data if any
     * exists.
     * 
     * @param width Display width in pixels.
     * @param height Display height in pixels.
     * @param items List of items to use for data initialization.
     * @return Fragment object.
     */
    public static GameFragment newInstance(int width, int height,
            ArrayList<Item> items) {
        GameFragment fragment = new GameFragment();

        // Width and height are read back in onCreate to compute every scale factor, and the items
        // are merged into the palettes there.
        Bundle args = new Bundle();
        args.putInt(WIDTH_KEY, width);
        args.putInt(HEIGHT_KEY, height);
        args.putParcelableArrayList(ITEMS_KEY, items);
        fragment.setArguments(args);

        return fragment;
    }

    /** Handles messages from the sync threads. */
    private static class GameHandler extends Handler {

        /** Holds weak references to the fragment. */
        private WeakReference<GameFragment> fragment;

        /**
         * @param fragment Fragment to keep weak reference.
         */
        public GameHandler(GameFragment fragment) {
            // A weak reference so a sync thread that posts late does not keep a destroyed fragment
            // reachable; onDestroyView also clears it outright.
            this.fragment = new WeakReference<GameFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            GameFragment base = fragment.get();

            // The handler is built in onCreate, so it is bound to the UI thread's Looper and every
            // ready method below runs on the UI thread even though the messages come from worker
            // threads.
            switch (msg.what) {
            case LOGIN_READY:
                // A null base means the fragment was collected or onDestroyView cleared the
                // reference; each case then drops the message silently.
                if (base != null) {
                    base.loginReady((JSONObject) msg.obj);
                }
                break;
            case DATA_READY:
                if (base != null) {
                    base.dataReady((JSONObject) msg.obj);
                }
                break;
            case SYNC_READY:
                if (base != null) {
                    base.syncReady((JSONObject) msg.obj);
                }
                break;
            case PURCHASE_READY:
                if (base != null) {
                    base.purchaseReady((Item) msg.obj);
                }
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Provides tab type depending on the selected tab button ID.
     * 
     * @param tab Selected button ID.
     * @return Tab type.
     */
    private int getTabType(int tab) {
        // Maps main menu radio IDs to tab types; anything other than the home and dressup buttons,
        // the model button included, yields APPEARANCE_TYPE.
        switch (tab) {
        case R.id.homeButton:
            return HOME_TYPE;
        case R.id.dressupButton:
            return DRESSUP_TYPE;
        default:
            return APPEARANCE_TYPE;
        }
    }

    /**
     * Provides sub tab ID depending on the selected tab ID.
     * 
     * @param tab Selected item ID.
     * @return Sub tab ID.
     */
    private int getSubTabType(int tab) {
        // Only the decorate button yields HOME_INTERIOR_TYPE; the design button, or -1 when
        // nothing is checked, yields HOME_ROOM_TYPE.
        switch (tab) {
        case R.id.decorate:
            return HOME_INTERIOR_TYPE;
        default:
            return HOME_ROOM_TYPE;
        }
    }

    /** Handles tab selection. */
    private RadioGroup.OnCheckedChangeListener mainMenuButtonSelectionListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // The vertical menu's current check supplies the sub tab, so switching back to home
            // reopens the home mode that was last chosen.
            RadioGroup mainVertMenu = (RadioGroup) getView().findViewById(
                    R.id.main_menu_vert);
            changeTab(getTabType(checkedId),
                    getSubTabType(mainVertMenu.getCheckedRadioButtonId()));

            notifications.play(R.raw.bells_fairy_short_tinkle);
        }
    };

    /** Handles sub tab selection. */
    private RadioGroup.OnCheckedChangeListener mainVertMenuButtonSelectionListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            int id = getSubTabType(checkedId);

            // Swapping between room design and decorations replaces the category list, then opens
            // the first category's palette with toggle off so it cannot close instead.
            categoryAdapter.setCategory(id);
            handlePalette(0, false);

            notifications.play(R.raw.bells_fairy_short_tinkle);
        }
    };

    /** Handles Home View button. */
    private View.OnClickListener toggleAdvancedMenuListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only the home button carries this listener (see setupView), so in practice every
            // home click toggles the vertical menu open or shut.
            if (isAdvancedMenuVisible() || v.getId() == R.id.homeButton) {
                toggleAdvancedMenu();
            }
        }
    };

    /** Changes visible room. */
    private View.OnClickListener changeRoomListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Door clicks step one room; the end doors are hidden by initHomeView, but the bounds
            // are still checked and an out-of-range click returns before anything is reset.
            int move = MOVE_NONE;

            switch (v.getId()) {
            case R.id.left_door:
                if (currentRoom > 0) {
                    move = MOVE_LEFT;
                } else {
                    return;
                }
                break;
            case R.id.right_door:
                if (currentRoom < model.rooms(false).size() - 1) {
                    move = MOVE_RIGHT;
                } else {
                    return;
                }
                break;
            }

            // The load countdown restarts at zero before initHomeView adds the new room's counts,
            // so the slide animation waits only for the new room's images; the open palette is
            // closed first.
            itemsToLoad = 0;
            handlePalette(-1);
            initHomeView(move, false);

            // An interstitial is offered after every room change made through a door click.
            displayInterstitial();
        }
    };

    /** Drag listener for the holder of the decorations. */
    private LayoutDragListener.DragListener decorationDragListener = new LayoutDragListener.DragListener() {

        @Override
        public void onDrag(View v, int x, int y, View parent) {
            // Dragging a decoration brings it to the top of the stacking order and records its new
            // centre.
            Object tag = v.getTag();

            if (tag != null && tag instanceof Decoration) {
                Decoration decoration = (Decoration) tag;

                // Update order location
                ViewGroup group = (ViewGroup) v.getParent();
                // maxIndex is the highest itemOrder among the Decoration-tagged views in the same
                // layer group, the dragged view included.
                int maxIndex = getLatestDecorationIndexInGroup(group);
                int current = decoration.itemOrder;

                // Closes the gap the dragged item leaves and puts it on top. Example: orders 1, 2
                // and 3 in one group and order 1 dragged gives maxIndex 3; items 2 and 3 drop to 1
                // and 2, and the dragged item becomes 3. The loop runs over every decoration in
                // the room, not only this group.
                if (current != maxIndex) {
                    List<Decoration> decorations = getCurrentRoom()
                            .decorations(false);

                    for (Decoration item : decorations) {
                        if (decoration != item && item.itemOrder > current) {
                            item.itemOrder--;
                        }
                    }

                    decoration.itemOrder = maxIndex;
                }

                // Update position
                decoration.itemX = (x + v.getWidth() / 2.0) / screenWidth * 100;
                // Both coordinates are stored as a centre in percent of the screen: half the view
                // size is added to the drag offset here, and checkDecorationUpdate subtracts half
                // the image size again when the margins are rebuilt. Example: x 300, width 100,
                // screenWidth 1280 gives (300 + 50) / 1280 * 100 ≈ 27.3.
                decoration.itemY = (y + v.getHeight() / 2.0)
                        / screenHeight
                        * 100;
            }
        }

        // parent is the trash can, the only zone added in addDecorationToView; its image shows
        // trash_on while a decoration hovers over it and trash_off otherwise.
        @Override
        public void onEnter(View v, int x, int y, View parent) {
            ((ImageView) parent).setImageResource(R.drawable.trash_on);
        }

        @Override
        public void onExit(View v, int x, int y, View parent) {
            ((ImageView) parent).setImageResource(R.drawable.trash_off);
        }

        @Override
        public void onDrop(View v, int x, int y, View parent) {
            // Restores the trash_off image before the dropped view disappears.
            onExit(v, x, y, parent);

            Decoration decoration = (Decoration) v.getTag();

            // A drop on the trash removes the view from its layer and the Decoration from the
            // current room, so later saves leave it out; the doll never gets here because its
            // listener zones only the doors.
            if (decoration != null) {
                // Remove item from the array
                removeDecoration(v, decoration);
                notifications.play(R.raw.trash);
            }
        }
    };

    /** Drag listener for the dressup doll. */
    private LayoutDragListener.DragListener dollDragListener = new LayoutDragListener.DragListener() {

        @Override
        public void onDrag(View v, int x, int y, View parent) {
            // Same centre-percentage update as for decorations but with no reordering; the tag is
            // a room's doll Decoration in the home tabs or dollDressupMeta in the dressup tab.
            Decoration decoration = (Decoration) v.getTag();

            if (decoration != null) {
                // Update position
                decoration.itemX = (x + v.getWidth() / 2.0) / screenWidth * 100;
                decoration.itemY = (y + v.getHeight() / 2.0)
                        / screenHeight
                        * 100;
            }
        }

        @Override
        public void onEnter(View v, int x, int y, View parent) {
            // Door feedback happens only in the two home categories; in the dressup and appearance
            // tabs the door zones are still registered but ignored.
            int type = categoryAdapter.getCategory();

            if (type == HOME_INTERIOR_TYPE || type == HOME_ROOM_TYPE) {
                int doorId = parent.getId();
                int res;

                switch (doorId) {
                case R.id.left_door:
                    res = R.drawable.door_left_open_btn;
                    break;
                default:
                    res = R.drawable.door_right_open_btn;
                }

                // The doors being hovered belong to whichever layout shows the current room,
                // chosen by flipRoom.
                int roomId = flipRoom ? R.id.room_b : R.id.room_a;

                // Door art is loaded through an android.resource URI, which Picasso accepts like
                // any other path.
                updateRoomImage(roomId, doorId, "android.resource://"
                        + GameActivity.class.getPackage().getName() + '/' + res);
            }
        }

        @Override
        public void onExit(View v, int x, int y, View parent) {
            int type = categoryAdapter.getCategory();

            if (type == HOME_INTERIOR_TYPE || type == HOME_ROOM_TYPE) {
                int doorId = parent.getId();
                int res;

                switch (doorId) {
                case R.id.left_door:
                    res = R.drawable.door_left_close_btn;
                    break;
                default:
                    res = R.drawable.door_right_close_btn;
                }

                int roomId = flipRoom ? R.id.room_b : R.id.room_a;

                updateRoomImage(roomId, doorId, "android.resource://"
                        + GameActivity.class.getPackage().getName() + '/' + res);
            }
        }

        @Override
        public void onDrop(View v, int x, int y, View parent) {
            int type = categoryAdapter.getCategory();

            // Dropping the doll on a visible door moves to the next room in that door's direction;
            // a hidden door, which marks the first or last room, leaves the doll where it was.
            if (type == HOME_INTERIOR_TYPE || type == HOME_ROOM_TYPE) {
                onExit(v, x, y, parent);

                if (parent != null && parent.getVisibility() == View.VISIBLE) {
                    int move;
                    switch (parent.getId()) {
                    case R.id.left_door:
                        move = MOVE_LEFT;
                        break;
                    default:
                        move = MOVE_RIGHT;
                    }

                    // itemsToLoad restarts at zero so the slide waits only for the new room;
                    // initHomeView then places that room's doll just inside the opposite side.
                    itemsToLoad = 0;
                    initHomeView(move, false);
                }
            }
        }
    };

    /** Audio notifications for the interactions. */
    private AudioNotification notifications;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("TEST", "onCreate(" + getClass().getName() + ")="
                + savedInstanceState);

        // Init holders
        handler = new GameHandler(this);
        targets = new ArrayList<Target>();
        // One empty SparseArray per tab type is added below, so paletteItems.get(type) is valid
        // for every tab before any item is known; ROOM_COUNT is only the initial capacity.
        paletteItems = new ArrayList<SparseArray<List<Item>>>(ROOM_COUNT);

        // Get the arguments
        Bundle args = getArguments();

        // Missing arguments read as 0, which makes every scale 0; ScaleTransformation then returns
        // images unscaled.
        float width = args.getInt(WIDTH_KEY, 0);
        float height = args.getInt(HEIGHT_KEY, 0);

        // Face, model and decoration views share one pair of factors; rooms use their own
        // horizontal factor and the same vertical one. Example: a 1280 by 800 display gives
        // faceScaleX = 1280 / 2280 ≈ 0.561, faceScaleY = 800 / 768 / 2 ≈ 0.521 and roomScaleX =
        // 1280 / 1024 / 2 = 0.625.
        faceScaleY = height / 768.0f / 2;
        faceScaleX = width / 2280.0f;
        modelScaleX = faceScaleX;
        modelScaleY = faceScaleY;
        roomScaleX = width / 1024.0f / 2;
        roomScaleY = faceScaleY;
        decorationScaleX = faceScaleX;
        decorationScaleY = faceScaleY;
        screenWidth = width;
        screenHeight = height;

        // Indexes into this list are tab type values, so TAB_COUNT entries cover every type used
        // as a key.
        for (int i = 0; i < TAB_COUNT; i++) {
            paletteItems.add(new SparseArray<List<Item>>());
        }

        // Parcelled items are merged into the palettes; the download list updateItems returns is
        // not used here because the image loader does not exist until onActivityCreated.
        ArrayList<Item> items = args.getParcelableArrayList(ITEMS_KEY);
        updateItems(items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Only layout margins are set here; adapters, listeners needing getView() and images
        // follow in onActivityCreated.
        View view = inflater.inflate(R.layout.fragment_game, container, false);

        setupView(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getActivity();

        // A dedicated single-thread executor, so this loader handles image requests one at a time.
        loader = new Picasso.Builder(context).executor(
                Executors.newSingleThreadExecutor()).build();

        // The adapters must exist before the model is built: initDataModel draws images, and
        // initHomeView and handlePalette read categoryAdapter.
        initializeVerticalMenu();
        initializeItemPallete();

        if (SHOW_ADS) {
            initializeAds();
        }

        // Hide right menu
        toggleAdvancedMenu();

        // initDataModel first, because the view initialisers read its IDs; their returned counts
        // are ignored here, so itemsToLoad holds only what initHomeView adds, and handlePalette
        // then opens the first category.
        initDataModel();
        initNonChangable();
        initModelDressupView();
        initAppearanceView();
        initDressupView();
        initHomeView(MOVE_NONE, true);
        handlePalette(0);

        // The login saved by saveCredentials; absent keys read as empty strings, meaning signed
        // out.
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        username = prefs.getString(USERNAME_KEY, "");
        password = prefs.getString(PASSWORD_KEY, "");
        token = prefs.getString(TOKEN_KEY, "");

        // Lists every raw sound the fragment plays.
        notifications = new AudioNotification(context, Arrays.asList(
                R.raw.bells_fairy_short_tinkle,
                R.raw.multimedia_chime_twinkle_04, R.raw.wood_door,
                R.raw.trash));

        // Start sync of the data
        if (!username.isEmpty()) {
            // A stored user starts the background sync chain at once; the wait dialog uses the
            // ListDialogFragment tag so syncReady and checkRoomChange can find and close it.
            updateUsername(username);

            DialogFragment dialog = new WaitDialogFragment();
            dialog.show(getFragmentManager(), "ListDialogFragment");

            loginStart();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the references the fragment holds so the detached views, adapters and model can be
        // collected.
        interstitial = null;
        paletteAdapter = null;
        subcategoryAdapter = null;
        categoryAdapter = null;
        paletteItems = null;
        model = null;
        // Sync threads and purchase callbacks may still send: their messages are dropped.
        handler.fragment.clear();
        loader = null;
        mainMenuButtonSelectionListener = null;
        mainVertMenuButtonSelectionListener = null;
        toggleAdvancedMenuListener = null;
        decorationDragListener = null;
        changeRoomListener = null;
        // Credentials are cleared from memory only; SharedPreferences still hold them for the next
        // start.
        username = null;
        password = null;
        token = null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, Object data) {

        // Dispatches on the dialog's class, and each branch casts the data to the type that dialog
        // returns: a username and password Pair from sign-in, a name and credentials pair from
        // registration, an Item, a scene name, a scene ID and name Pair, a clicked view ID, or a
        // UserScene.
        if (dialog instanceof SignInDialogFragment) {
            loginUser((Pair<String, String>) data);
        } else if (dialog instanceof RegisterDialogFragment) {
            registernUser((Pair<String, Pair<String, String>>) data);
        } else if (dialog instanceof ItemOfTheDayDialogFragment) {
            handleItemOfDay((Item) data);
        } else if (dialog instanceof SaveSceneDialogFragment) {
            saveScene((String) data);
        } else if (dialog instanceof DupSceneDialogFragment) {
            saveRequest((Pair<Long, String>) data);
        } else if (dialog instanceof UserActionDialogFragment) {
            userAction((Integer) data);
        } else if (dialog instanceof ListSceneDialogFragment) {
            listScene((UserScene) data);
        } else if (dialog instanceof SocialDialogFragment) {
            socialAction((Integer) data);
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Ignore
    }

    /**
     * Changes view scale params.
     * 
     * <p>
     * Margins are given in the coordinates of the original layout and are
     * scaled to the real screen size.
     * </p>
     * 
     * @param view Current view.
     */
    private void setupView(View view) {

        // Each call moves one child to a fixed offset scaled to this screen (see refreshLayout).
        // Face zoom and doll parts use the face scale and room parts the room scale. Example:
        // eyeshadow at x 0xbc, which is 188, with faceScaleX 0.561 gets a left margin of 105.
        refreshLayout(view, R.id.mirror_back, 0x19, 0x00, faceScaleX,
                faceScaleY);
        refreshLayout(view, R.id.model_zoom, 0x00, 0x00, faceScaleX, faceScaleY);
        refreshLayout(view, R.id.eyeshadow_zoom, 0x188, 0x1f0, faceScaleX,
                faceScaleY);
        refreshLayout(view, R.id.eyewhites_zoom, 0x18c, 0x1dc, faceScaleX,
                faceScaleY);
        refreshLayout(view, R.id.eyes_zoom, 0x1ec, 0x236, faceScaleX,
                faceScaleY);
        refreshLayout(view, R.id.brows_zoom, 0x18c, 0x1dc, faceScaleX,
                faceScaleY);
        refreshLayout(view, R.id.eyelashes_zoom, 0x180, 0x206, faceScaleX,
                faceScaleY);
        refreshLayout(view, R.id.mouth_zoom, 0x21c, 0x314, faceScaleX,
                faceScaleY);
        refreshLayout(view, R.id.blush_zoom, 0x18c, 0x272, faceScaleX,
                faceScaleY);
        refreshLayout(view, R.id.shirt_zoom, 0x00, 0x4ec, faceScaleX,
                faceScaleY);
        refreshLayout(view, R.id.hair_zoom, 0x02, 0x00, faceScaleX, faceScaleY);

        refreshLayout(view, R.id.mirror_front, 0x00, 0x00, faceScaleX,
                faceScaleY);
        refreshLayout(view, R.id.mirror_back, 0x19, 0x00, faceScaleX,
                faceScaleY);
        refreshLayout(view, R.id.model, 0x00, 0x00, faceScaleX, faceScaleY);
        refreshLayout(view, R.id.eyeshadow, 0xbc, 0x72, faceScaleX, faceScaleY);
        refreshLayout(view, R.id.eyewhites, 0xc0, 0x70, faceScaleX, faceScaleY);
        refreshLayout(view, R.id.eye, 0xc8, 0x78, faceScaleX, faceScaleY);
        refreshLayout(view, R.id.brows, 0xbc, 0x6e, faceScaleX, faceScaleY);
        refreshLayout(view, R.id.eyelashes, 0xbc, 0x72, faceScaleX, faceScaleY);
        refreshLayout(view, R.id.mouth, 0xd0, 0x94, faceScaleX, faceScaleY);
        refreshLayout(view, R.id.blush, 0xc0, 0x80, faceScaleX, faceScaleY);
        refreshLayout(view, R.id.shoes, 0xa0, 0x310, faceScaleX, faceScaleY);
        refreshLayout(view, R.id.pants, 0x7c, 0x17c, faceScaleX, faceScaleY);
        refreshLayout(view, R.id.shirt, 0x1a, 0xa8, faceScaleX, faceScaleY);
        refreshLayout(view, R.id.glasses, 0xb8, 0x70, faceScaleX, faceScaleY);
        refreshLayout(view, R.id.necklace, 0xae, 0xb4, faceScaleX, faceScaleY);
        refreshLayout(view, R.id.hair, 0x70, 0x18, faceScaleX, faceScaleY);
        refreshLayout(view, R.id.earings, 0xa8, 0x80, faceScaleX, faceScaleY);

        // Both room layouts get identical margins because either one may show the current room,
        // depending on flipRoom.
        View roomA = view.findViewById(R.id.room_a);
        refreshLayout(roomA, R.id.wallpaper, 0x00, 0x9e, roomScaleX, roomScaleY);
        refreshLayout(roomA, R.id.floor, 0x00, 0x45e, roomScaleX, roomScaleY);
        refreshLayout(roomA, R.id.paint, 0x00, 0x00, roomScaleX, roomScaleY);
        refreshLayout(roomA, R.id.trim, 0x00, 0x00, roomScaleX, roomScaleY);
        refreshLayout(roomA, R.id.left_door, 0x00, 0x170, roomScaleX, roomScaleY);
        refreshLayout(roomA, R.id.right_door, 0x76c, 0x170, roomScaleX,
                roomScaleY);

        View roomB = view.findViewById(R.id.room_b);
        refreshLayout(roomB, R.id.wallpaper, 0x00, 0x9e, roomScaleX, roomScaleY);
        refreshLayout(roomB, R.id.floor, 0x00, 0x45e, roomScaleX, roomScaleY);
        refreshLayout(roomB, R.id.paint, 0x00, 0x00, roomScaleX, roomScaleY);
        refreshLayout(roomB, R.id.trim, 0x00, 0x00, roomScaleX, roomScaleY);
        refreshLayout(roomB, R.id.left_door, 0x00, 0x170, roomScaleX, roomScaleY);
        refreshLayout(roomB, R.id.right_door, 0x76c, 0x170, roomScaleX,
                roomScaleY);

        // The dressup room is laid out like the two home rooms but has no doors.
        View dressupRoom = view.findViewById(R.id.dressup_room);
        refreshLayout(dressupRoom, R.id.wallpaper, 0x00, 0x9e, roomScaleX,
                roomScaleY);
        refreshLayout(dressupRoom, R.id.floor, 0x00, 0x45e, roomScaleX,
                roomScaleY);
        refreshLayout(dressupRoom, R.id.paint, 0x00, 0x00, roomScaleX,
                roomScaleY);
        refreshLayout(dressupRoom, R.id.trim, 0x00, 0x00, roomScaleX,
                roomScaleY);

        // These margins only hold until checkDollUpdate replaces the doll's layout params.
        refreshLayout(view, R.id.doll, 0x00, 0x15e, modelScaleX, modelScaleY);

        // Both radio groups drive tab changes through the listener fields declared above.
        RadioGroup mainMenu = (RadioGroup) view.findViewById(R.id.main_menu);
        mainMenu.setOnCheckedChangeListener(mainMenuButtonSelectionListener);

        RadioGroup mainVertMenu = (RadioGroup) view
                .findViewById(R.id.main_menu_vert);
        mainVertMenu
                .setOnCheckedChangeListener(mainVertMenuButtonSelectionListener);

        View homeButton = view.findViewById(R.id.homeButton);
        homeButton.setOnClickListener(toggleAdvancedMenuListener);

        // Setup Drag and Drop
        int rooma, roomb;
        // flipRoom picks which layout counts as A; both layouts' doors get the same zones and
        // click listener below.
        if (flipRoom) {
            rooma = R.id.room_b;
            roomb = R.id.room_a;
        } else {
            rooma = R.id.room_a;
            roomb = R.id.room_b;
        }

        View parentA = view.findViewById(rooma);
        View parentB = view.findViewById(roomb);

        View aLeftDoor = parentA.findViewById(R.id.left_door);
        View aRightDoor = parentA.findViewById(R.id.right_door);

        View bLeftDoor = parentB.findViewById(R.id.left_door);
        View bRightDoor = parentB.findViewById(R.id.right_door);

        // The doll's drag starts bounded by the dressup floor; changeTab and
        // reattachDollInHomeView call setBounds again when the doll moves between rooms.
        dollListener = new LayoutDragListener(
                dressupRoom.findViewById(R.id.floor), MARGIN_SCALE_X,
                MARGIN_SCALE_Y);
        dollListener.setListener(dollDragListener);
        // All four doors are zones for the doll, whichever layout they belong to; onDrop skips
        // hidden doors by checking visibility.
        dollListener.addZone(aLeftDoor);
        dollListener.addZone(aRightDoor);
        dollListener.addZone(bLeftDoor);
        dollListener.addZone(bRightDoor);

        View dollView = view.findViewById(R.id.doll);
        dollView.setOnTouchListener(dollListener);

        // Setup click listeners on doors.
        aLeftDoor.setOnClickListener(changeRoomListener);
        // initHomeView turns door clicks off during a room change and back on when it ends.
        aRightDoor.setOnClickListener(changeRoomListener);

        bLeftDoor.setOnClickListener(changeRoomListener);
        bRightDoor.setOnClickListener(changeRoomListener);

        // Setup logo and user interaction
        view.findViewById(R.id.logo_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showUserActions();
                    }
                });
        view.findViewById(R.id.current_user).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showUserActions();
                    }
                });
        view.findViewById(R.id.load_scene).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showLoadScene();
                    }
                });
        view.findViewById(R.id.share_social).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        shareSocail();
                    }
                });
        view.findViewById(R.id.save_scene).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showSaveScene();
                    }
                });
        view.findViewById(R.id.show_trashcan).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        toggleTrashcan();
                    }
                });

        ToggleButton toggle_menu = (ToggleButton) view
                .findViewById(R.id.toggle_menu);
        // The toggle shows or hides the global menus and, subject to showTrash, the trash can.
        toggle_menu
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        displayMenus(isChecked);
                    }
                });
    }

    /**
     * Changes margins on the view.
     * 
     * @param parent Parent of a view to resize.
     * @param id View resource ID.
     * @param x Left margin.
     * @param y Top margin.
     * @param scaleX Width scale multiplier.
     * @param scaleY Height scale multiplier.
     */
    private void refreshLayout(View parent, int id, int x, int y, float scaleX,
            float scaleY) {
        // The child must have margin-capable layout params, since the cast assumes it; only the
        // left and top margins change. Example: y 0x45e, which is 1118, with roomScaleY 0.521
        // gives a top margin of 582.
        View view = parent.findViewById(id);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view
                .getLayoutParams();
        params.leftMargin = (int) (x * scaleX);
        params.topMargin = (int) (y * scaleY);
        view.requestLayout();
    }

    /**
     * Registers new user.
     * 
     * @param credentials Pair of username to credentials pair.
     */
    private void registernUser(
            final Pair<String, Pair<String, String>> credentials) {
        // credentials.second holds the password and its confirmation; all three strings go to
        // RegisterRequest.
        final String name = credentials.first;
        final String pass = credentials.second.first;
        final String confirm = credentials.second.second;

        new RegisterRequest() {

            private DialogFragment dialog;

            @Override
            protected void onPreExecute() {
                dialog = new WaitDialogFragment();
                dialog.show(getFragmentManager(), "WaitDialogFragment");
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // Any reply without ErrorMessage counts as a successful registration; a reply
                // lacking AuthToken leaves token empty.
                if (!result.has("ErrorMessage")) {
                    // Valid registration. Continue.
                    username = name;
                    password = pass;
                    token = result.optString("AuthToken", "");

                    // Palettes are rebuilt empty because the local tables are wiped for the new
                    // account in the task below.
                    paletteItems.clear();
                    for (int i = 0; i < TAB_COUNT; i++) {
                        paletteItems.add(new SparseArray<List<Item>>());
                    }

                    // A second task does the account switch: credentials are saved and tables
                    // wiped on the worker thread, default items are merged on the UI thread, then
                    // server data is fetched with the new token, passing proccess false because
                    // there is no login reply to parse.
                    new AsyncTask<Void, Void, JSONObject>() {

                        @Override
                        protected JSONObject doInBackground(Void... params) {
                            Context context = getActivity();

                            saveCredentials(username, password, token);
                            resetTables();

                            final List<Item> items = FirstStartUtils.prepareItems(context);
                            // updateItems changes paletteItems, which the UI thread owns, so it is
                            // posted; retrieveData posts its own merge later, so the default items
                            // are in place first.
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    updateItems(items);
                                }
                            });

                            // Its result is not read in onPostExecute.
                            return retrieveData(null, false);
                        }

                        @Override
                        protected void onPostExecute(JSONObject result) {
                            // Rebuilds the default model and redraws the doll and the start room;
                            // itemsToLoad gets the face and zoom images found plus a flat 6 for
                            // the clothes, and checkRoomChange counts them down.
                            initDataModel();
                            itemsToLoad = 0;
                            itemsToLoad += initModelDressupView();
                            itemsToLoad += initAppearanceView();
                            itemsToLoad += 6;
                            initDressupView();
                            initHomeView(MOVE_NONE, true);

                            initDataModel();
                            initModelDressupView();

                            // dismissAllowingStateLoss does not throw if the fragment's state was
                            // saved while the task ran.
                            dialog.dismissAllowingStateLoss();
                        }
                    }.execute();
                } else {
                    // Throw error
                    String header = "";
                    String message = result.optString("ErrorMessage");

                    // Known server error names map to localised messages with no title; any other
                    // name is shown as is under the generic error title.
                    if ("UserAlreadyExistsException".equals(message)) {
                        message = getString(R.string.user_exists_error);
                    } else if ("PasswordTooShortException".equals(message)) {
                        message = getString(R.string.password_too_short_error);
                    } else {
                        header = getString(R.string.generic_error);
                    }

                    dialog.dismissAllowingStateLoss();

                    showError(header, message);
                }
            }
        }.execute(name, pass, confirm);
    }

    /**
     * Starts of the server synchronization.
     * 
     * @param credentials Pair of the {@link String} containing username and
     *            password.
     */
    private void loginUser(final Pair<String, String> credentials) {
        // Stored in fields before the task runs because retrieveData reads them to save the
        // credentials after a successful login.
        username = credentials.first;
        password = credentials.second;

        new AsyncTask<Void, Void, JSONObject>() {

            private DialogFragment dialog;

            @Override
            protected void onPreExecute() {
                dialog = new WaitDialogFragment();
                dialog.show(getFragmentManager(), "WaitDialogFragment");
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
                // Blocking network calls are fine here since doInBackground runs on a worker
                // thread.
                JSONObject respond = new LoginRequest().executeSync(username,
                        password);

                // With proccess true, retrieveData returns the login reply itself when it holds
                // ErrorMessage or lacks AuthToken, and an empty JSONObject on success.
                return retrieveData(respond, true);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                dialog.dismissAllowingStateLoss();

                // Only failures reach the user here; on success retrieveData has already saved the
                // credentials, updated the user label and queued the image downloads.
                if (result.has("ErrorMessage")) {
                    // Login failed. Continue.
                    username = "";
                    // Fields are cleared but SharedPreferences are not, since retrieveData
                    // returned before saving; an earlier stored login stays on disk.
                    password = "";
                    token = "";

                    // Throw error
                    String header = "";
                    String message = result.optString("ErrorMessage");

                    if ("InvalidCredentialsException".equals(message)) {
                        message = getString(R.string.invalid_credentials_error);
                    } else {
                        header = getString(R.string.generic_error);
                    }

                    showError(header, message);
                }
            }
        }.execute();
    }

    /**
     * Adds item of the day to the data model and visible view.
     * 
     * @param selected Item of the day.
     */
    private void handleItemOfDay(Item selected) {
        // Brings the UI to the item's tab and category, adds the item to the palette, applies it,
        // then tells the server it was taken.
        int type = selected.type;

        // The tab is switched only when the category list differs from the item's type; checking
        // the radio buttons keeps the menus in step with the new tab.
        if (categoryAdapter.getCategory() != type) {
            categoryAdapter.setCategory(type);

            View view = getView();

            switch (type) {
            case APPEARANCE_TYPE:
                RadioButton radioButton = (RadioButton) view
                        .findViewById(R.id.modelButton);
                radioButton.setChecked(true);

                // Home room and decoration items switch to HOME_TYPE and pass their own type as
                // the sub tab, which changeTab turns into the category list.
                changeTab(type, 0);
                break;
            case HOME_ROOM_TYPE:
                radioButton = (RadioButton) view.findViewById(R.id.design);
                radioButton.setChecked(true);

                radioButton = (RadioButton) view.findViewById(R.id.homeButton);
                radioButton.setChecked(true);

                changeTab(HOME_TYPE, type);
                break;
            case DRESSUP_TYPE:
                radioButton = (RadioButton) view
                        .findViewById(R.id.dressupButton);
                radioButton.setChecked(true);

                changeTab(type, 0);
                break;
            case HOME_INTERIOR_TYPE:
                radioButton = (RadioButton) view.findViewById(R.id.decorate);
                radioButton.setChecked(true);

                radioButton = (RadioButton) view.findViewById(R.id.homeButton);
                radioButton.setChecked(true);

                changeTab(HOME_TYPE, type);
                break;
            }
        }

        // The category's palette list is created if none existed yet.
        List<Item> items = paletteItems.get(selected.type).get(
                selected.categoryId);

        if (items == null) {
            items = new ArrayList<Item>();
            paletteItems.get(selected.type).put(selected.categoryId, items);
        }

        // Items match by equals, so a copy already in the palette is updated rather than added
        // twice.
        if (!items.contains(selected)) {
            items.add(selected);
        } else {
            // The palette's copy, also the one its image download saves, takes the accepted values.
            items.get(items.indexOf(selected)).copyValues(selected);
            selected = items.get(items.indexOf(selected));
        }

        // Opens the item's category, which rebuilds the palette through updateSubcategory, then
        // marks the item as selected.
        int position = categoryAdapter.getItemPositionById(selected.categoryId);

        updateSubcategory(categoryAdapter.getItem(position));

        categoryAdapter.setSelected(position);
        categoryAdapter.notifyDataSetChanged();
        paletteAdapter.setSelected(selected.itemId);

        // Applying also records the item's ID in the model or the current room; decoration items
        // add a new decoration to the current room.
        switch (type) {
        case APPEARANCE_TYPE:
            updateModelView(selected);
            break;
        case HOME_ROOM_TYPE:
            updateRoomView(flipRoom, selected);
            break;
        case DRESSUP_TYPE:
            updateDressupView(selected);
            break;
        case HOME_INTERIOR_TYPE:
            addDecoration(selected);
            break;
        }

        // Sent without waiting for a reply and with the current token.
        new SubmitItemOfDayRequest(selected).execute(token);
    }

    /**
     * Saves current appearance into the database and in the cloud.
     * 
     * <p>
     * This call does happen when user press "Save" in the save dialog.
     * </p>
     * 
     * @param modelName Name of the scene.
     */
    private void saveScene(final String modelName) {
        // An empty name is rejected before any database access.
        if (modelName.isEmpty()) {
            showError(getString(R.string.generic_error),
                    getString(R.string.model_name_too_short_error));
        } else {
            // The name lookup runs off the UI thread; a match sends the user through
            // DupSceneDialogFragment, whose answer reaches saveRequest via onDialogPositiveClick.
            new AsyncTask<Void, Void, Long>() {

                private DialogFragment dialog;

                @Override
                protected void onPreExecute() {
                    dialog = new WaitDialogFragment();
                    dialog.show(getFragmentManager(), "WaitDialogFragment");
                }

                @Override
                protected Long doInBackground(Void... params) {
                    UserScene scene = new Select()
                            .from(UserScene.class)
                            .where(String.format("%s = ?", "name"), modelName)
                            .executeSingle();

                    // The existing scene's itemId, or null when no local scene has this name.
                    return scene == null ? null : scene.itemId;
                }

                @Override
                protected void onPostExecute(Long result) {
                    dialog.dismissAllowingStateLoss();

                    if (result != null) {
                        showDupScene(result, modelName);
                    } else {
                        // A null ID is passed on, and saveRequest sends it to SaveSceneRequest as
                        // a null third argument.
                        saveRequest(new Pair<Long, String>(null, modelName));
                    }
                }
            }.execute();
        }
    }

    /**
     * Saves the scene together with a thumbnail of the current model.
     * 
     * @param saveData Tuple of the saved scene id and model name.
     */
    private void saveRequest(Pair<Long, String> saveData) {
        // id is null for a new scene and the existing scene's itemId when the user chose to
        // replace it.
        final Long id = saveData.first;
        final String modelName = saveData.second;

        // Each save stores its own copy of the model with all the rooms
        UserModel copy = new UserModel();
        copy.copyValues(model);
        copy.rooms = new ArrayList<Room>();

        // Rooms and decorations are copied one by one and relinked to their new parents, so the
        // saved model has its own Room and Decoration objects.
        for (Room room : model.rooms(false)) {
            Room newRoom = new Room();
            newRoom.copyValues(room);
            newRoom.model = copy;
            newRoom.decorations = new ArrayList<Decoration>();

            for (Decoration decoration : room.decorations(false)) {
                Decoration newDecoration = new Decoration();
                newDecoration.copyValues(decoration);
                newDecoration.room = newRoom;
                newRoom.decorations.add(newDecoration);
            }

            copy.rooms.add(newRoom);
        }

        // Create the picture
        View image = getView().findViewById(R.id.model_image);
        image.buildDrawingCache();
        // model_image is drawn into its drawing cache and scaled to 170 by 160 pixels; the cache
        // is released right after.
        Bitmap thumb = Bitmap.createScaledBitmap(image.getDrawingCache(),
                170, 160, true);
        image.destroyDrawingCache();
        thumb.setDensity(72);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            // PNG is lossless, so Bitmap.compress ignores the quality value 90; the bytes are
            // stored on the copy as Base64 text.
            thumb.compress(Bitmap.CompressFormat.PNG, 90, stream);
            copy.photo = Base64.encodeToString(stream.toByteArray(),
                    Base64.DEFAULT);
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
                // Just ignore
            }
        }

        // SaveSceneRequest receives the token, the scene name and the existing scene ID as a
        // string, or null.
        new SaveSceneRequest(getActivity(), copy) {

            private DialogFragment dialog;

            @Override
            protected void onPreExecute() {
                dialog = new WaitDialogFragment();
                dialog.show(getFragmentManager(), "WaitDialogFragment");
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dialog.dismissAllowingStateLoss();
            }
        }.execute(token, modelName, id != null ? id.toString() : null);
    }

    /**
     * Provides user action after user choice from the dialog.
     * 
     * @param choice ID of the view which was clicked.
     */
    public void userAction(int choice) {

        // Choices are clicked view IDs from UserActionDialogFragment; other IDs do nothing.
        switch (choice) {
        case R.id.login:
            showSignIn();
            break;
        case R.id.regisgter:
            showRegister();
            break;
        case R.id.logout:
            logoutUser();
            break;
        }
    }

    /**
     * Provides social action after the user choice from the dialog.
     * 
     * @param choice ID of the view which was clicked.
     */
    public void socialAction(int choice) {

        // Choices are clicked view IDs from SocialDialogFragment; other IDs do nothing.
        switch (choice) {
        case R.id.facebook:
            facebookImage();
            break;
        case R.id.email:
            mailImage();
            break;
        }
    }

    /**
     * Loads user model if it is stored locally or in the server.
     * 
     * @param model User model to load.
     */
    public void listScene(final UserScene model) {

        // Loads a saved scene: clears the current images on the UI thread, builds a full model off
        // it, and redraws everything when it returns.
        new AsyncTask<UserScene, Void, UserModel>() {

            @Override
            protected void onPreExecute() {
                // Remove old model
                View view = getView();
                ImageView modelZoom = (ImageView) view
                        .findViewById(R.id.model_zoom);
                ImageView hairZoom = (ImageView) view.findViewById(R.id.hair_zoom);
                ViewGroup parentA = (ViewGroup) view.findViewById(R.id.room_a);
                ViewGroup parentB = (ViewGroup) view.findViewById(R.id.room_b);

                // Reset image cache
                modelZoom.setImageBitmap(null);
                // Zoom face and hair bitmaps are cleared and both room layouts lose their
                // decorations before the new model arrives.
                hairZoom.setImageBitmap(null);

                cleanRoomDecorations(parentA);
                cleanRoomDecorations(parentB);
            }

            @Override
            protected UserModel doInBackground(UserScene... params) {
                UserScene model = params[0];

                // Is model exists locally?
                UserModel userModel = new Select()
                        .from(UserModel.class)
                        .where(String.format("%s = %s", "itemId",
                                model.itemId)).orderBy("Id DESC").executeSingle();

                // The newest local row with the scene's itemId, by Id descending, is used first;
                // with none stored the server is asked, and its reply may still be null.
                if (userModel == null) {
                    // Get from the server
                    userModel = new LoadSceneRequest(model)
                            .executeSync(token);
                }

                if (userModel != null) {
                    // Copy the model with all the rooms
                    UserModel dstModel = new UserModel();
                    // The loaded model is copied so the live model never shares objects with the
                    // stored rows.
                    dstModel.copyValues(userModel);
                    dstModel.rooms = new ArrayList<Room>();

                    List<Room> rooms = userModel.rooms(true);

                    // Builds one room per entry of ROOM_NAMES, in that order; saved rooms with
                    // names not in ROOM_NAMES are dropped, and missing ones are created with
                    // defaults.
                    for (String name : ROOM_NAMES) {
                        Room newRoom = new Room();
                        newRoom.model = dstModel;

                        newRoom.decorations = new ArrayList<Decoration>();

                        Room room = null;

                        for (Room current_room : rooms) {
                            if (name.equals(current_room.name)) {
                                room = current_room;
                                break;
                            }
                        }

                        if (room != null) {

                            newRoom.copyValues(room);

                            List<Decoration> decorations = room
                                    .decorations(true);
                            // A saved room with no doll decoration gets one at the default spot,
                            // so each room initHomeView shows has a doll entry.
                            boolean noDoll = true;

                            for (Decoration decoration : decorations) {
                                Decoration newDecoration = new Decoration();
                                newDecoration.copyValues(decoration);
                                newDecoration.room = newRoom;
                                newRoom.decorations.add(newDecoration);

                                if (decoration.doll) {
                                    noDoll = false;
                                }
                            }

                            if (noDoll) {
                                // Add doll decoration
                                newRoom.decorations
                                        .add(createDollDecoration(newRoom));
                            }

                        } else {
                            // Setup the new room
                            newRoom.name = name;

                            // A room missing from the save starts with the lowest-ID item of each
                            // surface category and a doll; visible is false, so nothing is drawn
                            // from this worker thread.
                            newRoom.modelX = 0;
                            newRoom.modelY = 350;
                            newRoom.modelOrder = 0;

                            newRoom.ceiling = selectFirstItem(HOME_ROOM_TYPE, CEILING_CATEGORY, false);
                            newRoom.floor = selectFirstItem(HOME_ROOM_TYPE, FLOOR_CATEGORY, false);
                            newRoom.wallpaper = selectFirstItem(HOME_ROOM_TYPE, WALLPAPER_CATEGORY, false);
                            newRoom.paint = selectFirstItem(HOME_ROOM_TYPE, PAINT_CATEGORY, false);

                            newRoom.decorations = new ArrayList<Decoration>();

                            newRoom.decorations
                                    .add(createDollDecoration(newRoom));
                        }

                        dstModel.rooms.add(newRoom);
                    }

                    return dstModel;
                }

                // Only reached when both sources gave nothing, so this returns null.
                return userModel;
            }

            @Override
            protected void onPostExecute(UserModel result) {

                // null shows model_not_found; otherwise the new model replaces the live one and
                // every view is redrawn with the same load count set-up as after registration.
                if (result == null) {
                    showError("", getString(R.string.model_not_found));
                } else {
                    GameFragment.this.model = result;

                    itemsToLoad = 0;
                    itemsToLoad += initModelDressupView();
                    itemsToLoad += initAppearanceView();
                    itemsToLoad += 6;
                    initDressupView();
                    initHomeView(MOVE_NONE, true);
                }
            }
        }.execute(model);
    }

    /** Performs user logout. */
    public void logoutUser() {
        // Clears the credentials in memory, then on a worker thread in preferences and all five
        // tables, and reloads the default items.
        username = "";
        password = "";
        token = "";

        new AsyncTask<Void, Void, List<Item>>() {

            private DialogFragment dialog;

            @Override
            protected void onPreExecute() {
                dialog = new WaitDialogFragment();
                // Tagged ListDialogFragment, so checkRoomChange dismisses this dialog when the
                // default room's images have all loaded.
                dialog.show(getFragmentManager(), "ListDialogFragment");
            }

            @Override
            protected List<Item> doInBackground(Void... params) {
                Context context = getActivity();

                saveCredentials("", "", "");
                resetTables();

                return FirstStartUtils.prepareItems(context);
            }

            @Override
            protected void onPostExecute(List<Item> result) {
                // Palettes are emptied before updateItems so only the default items remain.
                paletteItems.clear();
                for (int i = 0; i < TAB_COUNT; i++) {
                    paletteItems.add(new SparseArray<List<Item>>());
                }

                updateUsername(getString(R.string.disconnected));
                updateItems(result);

                initDataModel();
                itemsToLoad = 0;
                itemsToLoad += initModelDressupView();
                itemsToLoad += initAppearanceView();
                itemsToLoad += 6;
                initDressupView();
                initHomeView(MOVE_NONE, true);
            }
        }.execute();
    }

    /** Shows user action dialog. */
    public void showUserActions() {

        // The vertical menu is closed before any dialog opens.
        if (isAdvancedMenuVisible()) {
            toggleAdvancedMenu();
        }

        // The dialog is told whether nobody is signed in, judged by an empty username.
        DialogFragment dialog = UserActionDialogFragment.newInstance(username
                .isEmpty());
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "UserActionDialogFragment");
    }

    /** Shows save scene dialog. */
    public void showSaveScene() {

        if (isAdvancedMenuVisible()) {
            toggleAdvancedMenu();
        }

        // Saving needs a signed-in user; loginCheck shows the login error otherwise.
        if (loginCheck()) {
            DialogFragment dialog = new SaveSceneDialogFragment();
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "SaveDialogFragment");
        }
    }

    /** Hides trash can or brings it back. */
    public void toggleTrashcan() {
        // Flips the remembered choice and applies it at once; displayMenus and performSocial
        // honour it too.
        showTrash = !showTrash;
        View trashcan = getView().findViewById(R.id.trashcan);

        trashcan.setVisibility(showTrash ? View.VISIBLE : View.GONE);
    }

    /** Shows sign in dialog. */
    public void showSignIn() {
        DialogFragment dialog = new SignInDialogFragment();
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "SignInDialogFragment");
    }

    /** Shows register dialog. */
    public void showRegister() {
        DialogFragment dialog = new RegisterDialogFragment();
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "RegisterDialogFragment");
    }

    /** Shows list scene dialog. */
    public void showLoadScene() {

        if (isAdvancedMenuVisible()) {
            toggleAdvancedMenu();
        }

        // Loading scenes needs a signed-in user; loginCheck shows the login error otherwise.
        if (loginCheck()) {
            DialogFragment dialog = new ListSceneDialogFragment();
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "ListDialogFragment");
        }
    }

    /** Show social dialog. */
    public void shareSocail() {

        if (isAdvancedMenuVisible()) {
            toggleAdvancedMenu();
        }

        DialogFragment dialog = new SocialDialogFragment();
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "SocialDialogFragment");
    }

    /**
     * Shows error dialog.
     * 
     * @param title Title of the error dialog.
     * @param body Body of the error dialog.
     */
    public void showError(String title, String body) {

        // Every error in this fragment goes through here; an empty title is allowed.
        DialogFragment dialog = ErrorDialogFragment.newInstance(title, body);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "ErrorDialogFragment");
    }

    /**
     * Shows duplicate scene dialog.
     * 
     * @param itemId Item ID of the scene which duplicates the one that is going
     *            to be saved.
     * @param modelName Model name which caused duplication.
     */
    public void showDupScene(Long itemId, String modelName) {

        DialogFragment dialog = DupSceneDialogFragment.newInstance(modelName,
                itemId);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "DupSceneDialogFragment");
    }

    /** Displays Item of the Day dialog. */
    public void showItemOftheDay(String token) {

        // The item-of-the-day reply from retrieveData is passed through as the dialog's argument.
        DialogFragment dialog = ItemOfTheDayDialogFragment.newInstance(token);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "ItemOfTheDayDialogFragment");
    }

    /**
     * Performs login check by username.
     * 
     * <p>
     * If not logged in, displays login error.
     * </p>
     * 
     * @return <code>true</code> if logged in, <code>false</code> otherwise.
     */
    protected boolean loginCheck() {
        // username is empty after logout, a failed login or no stored login, so emptiness means
        // signed out.
        boolean allowed = !username.isEmpty();

        if (!allowed) {
            showError("", getString(R.string.login_error));
        }

        return allowed;
    }

    /** Shows or hides right menu. */
    private void toggleAdvancedMenu() {
        final View menu = getView().findViewById(R.id.main_menu_vert);
        // The enabled flag, not visibility, records whether the menu is open: it flips at once
        // while visibility changes only at the animation edges, so isAdvancedMenuVisible is right
        // even mid-animation.
        final boolean visible = menu.isEnabled();

        Animation anim = AnimationUtils.loadAnimation(getActivity(),
                visible ? R.anim.bounce_out : R.anim.bounce_in);
        menu.setEnabled(!visible);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // When opening, the menu becomes visible as bounce_in starts; when closing it
                // stays visible until bounce_out ends, then goes GONE.
                if (!visible) {
                    menu.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Ignore
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (visible) {
                    menu.setVisibility(View.GONE);
                }
            }
        });

        menu.startAnimation(anim);
    }

    /** Hides right menu. */
    private void hideAdvancedMenu() {
        // Closes the menu with the hide animation whatever its state; changeTab uses it when
        // leaving the home tab.
        final View menu = getView().findViewById(R.id.main_menu_vert);

        Animation anim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.hide);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Ignore
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Ignore
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menu.setVisibility(View.GONE);
            }
        });
        menu.setEnabled(false);

        menu.startAnimation(anim);
    }

    /** Returns whenever advanced menu is visible or not. */
    private boolean isAdvancedMenuVisible() {
        View menu = getView().findViewById(R.id.main_menu_vert);

        return menu.isEnabled();
    }

    /**
     * Builds a fresh default model: the lowest-ID item for most slots, fixed IDs for eyeshadow and
     * the accessories, and ROOM_COUNT rooms with default surfaces and a doll. Slots chosen with
     * visible true are drawn as they are chosen.
     */
    private void initDataModel() {
        model = new UserModel();

        // true draws each chosen face part on the doll and its zoom view right away.
        model.brows = selectFirstItem(APPEARANCE_TYPE, BROW_CATEGORY, true);
        // Category 2 is the one updateModelView and getInitialSelection map to eyesColor.
        model.eyesColor = selectFirstItem(APPEARANCE_TYPE, 2, true);
        model.eyeslashes = selectFirstItem(APPEARANCE_TYPE, EYELASHES_CATEGORY, true);
        // Eyeshadow starts at item ID 170; when no such item exists the slot becomes -1 and
        // nothing is drawn.
        model.eyeshadow = selectItemById(APPEARANCE_TYPE, EYESHADOW_CATEGORY, 170);
        model.hair = selectFirstItem(APPEARANCE_TYPE, HAIR_CATEGORY, true);
        model.mouth = selectFirstItem(APPEARANCE_TYPE, MOUTH_CATEGORY, true);
        model.skin = selectFirstItem(APPEARANCE_TYPE, MODEL_CATEGORY, true);

        // Accessories and shoes start at ID 0, the empty item, which draws cancel_img.
        model.earings = selectItemById(DRESSUP_TYPE, EARINGS_CATEGORY, 0);
        model.glasses = selectItemById(DRESSUP_TYPE, GLASSES_CATEGORY, 0);
        model.necklace = selectItemById(DRESSUP_TYPE, NECKLACE_CATEGORY, 0);
        model.pants = selectFirstItem(DRESSUP_TYPE, PANTS_CATEGORY, true);
        model.shirt = selectFirstItem(DRESSUP_TYPE, SHIRT_CATEGORY, true);
        model.shoes = selectItemById(DRESSUP_TYPE, SHOES_CATEGORY, 0);
        model.rooms = new ArrayList<Room>(ROOM_COUNT);

        for (int i = 0; i < ROOM_COUNT; i++) {
            Room room = new Room();
            room.name = ROOM_NAMES[i];
            room.model = model;
            room.decorations = new ArrayList<Decoration>();

            // Room surfaces are not drawn here (visible false); initHomeView draws the current
            // room.
            room.ceiling = selectFirstItem(HOME_ROOM_TYPE, CEILING_CATEGORY, false);
            room.floor = selectFirstItem(HOME_ROOM_TYPE, FLOOR_CATEGORY, false);
            room.wallpaper = selectFirstItem(HOME_ROOM_TYPE, WALLPAPER_CATEGORY, false);
            room.paint = selectFirstItem(HOME_ROOM_TYPE, PAINT_CATEGORY, false);

            // Add doll always first
            room.decorations.add(createDollDecoration(room));

            model.rooms.add(room);
        }

        // The dressup room's doll placement, tied to no Room; changeTab sets it as the doll view's
        // tag in the dressup tab.
        dollDressupMeta = createDollDecoration(null);
    }

    /**
     * Returns the lowest itemId in the category, drawing that item when visible is true, or -1
     * when the category has no items.
     */
    private long selectFirstItem(int tab, int category, boolean visible) {
        SparseArray<List<Item>> tabList = paletteItems.get(tab);
        List<Item> itemList = tabList.get(category);

        Item selected = null;

        if (itemList != null && itemList.size() > 0) {
            selected = findFirstByPosition(itemList);
        }

        if (selected != null) {

            if (visible) {
                updateVisibleView(tab, selected);
            }

            return selected.itemId;
        }

        return -1;
    }

    /**
     * Selects item by id in the list of items belonging to tab and category.
     * 
     * <p>
     * Currently used only for the shoes, glasses, earrings, necklaces and
     * eyeshadow. An ID of 0 selects the empty item.
     * </p>
     * 
     * @param tab Tab of the item.
     * @param category Category of the item.
     * @param id Item ID to select.
     * @return Selected item ID.
     */
    private long selectItemById(int tab, int category, int id) {
        long result;

        // ID 0 draws a synthetic empty item and stores 0 without any palette lookup; an ID not in
        // the palette stores -1 and draws nothing.
        if (id == 0) {
            updateVisibleView(tab, createEmptyItem(tab, category));
            result = 0;
        } else {
            Item selected = findFirstById(tab, category, id);

            if (selected != null) {
                updateVisibleView(tab, selected);
                result = selected.itemId;
            } else {
                result = -1;
            }
        }

        return result;
    }

    /** Updates view depending on the tab. */
    private void updateVisibleView(int tab, Item selected) {
        // Decoration items are not handled here, so selectFirstItem and selectItemById draw
        // nothing for that tab.
        switch (tab) {
        case APPEARANCE_TYPE:
            updateModelView(selected);
            break;
        case HOME_ROOM_TYPE:
            updateRoomView(flipRoom, selected);
            break;
        case DRESSUP_TYPE:
            updateDressupView(selected);
            break;
        }
    }

    /**
     * Stores the item's ID in the matching face slot of the model and draws both the doll image
     * and its zoom counterpart; an item with no local image is downloaded first.
     */
    private void updateModelView(final Item selected) {
        int zoomId, id;

        switch (selected.categoryId) {
        case EYESHADOW_CATEGORY:
            model.eyeshadow = selected.itemId;
            zoomId = R.id.eyeshadow_zoom;
            id = R.id.eyeshadow;
            break;
        case BROW_CATEGORY:
            model.brows = selected.itemId;
            zoomId = R.id.brows_zoom;
            id = R.id.brows;
            break;
        case EYELASHES_CATEGORY:
            model.eyeslashes = selected.itemId;
            zoomId = R.id.eyelashes_zoom;
            id = R.id.eyelashes;
            break;
        case MOUTH_CATEGORY:
            model.mouth = selected.itemId;
            zoomId = R.id.mouth_zoom;
            id = R.id.mouth;
            break;
        case 2:
            model.eyesColor = selected.itemId;
            zoomId = R.id.eyes_zoom;
            id = R.id.eye;
            break;
        case MODEL_CATEGORY:
            model.skin = selected.itemId;
            zoomId = R.id.model_zoom;
            id = R.id.model;
            break;
        case HAIR_CATEGORY:
            model.hair = selected.itemId;
            zoomId = R.id.hair_zoom;
            id = R.id.hair;
            break;
        // Unknown categories get -1 view IDs, which updateImage ignores.
        default:
            zoomId = -1;
            id = -1;
        }

        // With a local image both views update at once.
        if (selected.imageName != null) {
            updateFaceImage(zoomId, selected.zoomName);
            updateModelImage(id, selected.imageName);
        } else {
            // Import the image onto device
            final DialogFragment dialog = new WaitDialogFragment();
            // The wait dialog stays up until the queue reaches this item and calls back.
            dialog.show(getFragmentManager(), "WaitDialogFragment");

            final int zoomViewId = zoomId;
            final int viewId = id;

            ImageReadyHandler handler = new ImageReadyHandler() {

                @Override
                public void ready(Item item, boolean error) {
                    dialog.dismissAllowingStateLoss();

                    if (error) {
                        showError(getString(R.string.generic_error),
                                getString(R.string.item_error));
                    } else {
                        // Only zoomName is copied onto the selected item before both views redraw.
                        selected.zoomName = item.zoomName;

                        updateFaceImage(zoomViewId, item.zoomName);
                        updateModelImage(viewId, selected.imageName);
                    }
                }
            };

            // Inserted at the head so the user's pick downloads before background items queued by
            // retrieveData; the queue is started only if no download is in progress.
            imageQueuLoader.add(0, Pair.create(selected, handler));

            if (!loadImages) {
                processImageQueue();
            }
        }
    }

    /**
     * Records the item in the current room's matching surface field and draws it into the layout
     * chosen by flip.
     */
    private void updateRoomView(boolean flip, Item selected) {
        int id = flip ? R.id.room_b : R.id.room_a;
        int subid;

        Room room = getCurrentRoom();

        switch (selected.categoryId) {
        case CEILING_CATEGORY:
            subid = R.id.ceiling;
            room.ceiling = selected.itemId;
            break;
        case FLOOR_CATEGORY:
            subid = R.id.floor;
            room.floor = selected.itemId;
            break;
        case WALLPAPER_CATEGORY:
            subid = R.id.wallpaper;
            room.wallpaper = selected.itemId;
            break;
        case PAINT_CATEGORY:
            subid = R.id.paint;
            room.paint = selected.itemId;
            break;
        // Unknown categories get -1, which updateImage ignores.
        default:
            subid = -1;
        }

        if (selected.imageName != null) {
            updateRoomImage(id, subid, selected.imageName);
        } else {
            // Import the image onto device
            final DialogFragment dialog = new WaitDialogFragment();
            // As for face items, the item is queued at the head and drawn once its image arrives.
            dialog.show(getFragmentManager(), "WaitDialogFragment");

            final int roomViewId = id;
            final int subViewId = subid;

            ImageReadyHandler handler = new ImageReadyHandler() {

                @Override
                public void ready(Item item, boolean error) {
                    dialog.dismissAllowingStateLoss();

                    if (error) {
                        showError(getString(R.string.generic_error),
                                getString(R.string.item_error));
                    } else {
                        updateRoomImage(roomViewId, subViewId, item.imageName);
                    }
                }
            };

            imageQueuLoader.add(0, Pair.create(selected, handler));

            if (!loadImages) {
                processImageQueue();
            }
        }
    }

    /**
     * Stores the item in the model's clothing field and draws it on the doll; the empty item draws
     * cancel_img from its resource URI.
     */
    private void updateDressupView(Item selected) {
        int id;

        switch (selected.categoryId) {
        case EARINGS_CATEGORY:
            model.earings = selected.itemId;
            id = R.id.earings;
            break;
        case GLASSES_CATEGORY:
            model.glasses = selected.itemId;
            id = R.id.glasses;
            break;
        case NECKLACE_CATEGORY:
            model.necklace = selected.itemId;
            id = R.id.necklace;
            break;
        case PANTS_CATEGORY:
            model.pants = selected.itemId;
            id = R.id.pants;
            break;
        case SHIRT_CATEGORY:
            model.shirt = selected.itemId;
            id = R.id.shirt;
            break;
        case SHOES_CATEGORY:
            model.shoes = selected.itemId;
            id = R.id.shoes;
            break;
        default:
            id = -1;
        }

        if (selected.imageName != null) {
            updateModelImage(id, selected.imageName);
        } else {
            // Import the image onto device
            final DialogFragment dialog = new WaitDialogFragment();
            dialog.show(getFragmentManager(), "WaitDialogFragment");

            final int viewId = id;

            ImageReadyHandler handler = new ImageReadyHandler() {

                @Override
                public void ready(Item item, boolean error) {
                    dialog.dismissAllowingStateLoss();

                    if (error) {
                        showError(getString(R.string.generic_error),
                                getString(R.string.item_error));
                    } else {
                        updateModelImage(viewId, item.imageName);
                    }
                }
            };

            // Queued at the head like face items, so the user's pick downloads next.
            imageQueuLoader.add(0, Pair.create(selected, handler));

            if (!loadImages) {
                processImageQueue();
            }
        }
    }

    /**
     * Draws item image.
     * 
     * <p>
     * If {@link Item#imageName} is not found, downloads item image and updates
     * the view. Uses callback for asychnonus image downloading.
     * </p>
     * 
     * @param selected Item selected.
     */
    private void addDecoration(Item selected) {
        // A new decoration starts with its centre at 40% across and 20% down, joins the current
        // room's list, and gets a view on top of its layer.
        if (selected.imageName != null) {

            View view = getView();
            FrameLayout roomView = (FrameLayout) view
                    .findViewById(flipRoom ? R.id.room_b : R.id.room_a);

            Room room = getCurrentRoom();

            Decoration decoration = new Decoration();
            decoration.itemId = selected.itemId;
            decoration.itemX = 40.0;
            decoration.itemY = 20.0;
            decoration.name = selected.name;
            decoration.doll = false;
            decoration.room = room;
            room.decorations.add(decoration);

            View item = addDecorationToView(roomView, selected, decoration);
            // The tag links view and data: drag listeners update this Decoration, and
            // checkDecorationUpdate recentres the view once its image loads.
            item.setTag(decoration);
        } else {
            // Import the image onto device
            final DialogFragment dialog = new WaitDialogFragment();
            dialog.show(getFragmentManager(), "WaitDialogFragment");

            ImageReadyHandler handler = new ImageReadyHandler() {

                @Override
                public void ready(Item item, boolean error) {
                    dialog.dismissAllowingStateLoss();

                    if (error) {
                        showError(getString(R.string.generic_error),
                                getString(R.string.item_error));
                    } else {
                        // Once downloaded, the same method runs again with the now-local item and
                        // takes the first branch.
                        addDecoration(item);
                    }
                }
            };

            imageQueuLoader.add(0, Pair.create(selected, handler));

            if (!loadImages) {
                processImageQueue();
            }
        }
    }

    /**
     * Adds decoration view to the parent.
     * 
     * @param view Parent to add the view.
     * @param selected Item selected.
     * @param data Data object for the decoration.
     * @return View created for the decoration.
     */
    private View addDecorationToView(ViewGroup view, Item selected,
            Decoration data) {
        // Each decoration view gets its own drag listener bounded by the room layout, with the
        // trash can as its only zone.
        ImageView decoration = new ImageView(getActivity());

        // Without a local image the view is left empty.
        if (selected.imageName != null) {
            setViewImage(selected.imageName, decoration, decorationScaleX,
                    decorationScaleY);
        }

        LayoutDragListener listener = new LayoutDragListener(view,
                MARGIN_SCALE_X, MARGIN_SCALE_Y);
        listener.setListener(decorationDragListener);
        listener.addZone(getView().findViewById(R.id.trashcan));

        decoration.setOnTouchListener(listener);

        int type = getDecorationViewType(selected);

        ViewGroup parent = getViewForDecoration(view, type);
        // Margins put the view's top-left at the stored centre; checkDecorationUpdate moves it by
        // half the image size when the image arrives.
        parent.addView(decoration, decorationLayoutParams(data));

        // Set item order to be the latest
        int current = getLatestDecorationIndex(view, type) + 1;

        // The new item goes just above the highest order in its layer or, if that is empty, the
        // nearest lower layer, and every other item at or above that order moves up one. Example:
        // windows at 1 and 2 and a curtain at 3; a new rod on an empty rod layer gets 3 and the
        // curtain becomes 4. initHomeView also uses this when re-adding saved decorations, so
        // orders are recomputed from the views already present.
        data.itemOrder = current;

        // Update item order
        List<Decoration> decorations = getCurrentRoom().decorations(false);

        for (Decoration item : decorations) {
            if (data != item && item.itemOrder >= current) {
                item.itemOrder++;
            }
        }

        return decoration;
    }

    private FrameLayout.LayoutParams decorationLayoutParams(Decoration data) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Turns the stored percentages back into pixels. Example: itemX 40 on a 1280-pixel-wide
        // screen gives a left margin of 512.
        params.leftMargin = (int) (data.itemX / 100.0 * screenWidth);
        params.topMargin = (int) (data.itemY / 100.0 * screenHeight);

        return params;
    }

    private ViewGroup getViewForDecoration(View view, int type) {
        int id;

        switch (type) {
        case WINDOW_DECORATION:
            id = R.id.window_view;
            break;
        case CURTAIN_ROD_DECORATION:
            id = R.id.curtain_rod_view;
            break;
        case CURTAIN_DECORATION:
            id = R.id.curtain_view;
            break;
        // Every other type lands in decorations_view, which in the home tabs also holds the doll.
        default:
            id = R.id.decorations_view;
        }

        return (ViewGroup) view.findViewById(id);
    }

    private int getDecorationViewType(Item selected) {
        int viewType;

        switch (selected.categoryId) {
        case WINDOW_CATEGORY:
            viewType = WINDOW_DECORATION;
            break;
        case CURTAIN_CATEGORY:
            // Curtains split on the number after "curtain" in the name: "curtain3" gives 3, below
            // 9, so it goes on the rod layer, while "curtain12" goes on the curtain layer.
            Integer index = CURTAIN_OR_ROD_THRESHOLD;

            try {
                // Shorter names, names without a number or a null name keep the threshold value
                // through the catch, so they count as curtains.
                String indexStr = selected.name.substring("curtain".length());
                index = Integer.valueOf(indexStr);
            } catch (Exception e) {
                // Just ignore.
            }

            viewType = index < CURTAIN_OR_ROD_THRESHOLD ? CURTAIN_ROD_DECORATION
                    : CURTAIN_DECORATION;
            break;
        default:
            viewType = OTHER_DECORATION;
        }

        return viewType;
    }

    /**
     * Removes the view from its layer group and the Decoration from the current room's list,
     * matched by equals.
     */
    private void removeDecoration(View item, Decoration decoration) {
        FrameLayout homeRoom = (FrameLayout) item.getParent();
        Room room = getCurrentRoom();

        homeRoom.removeView(item);
        room.decorations.remove(decoration);
    }

    /**
     * Changes zoom image.
     * 
     * @param id View ID in the layout.
     * @param name File name to use when look for the image.
     */
    private void updateFaceImage(int id, String name) {
        // -1 as the parent ID makes updateImage search the whole fragment view.
        updateImage(-1, id, name, faceScaleX, faceScaleY);
    }

    /**
     * Changes model image.
     * 
     * @param id View ID in the layout.
     * @param name File name to use when look for the image.
     */
    private void updateModelImage(int id, String name) {
        updateImage(-1, id, name, modelScaleX, modelScaleY);
    }

    /**
     * Changes room image.
     * 
     * @param id View ID in the layout.
     * @param subid Child view ID in the layout.
     * @param name File name to use when look for the image.
     */
    private void updateRoomImage(int id, int subid, String name) {
        updateImage(id, subid, name, roomScaleX, roomScaleY);
    }

    /**
     * Changes image in one of the views.
     * 
     * <p>
     * Depending on the child view ID and view ID, uses different scaling.
     * </p>
     * 
     * @param id View ID id in the layout to change image in.
     * @param subid Child view ID in the group. Can be -1 if in none.
     * @param name File name or resource URI to load.
     * @param scaleX Horizontal scale factor.
     * @param scaleY Vertical scale factor.
     */
    private void updateImage(int id, int subid, String name, float scaleX,
            float scaleY) {
        // A subid of -1, used by the update methods for unknown categories, loads nothing and so
        // never reaches checkRoomChange.
        if (subid != -1) {
            View view = getView();
            ImageView imageView;

            if (id == -1) {
                imageView = (ImageView) view.findViewById(subid);
            } else {
                View parent = view.findViewById(id);
                imageView = (ImageView) parent.findViewById(subid);
            }

            setViewImage(name, imageView, scaleX, scaleY);
        }
    }

    /**
     * Changes image in the view.
     * 
     * @param name File name or resource URI to load.
     * @param view ImageView to change.
     * @param scaleX Horizontal scale factor.
     * @param scaleY Vertical scale factor.
     */
    private void setViewImage(String name, final ImageView view, float scaleX,
            float scaleY) {
        // Every load, failed or not, counts itemsToLoad down through checkRoomChange; successful
        // loads also recentre a Decoration-tagged view.
        Target target = new StickyTarget(view, targets,
                new com.squareup.picasso.Callback() {

                    @Override
                    public void onSuccess() {
                        checkDecorationUpdate(view);
                        checkRoomChange();
                    }

                    @Override
                    public void onError() {
                        checkRoomChange();
                    }
                });
        // Failures show progress_medium_holo; skipMemoryCache makes Picasso decode each request
        // rather than reuse a cached bitmap, and the transformation scales it for the target area.
        loader.load(name).error(R.drawable.progress_medium_holo)
                .transform(new ScaleTransformation(scaleX, scaleY)).noFade()
                .skipMemoryCache().into(target);
    }

    /** {@link Transformation} implementation which performs image scaling. */
    private class ScaleTransformation implements Transformation {

        /** Horizontal scale multiplier. */
        private float sx;

        /** Vertical scale multiplier. */
        private float sy;

        /**
         * @param scaleX Horizontal scale multiplier.
         * @param scaleY Vertical scale multiplier.
         */
        public ScaleTransformation(float scaleX, float scaleY) {
            sx = scaleX;
            sy = scaleY;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // Scales by the stored factors and recycles the source when a new bitmap was made,
            // since Picasso requires a transformation to recycle the source it replaces. Example:
            // a 400 by 600 source with 0.561 and 0.521 becomes 224 by 312.
            int x = (int) (source.getWidth() * sx);
            int y = (int) (source.getHeight() * sy);

            Bitmap bitmap;

            // A factor that rounds a side to zero returns the source unchanged.
            if (x != 0 && y != 0) {
                bitmap = Bitmap.createScaledBitmap(source, x, y, true);
                if (bitmap != source) {
                    source.recycle();
                }
            } else {
                bitmap = source;
            }
            return bitmap;
        }

        @Override
        public String key() {
            // Every instance reports the same key, whatever its factors.
            return "scaler()";
        }

    }

    /**
     * Returns room which is currently shown.
     * 
     * @return Room which is currently shown.
     */
    private Room getCurrentRoom() {
        // Finds the model room named ROOM_NAMES[currentRoom]; when none matches, a fresh Room
        // outside the model is returned, so changes to it are not kept.
        Room room = null;

        for (Room iterator : model.rooms) {
            if (iterator.name.equals(ROOM_NAMES[currentRoom])) {
                room = iterator;
                break;
            }
        }

        if (room == null) {
            room = new Room();
        }

        return room;
    }

    /**
     * Generates item which removes one of the items.
     * 
     * @param tab Tab of the item to generate.
     * @param category Category of the item to generate.
     * @return Empty item object.
     */
    private Item createEmptyItem(int tab, int category) {
        // ID 0 marks the empty choice; isFree lets the palette apply it without a purchase, and
        // its image is cancel_img.
        Item empty = new Item();
        empty.itemId = 0;
        empty.thumbnailPath = "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.cancel_btn;
        empty.imageName = "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.cancel_img;
        empty.categoryId = category;
        empty.type = tab;
        empty.isFree = true;
        return empty;
    }

    /**
     * Selects item with a given ID within given tab and category.
     * 
     * @param tab Tab to select item.
     * @param category Category to select item.
     * @param id Item ID to select.
     * @return Instance of the {@link Item} with given properties.
     */
    private Item findFirstById(int tab, int category, long id) {
        // Linear scan of one category; returns null for an unknown category or ID, -1 from an
        // unfilled slot included.
        SparseArray<List<Item>> itemList = paletteItems.get(tab);
        List<Item> list = itemList.get(category);

        if (list != null) {
            for (Item item : list) {
                if (item.itemId == id) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Selects item with a given ID within given tab only.
     * 
     * @param tab Tab to select item.
     * @param id Item ID to select.
     * @return Instance of the {@link Item} with given properties.
     */
    private Item findFirstById(int tab, long id) {
        // Searches every category of the tab, since a saved decoration records only its item ID.
        SparseArray<List<Item>> itemList = paletteItems.get(tab);

        for (int i = 0; i < itemList.size(); i++) {
            List<Item> list = itemList.valueAt(i);

            if (list != null) {
                for (Item item : list) {
                    if (item.itemId == id) {
                        return item;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the item with the smallest itemId, the earliest one on ties; selectFirstItem only
     * calls it with a non-empty list.
     */
    private Item findFirstByPosition(List<Item> list) {
        Item result;

        if (list.size() > 0) {
            result = list.get(0);
        } else {
            result = null;
        }

        for (Item item : list) {
            if (item.itemId < result.itemId) {
                result = item;
            }
        }

        return result;
    }

    /** Sets non changeable images to their default position. */
    private void initNonChangable() {
        // Draws the fixed art: mirror, zoom shirt, blush and eye whites from resources, closed
        // doors and trim in both room layouts, and the dressup room's surfaces.
        updateFaceImage(R.id.mirror_back, "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.mirror_back);
        updateFaceImage(R.id.shirt_zoom, "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.shirt_zoom_01);
        updateFaceImage(R.id.mirror_front, "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.mirror_front);
        updateFaceImage(R.id.blush_zoom, "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.blush_zoom_01);
        updateFaceImage(R.id.blush, "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.blush_01);
        updateFaceImage(R.id.eyewhites, "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.eye_whites);
        updateFaceImage(R.id.eyewhites_zoom, "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.eye_whites_zoom);

        // Both layouts get the closed doors because either may become the visible room.
        updateRoomImage(R.id.room_a, R.id.left_door, "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.door_left_close_btn);
        updateRoomImage(R.id.room_b, R.id.left_door, "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.door_left_close_btn);

        updateRoomImage(R.id.room_a, R.id.right_door, "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.door_right_close_btn);
        updateRoomImage(R.id.room_b, R.id.right_door, "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.door_right_close_btn);

        updateRoomImage(R.id.room_a, R.id.trim, "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.trim_01);
        updateRoomImage(R.id.room_b, R.id.trim, "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.trim_01);

        // Default images of the dress up room
        updateRoomImage(R.id.dressup_room, R.id.floor,
                "file:///android_asset/Room/Floor/floor01.png");
        updateRoomImage(R.id.dressup_room, R.id.ceiling,
                "file:///android_asset/Room/Ceiling/ceiling01.png");
        updateRoomImage(R.id.dressup_room, R.id.paint,
                "file:///android_asset/Room/Paint/paint40.png");
        updateRoomImage(R.id.dressup_room, R.id.wallpaper,
                "file:///android_asset/Room/Wallpaper/wallpaper06.png");
        updateRoomImage(R.id.dressup_room, R.id.trim,
                "android.resource://"
                        + GameActivity.class.getPackage().getName() + '/'
                        + R.drawable.trim_01);
    }

    /**
     * Applies item with a given ID to the view.
     * 
     * @param tab Tab to select item in.
     * @param category Category to select item in.
     * @param id Item ID to select.
     * @param view ImageView to select.
     * @return Selected {@link Item}.
     */
    private Item setAppearanceItemImage(int tab, int category, long id, int view) {
        // Draws the item's zoomName into a zoom view; when the ID is not in the palette it draws
        // nothing and returns null.
        Item item = findFirstById(tab, category, id);

        if (item != null) {
            updateFaceImage(view, item.zoomName);
        }

        return item;
    }

    /**
     * Shows the zoom images of the current model.
     * 
     * @return Amount of the images and animation contained in this call.
     */
    private int initAppearanceView() {
        // Counts the zoom images started, one per item found, for the caller to add to
        // itemsToLoad.
        int count = 0;

        if (setAppearanceItemImage(APPEARANCE_TYPE, MODEL_CATEGORY, model.skin, R.id.model_zoom) != null) {
            count++;
        }
        if (setAppearanceItemImage(APPEARANCE_TYPE, 2, model.eyesColor, R.id.eyes_zoom) != null) {
            count++;
        }
        if (setAppearanceItemImage(APPEARANCE_TYPE, BROW_CATEGORY, model.brows, R.id.brows_zoom) != null) {
            count++;
        }
        if (setAppearanceItemImage(APPEARANCE_TYPE, EYELASHES_CATEGORY, model.eyeslashes,
                R.id.eyelashes_zoom) != null) {
            count++;
        }
        if (setAppearanceItemImage(APPEARANCE_TYPE, MOUTH_CATEGORY, model.mouth, R.id.mouth_zoom) != null) {
            count++;
        }
        if (setAppearanceItemImage(APPEARANCE_TYPE, HAIR_CATEGORY, model.hair, R.id.hair_zoom) != null) {
            count++;
        }

        return count;
    }

    /**
     * Applies item with a given ID to the view.
     * 
     * @param tab Tab to select item in.
     * @param category Category to select item in.
     * @param id Item ID to select.
     * @param view ImageView to select.
     * @return Selected {@link Item}.
     */
    private Item setModelDressupItemImage(int tab, int category, long id,
            int view) {
        // Same lookup as setAppearanceItemImage, but draws imageName into the doll's face views.
        Item item = findFirstById(tab, category, id);

        if (item != null) {
            updateFaceImage(view, item.imageName);
        }

        return item;
    }

    /**
     * Shows the face images of the current model on the doll.
     * 
     * @return Amount of the images and animation contained in this call.
     */
    private int initModelDressupView() {
        int count = 0;

        if (setModelDressupItemImage(APPEARANCE_TYPE, MODEL_CATEGORY, model.skin, R.id.model) != null) {
            count++;
        }
        if (setModelDressupItemImage(APPEARANCE_TYPE, 2, model.eyesColor, R.id.eye) != null) {
            count++;
        }
        if (setModelDressupItemImage(APPEARANCE_TYPE, BROW_CATEGORY, model.brows, R.id.brows) != null) {
            count++;
        }
        if (setModelDressupItemImage(APPEARANCE_TYPE, EYELASHES_CATEGORY, model.eyeslashes, R.id.eyelashes) != null) {
            count++;
        }
        if (setModelDressupItemImage(APPEARANCE_TYPE, MOUTH_CATEGORY, model.mouth, R.id.mouth) != null) {
            count++;
        }
        if (setModelDressupItemImage(APPEARANCE_TYPE, HAIR_CATEGORY, model.hair, R.id.hair) != null) {
            count++;
        }

        return count;
    }

    /**
     * Applies item with a given ID to the view.
     * 
     * @param tab Tab to select item in.
     * @param category Category to select item in.
     * @param id Item ID to select.
     * @param view ImageView to select.
     * @return Selected {@link Item}.
     */
    private Item setDressupItemImage(int tab, int category, long id, int view) {
        // IDs not in the palette, the empty ID 0 included, draw cancel_img and return null.
        String empty = "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.cancel_img;

        Item item = findFirstById(tab, category, id);

        if (item != null) {
            updateModelImage(view, item.imageName);
        } else {
            updateModelImage(view, empty);
        }

        return item;
    }

    /**
     * Shows the clothes of the current model on the doll.
     * 
     * @return Amount of the images and animation contained in this call.
     */
    private int initDressupView() {
        // Callers ignore this count and add a flat 6 to itemsToLoad instead.
        int count = 0;

        if (setDressupItemImage(DRESSUP_TYPE, EARINGS_CATEGORY, model.earings, R.id.earings) != null) {
            count++;
        }
        if (setDressupItemImage(DRESSUP_TYPE, GLASSES_CATEGORY, model.glasses, R.id.glasses) != null) {
            count++;
        }
        if (setDressupItemImage(DRESSUP_TYPE, NECKLACE_CATEGORY, model.necklace, R.id.necklace) != null) {
            count++;
        }
        if (setDressupItemImage(DRESSUP_TYPE, PANTS_CATEGORY, model.pants, R.id.pants) != null) {
            count++;
        }
        if (setDressupItemImage(DRESSUP_TYPE, SHIRT_CATEGORY, model.shirt, R.id.shirt) != null) {
            count++;
        }
        if (setDressupItemImage(DRESSUP_TYPE, SHOES_CATEGORY, model.shoes, R.id.shoes) != null) {
            count++;
        }

        return count;

    }

    /**
     * Starts home view animation. Initializes drag and drop listeners.
     * 
     * @param move Move direction.
     * @param reset Whenever view has to be reseted or not.
     */
    private void initHomeView(int move, boolean reset) {

        String empty = "android.resource://"
                + GameActivity.class.getPackage().getName() + '/'
                + R.drawable.cancel_img;

        Context context = getActivity();

        // len is the index of the last room.
        int len = model.rooms(false).size() - 1;

        Animation animA = null, animB = null;
        // Left and right moves load the slide animations, flip the layouts so the new room goes
        // into the one that was hidden, and step currentRoom; animA always slides in the new room
        // and animB slides out the old one.
        switch (move) {
        case MOVE_LEFT:
            animB = AnimationUtils.loadAnimation(context, R.anim.out_right);
            animA = AnimationUtils.loadAnimation(context, R.anim.in_left);

            flipRoom = !flipRoom;
            currentRoom--;
            break;
        case MOVE_RIGHT:
            animA = AnimationUtils.loadAnimation(context, R.anim.in_right);
            animB = AnimationUtils.loadAnimation(context, R.anim.out_left);

            flipRoom = !flipRoom;
            currentRoom++;
            break;
        case MOVE_NONE:
            // MOVE_NONE keeps flipRoom and jumps to START_ROOM, falling back to index 0.
            currentRoom = 0;

            for (int i = 0; i < ROOM_COUNT; i++) {
                if (START_ROOM.equals(ROOM_NAMES[i])) {
                    currentRoom = i;
                    break;
                }
            }

            break;
        }

        // After any flip, rooma names the layout for the room being shown and roomb the one being
        // left.
        int rooma, roomb;
        if (flipRoom) {
            rooma = R.id.room_b;
            roomb = R.id.room_a;
        } else {
            rooma = R.id.room_a;
            roomb = R.id.room_b;
        }

        Room room = getCurrentRoom();

        // Each surface draws its item, or cancel_img when the ID is not in the palette; these four
        // loads are what the += 4 below counts.
        Item floorItem = findFirstById(HOME_ROOM_TYPE, FLOOR_CATEGORY, room.floor);
        if (floorItem != null) {
            updateRoomImage(rooma, R.id.floor, floorItem.imageName);
        } else {
            updateRoomImage(rooma, R.id.floor, empty);
        }

        Item ceilingItem = findFirstById(HOME_ROOM_TYPE, CEILING_CATEGORY, room.ceiling);
        if (ceilingItem != null) {
            updateRoomImage(rooma, R.id.ceiling, ceilingItem.imageName);
        } else {
            updateRoomImage(rooma, R.id.ceiling, empty);
        }

        Item wallpaperItem = findFirstById(HOME_ROOM_TYPE, WALLPAPER_CATEGORY, room.wallpaper);
        if (wallpaperItem != null) {
            updateRoomImage(rooma, R.id.wallpaper, wallpaperItem.imageName);
        } else {
            updateRoomImage(rooma, R.id.wallpaper, empty);
        }

        Item paintItem = findFirstById(HOME_ROOM_TYPE, PAINT_CATEGORY, room.paint);
        if (paintItem != null) {
            updateRoomImage(rooma, R.id.paint, paintItem.imageName);
        } else {
            updateRoomImage(rooma, R.id.paint, empty);
        }

        View view = getView();
        ViewGroup parentA = (ViewGroup) view.findViewById(rooma);
        final ViewGroup parentB = (ViewGroup) view.findViewById(roomb);
        // The incoming layout shows at once; the outgoing one is hidden when animA ends, or
        // straight away when there is no animation.
        parentA.setVisibility(View.VISIBLE);

        final View aLeftDoor = parentA.findViewById(R.id.left_door);
        final View aRightDoor = parentA.findViewById(R.id.right_door);

        final View bLeftDoor = parentB.findViewById(R.id.left_door);
        final View bRightDoor = parentB.findViewById(R.id.right_door);

        final View doll = view.findViewById(R.id.doll);

        // Disable left door if first room and right door if last room
        aLeftDoor.setVisibility(currentRoom == 0 ? View.GONE : View.VISIBLE);
        aRightDoor.setVisibility(currentRoom == len ? View.GONE : View.VISIBLE);

        // Every door stops taking clicks until the change finishes, so a second room change cannot
        // start mid-slide.
        aLeftDoor.setClickable(false);
        aRightDoor.setClickable(false);

        bLeftDoor.setClickable(false);
        bRightDoor.setClickable(false);

        // Old decoration views leave the incoming layout before the saved ones are re-added.
        cleanRoomDecorations(parentA);

        itemsToLoad += 4;

        List<Decoration> items = room.decorations(false);
        // Sorted by itemOrder so views are added back in stacking order, with the doll at order 0
        // first.
        Collections.sort(items, new Comparator<Decoration>() {

            @Override
            public int compare(Decoration lhs, Decoration rhs) {
                return lhs.itemOrder > rhs.itemOrder ? 1 : -1;
            }
        });

        for (Decoration item : items) {
            if (item.doll) {
                // The doll is moved only outside the dressup tab; in that tab it stays in the
                // dressup room with dollDressupMeta.
                if (categoryAdapter.getCategory() != DRESSUP_TYPE) {
                    doll.setVisibility(View.INVISIBLE);

                    // Outside of the screen
                    switch (move) {
                    // A left move places the doll at 88% across and a right move at 12%, both 56%
                    // down, and it stays hidden until the slide ends; with MOVE_NONE it keeps its
                    // stored spot and stays visible.
                    case MOVE_LEFT:
                        item.itemX = 88;
                        item.itemY = 56;
                        break;
                    case MOVE_NONE:
                        // Ignore position
                        doll.setVisibility(View.VISIBLE);
                        break;
                    default:
                        item.itemX = 12;
                        item.itemY = 56;
                    }

                    // The doll view takes this room's Decoration, so later drags update this
                    // room's doll position.
                    doll.setTag(item);
                    reattachDollInHomeView(view, doll);
                    checkDollUpdate(doll);
                    doll.requestLayout();
                }
            } else {
                // Additional update count
                itemsToLoad++;

                // A saved decoration records only the item ID, so every interior category is
                // searched; an unknown item gets no view.
                Item selected = findFirstById(HOME_INTERIOR_TYPE, item.itemId);

                if (selected != null) {
                    View decoration = addDecorationToView(parentA, selected,
                            item);
                    decoration.requestLayout();
                    decoration.setTag(item);
                }
            }
        }

        if (animA != null) {
            // The wait dialog covers the gap until checkRoomChange starts animA; when the slide
            // starts it closes and the door sound plays.
            final DialogFragment dialog = new WaitDialogFragment();
            dialog.show(getFragmentManager(), "WaitDialogFragment");

            animA.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    dialog.dismissAllowingStateLoss();
                    notifications.play(R.raw.wood_door);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Ignore
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // At the end the old layout is emptied and hidden, its doors are hidden, and
                    // the new room's doors take clicks again.
                    cleanRoomDecorations(parentB);
                    parentB.setVisibility(View.INVISIBLE);
                    doll.setVisibility(View.VISIBLE);

                    bLeftDoor.setVisibility(View.GONE);
                    bRightDoor.setVisibility(View.GONE);

                    aLeftDoor.setClickable(true);
                    aRightDoor.setClickable(true);
                }
            });
            // Animations are stored as view tags; checkRoomChange starts them once every counted
            // image has loaded.
            parentA.setTag(animA);
        } else {
            cleanRoomDecorations(parentB);
            parentB.setVisibility(View.INVISIBLE);

            bLeftDoor.setVisibility(View.GONE);
            bRightDoor.setVisibility(View.GONE);

            aLeftDoor.setClickable(true);
            aRightDoor.setClickable(true);
        }

        if (animB != null) {
            parentB.setTag(animB);
        }
    }

    private void cleanRoomDecorations(ViewGroup parent) {
        // Clean room decorations except doll
        List<Integer> ids = Arrays.asList(R.id.window_view,
                R.id.curtain_rod_view, R.id.curtain_view,
                R.id.decorations_view);

        // The doll is looked up before clearing; if clearing detached it, it is added back
        // directly to the room layout, and reattachDollInHomeView later moves it into
        // decorations_view.
        View doll = parent.findViewById(R.id.doll);

        for (int id : ids) {
            ViewGroup decorationsView = (ViewGroup) parent.findViewById(id);
            decorationsView.removeAllViews();
        }

        if (doll != null && doll.getParent() == null) {
            parent.addView(doll);
        }
    }

    /**
     * Saves user credentials to the preferences.
     * 
     * @param username Username to save.
     * @param password Password to save.
     * @param token Authentication token to save.
     */
    private void saveCredentials(String username, String password, String token) {
        // commit writes synchronously; callers run it on worker threads during registration,
        // logout and retrieveData.
        SharedPreferences prefs = getActivity().getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USERNAME_KEY, username);
        editor.putString(PASSWORD_KEY, password);
        editor.putString(TOKEN_KEY, token);
        editor.commit();
    }

    /**
     * Updates current user name.
     * 
     * @param username Name to display.
     */
    private void updateUsername(String username) {
        // Must run on the UI thread; retrieveData posts its call there.
        TextView userLabel = (TextView) getView().findViewById(R.id.current_user);
        userLabel.setText(username);
    }

    /**
     * Updates items and returns those items that were not downloaded
     * previously.
     * 
     * @param result Items list from server.
     * @return Items without downloaded images or animations.
     */
    private List<Item> updateItems(List<? extends Item> result) {
        // Merges items into paletteItems by type, then category. An item equal to one already
        // listed updates that entry in place, keeping the existing object that adapters or the
        // image queue may hold; new ones are appended. Items with neither image nor zoom name are
        // returned for download.
        List<Item> downloadList = new ArrayList<Item>();

        // A null list changes nothing and returns an empty list.
        if (result == null) {
            return downloadList;
        }

        for (Item item : result) {
            int index = item.categoryId;
            List<Item> list = paletteItems.get(item.type).get(index);
            Item current;

            if (list == null) {
                list = new ArrayList<Item>();
                paletteItems.get(item.type).put(index, list);
            }

            if (list.contains(item)) {
                current = list.get(list.indexOf(item));
                current.copyValues(item);
            } else {
                current = item;
                list.add(current);
            }

            if (current.imageName == null && current.zoomName == null) {
                downloadList.add(current);
            }
        }

        return downloadList;
    }

    /**
     * Retrieves user data from the server with the current token.
     * 
     * @param login Data jsonObject.
     * @param proccess Whenever oBject needs to be preprocessed to get token.
     * @return Data.
     */
    private JSONObject retrieveData(JSONObject login, boolean proccess) {
        // Runs on a worker thread. After validating the login (when proccess is true) it saves
        // credentials, fetches the item catalogue and the scene list, loads flagged scenes, offers
        // the item of the day and queues image downloads on the UI thread. Success returns an
        // empty JSONObject, so callers judge success by the absence of ErrorMessage.
        if (proccess) {

            if (login.has("ErrorMessage")) {
                return login;
            }

            if (!login.has("AuthToken")) {
                // Unknown server error
                try {
                    // A reply with no error and no token is marked with item_error under
                    // ErrorMessage, so loginUser treats it as failed.
                    login.accumulate("ErrorMessage", getString(R.string.item_error));
                } catch (JSONException e) {
                    // Ignore discarded data
                    e.printStackTrace();
                }
                return login;
            }

            // The fresh token replaces the stored one before any request below uses it.
            token = login.optString("AuthToken", "");
        }

        // Saves whatever the fields hold; the stored-login sync path reuses the credentials read
        // in onActivityCreated.
        saveCredentials(username, password, token);

        Activity activity = getActivity();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateUsername(username);
            }
        });

        // Get items
        final List<Item> itemList = new ImportItemRequest(activity)
                .executeSync(token);

        // List scenes
        List<Pair<UserScene, Boolean>> sceneList = new ListSceneRequest()
                .executeSync(token);

        for (Pair<UserScene, Boolean> scene : sceneList) {

            // Scenes flagged true are fetched with LoadSceneRequest; the return value is not used
            // here.
            if (scene.second) {
                // Save this scene
                new LoadSceneRequest(scene.first).executeSync(token);
            }
        }

        final String itemOfDay = new GetItemOfDayRequest().executeSync(token);

        // A non-null reply opens the item-of-the-day dialog on the UI thread.
        if (itemOfDay != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showItemOftheDay(itemOfDay);
                }
            });
        }

        // The palette and the image queue belong to the UI thread
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Download images
                for (Item item : updateItems(itemList)) {
                    // Background downloads carry no handler and go to the end of the queue, behind
                    // user picks inserted at the head.
                    imageQueuLoader.add(new Pair<Item, ImageReadyHandler>(item, null));

                }

                if (!loadImages) {
                    processImageQueue();
                }
            }
        });

        return new JSONObject();
    }

    /**
     * Handles palette click.
     * 
     * <p>
     * Checks if current paletteItem is purchased.
     * </p>
     * 
     * @param position Position in the paletteItem list.
     */
    private void handlePalleteItem(int position) {
        // Paid items not yet bought go through in-app billing when they have a store ID and
        // billing is available, otherwise a purchase error shows. Free or bought items are applied
        // to the current tab and marked selected.
        final Item selected = paletteAdapter.getItem(position);

        if (!selected.isFree && !selected.isPurchased) {
            final GameActivity activity = (GameActivity) getActivity();

            final DialogFragment dialog = new WaitDialogFragment();
            dialog.show(getFragmentManager(), "WaitDialogFragment");

            if (selected.googleStoreId != null
                    && selected.googleStoreId.length() > 0 && activity.hasIap()) {
                activity.buyItem(selected.googleStoreId,
                        new GameActivity.PurchaseCallback() {

                            @Override
                            public void purshaseComplete(boolean success,
                                    Purchase purchase) {
                                dialog.dismissAllowingStateLoss();
                                // The result goes through the handler, so purchaseReady runs on
                                // the UI thread with the item or, on failure, null.
                                handler.obtainMessage(PURCHASE_READY,
                                        success ? selected : null)
                                        .sendToTarget();
                            }
                        });
            } else {
                dialog.dismissAllowingStateLoss();
                showError(getString(R.string.purchase_item),
                        getString(R.string.purchase_generic_error));
            }
        } else {
            switch (categoryAdapter.getCategory()) {
            case APPEARANCE_TYPE:
                updateModelView(selected);
                break;
            case HOME_ROOM_TYPE:
                updateRoomView(flipRoom, selected);
                break;
            case DRESSUP_TYPE:
                updateDressupView(selected);
                break;
            case HOME_INTERIOR_TYPE:
                addDecoration(selected);
                break;
            }

            // The palette highlight moves only after the item was applied.
            paletteAdapter.setSelected(selected.itemId);
            paletteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates the paletteItem after category selection.
     * 
     * @param index Index of the item in the category.
     */
    void handlePalette(int index) {
        // Toggling version: clicking the category already open closes it.
        handlePalette(index, true);
    }

    /**
     * Updates the paletteItem after category selection.
     * 
     * @param index Index of the item in the category.
     * @param toggle <code>true</code> to hide palette if palette already opened,
     *            <code>false</code> to only select current item and display
     *            palette. It will always hide palette if index is -1.
     */
    void handlePalette(int index, boolean toggle) {

        // With toggle on, clicking the open category again turns index into -1. Example: category
        // 2 open and clicked again gives -1 and the palette stays hidden; clicking category 3
        // opens its palette.
        if (toggle && categoryAdapter.getSelected() == index) {
            index = -1;
        }

        categoryAdapter.setSelected(index);
        categoryAdapter.notifyDataSetChanged();

        View view = getView();
        // The palette is hidden first; updatePalleteView shows it again only after refilling it.
        view.findViewById(R.id.palette).setVisibility(View.GONE);

        if (index != -1) {
            updateSubcategory(categoryAdapter.getItem(index));
        }
    }

    /**
     * This updates subcategory dependencies of the pallete.
     * 
     * @param item Selected category item.
     */
    @SuppressWarnings("unchecked")
    private void updateSubcategory(ItemMenuAdapter.ItemCategory item) {
        // A category wraps either one category ID or a list of subcategories. A list fills the
        // submenu, selects its first entry and opens that one's palette; a plain ID hides the
        // submenu.
        View view = getView();
        int category;
        int tab = categoryAdapter.getCategory();
        Object wrapper = item.category;

        if (wrapper instanceof List<?>) {
            List<ItemMenuAdapter.ItemCategory> array = (List<ItemMenuAdapter.ItemCategory>) wrapper;

            // setup sumcategory
            subcategoryAdapter.clear();

            for (ItemMenuAdapter.ItemCategory current : array) {
                subcategoryAdapter.add(current);
            }
            subcategoryAdapter.setSelected(0);

            category = (Integer) array.get(0).category;

            View submenu = (View) view.findViewById(R.id.submenu).getParent();
            submenu.setVisibility(View.VISIBLE);
        } else {
            category = (Integer) wrapper;

            View submenu = (View) view.findViewById(R.id.submenu).getParent();
            submenu.setVisibility(View.GONE);
        }

        updatePalleteView(tab, category);
    }

    /** Constructs items that belong to the category. */
    private void updatePalleteView(int tab, int category) {

        // Categories with no items show an empty palette, holding only the empty item where the
        // category allows one.
        List<Item> list = paletteItems.get(tab).get(category);

        if (list == null) {
            list = new ArrayList<Item>();
        }

        // The slot's current ID is preferred; with none (-1) the first listed item is marked, or
        // -1 for an empty list.
        long selected = getInitialSelection(tab, category);

        paletteAdapter.clear();

        // Earrings, glasses, necklace and shoes get a leading empty item so the piece can be
        // removed.
        final boolean hasEmpty = hasEmptyItemInCategory(tab, category);

        if (hasEmpty) {
            Item empty = createEmptyItem(tab, category);
            paletteAdapter.add(empty);
        }

        // Sorts the palette's own list in place: free items move ahead of paid ones, and since
        // other pairs compare equal, the stable sort keeps their order.
        Collections.sort(list, new Comparator<Item>() {

            @Override
            public int compare(Item lhs, Item rhs) {
                if (lhs.isFree) {
                    return rhs.isFree ? 0 : -1;
                }

                return rhs.isFree ? 1 : 0;
            }
        });

        for (Item item : list) {
            paletteAdapter.add(item);
        }

        paletteAdapter.setSelected(selected != -1 ? selected : list.size() > 0 ? list.get(0).itemId : -1);
        paletteAdapter.notifyDataSetChanged();

        View view = getView();
        final View paletteHolder = view.findViewById(R.id.palette);
        final GridView palette = (GridView) view.findViewById(R.id.palette_items);

        if (paletteHolder != null) {
            // Scroll arrows appear only when more than 16 items are listed, the empty item not
            // counted.
            int paletteScrollsVisible = list.size() > 16 ? View.VISIBLE
                    : View.INVISIBLE;

            view.findViewById(R.id.palette_scroll_up).setVisibility(
                    paletteScrollsVisible);
            view.findViewById(R.id.palette_scroll_down).setVisibility(
                    paletteScrollsVisible);

            int sz = getResources().getDimensionPixelSize(R.dimen.thumbnail_size);

            // Rows are the item count divided by the column count, rounded up, with at least one;
            // past four rows the grid is four and a half thumbnails high. Example: 18 items plus
            // the empty one give 19, that is 4 rows plus 1, so 5 rows, which exceeds 4, so with a
            // 100-pixel thumbnail the height is 450.
            int count = list.size() + (hasEmpty ? 1 : 0);
            int expand = count / PALETTE_ROW_ITEMS;

            if (count % PALETTE_ROW_ITEMS > 0 || count == 0) {
                expand++;
            }

            boolean extra = expand > PALETTE_ROW_ITEMS;

            palette.setLayoutParams(new LinearLayout.LayoutParams(sz
                    * PALETTE_ROW_ITEMS, sz
                    * (extra ? PALETTE_ROW_ITEMS : expand)
                    + (extra ? sz / 2 : 0)));

            // Scrolling to the selection is posted so it runs after the grid lays out the new
            // data; the null checks cover a fragment torn down in between.
            palette.post(new Runnable() {

                @Override
                public void run() {
                    if (palette != null && paletteAdapter != null) {
                        palette.setSelection(paletteAdapter.getSelectedIndex());
                    }
                }
            });

            paletteHolder.setVisibility(View.VISIBLE);

        }
    }

    /** Selects initial item. */
    private long getInitialSelection(int tab, int category) {
        // Reads the slot ID for the category from the model or the current room; decorations have
        // no single selection, and unknown categories give -1.
        long selected;

        switch (tab) {
        case APPEARANCE_TYPE:
            switch (category) {
            case MODEL_CATEGORY:
                selected = model.skin;
                break;
            case MOUTH_CATEGORY:
                selected = model.mouth;
                break;
            case EYESHADOW_CATEGORY:
                selected = model.eyeshadow;
                break;
            case EYELASHES_CATEGORY:
                selected = model.eyeslashes;
                break;
            case 2:
                selected = model.eyesColor;
                break;
            case BROW_CATEGORY:
                selected = model.brows;
                break;
            case HAIR_CATEGORY:
                selected = model.hair;
                break;
            default:
                selected = -1;
            }
            break;
        case HOME_ROOM_TYPE:
            Room room = getCurrentRoom();

            switch (category) {
            case PAINT_CATEGORY:
                selected = room.paint;
                break;
            case WALLPAPER_CATEGORY:
                selected = room.wallpaper;
                break;
            case CEILING_CATEGORY:
                selected = room.ceiling;
                break;
            case FLOOR_CATEGORY:
                selected = room.floor;
                break;
            default:
                selected = -1;
            }
            break;
        case DRESSUP_TYPE:
            switch (category) {
            case SHIRT_CATEGORY:
                selected = model.shirt;
                break;
            case PANTS_CATEGORY:
                selected = model.pants;
                break;
            case SHOES_CATEGORY:
                selected = model.shoes;
                break;
            case NECKLACE_CATEGORY:
                selected = model.necklace;
                break;
            case EARINGS_CATEGORY:
                selected = model.earings;
                break;
            case GLASSES_CATEGORY:
                selected = model.glasses;
                break;
            default:
                selected = -1;
            }
            break;
        case HOME_INTERIOR_TYPE:
            selected = -1;
            break;
        default:
            selected = -1;
        }

        return selected;
    }

    /**
     * Returns if category contains empty item.
     * 
     * @param tab Tab ID to check.
     * @param category Category ID to check.
     * @return <code>true</code> if category contains empty item,
     *         <code>false</code> otherwise.
     */
    private boolean hasEmptyItemInCategory(int tab, int category) {
        // Only the four dressup categories whose piece may be absent offer an empty item.
        switch (tab) {
        case DRESSUP_TYPE:
            switch (category) {
            case EARINGS_CATEGORY:
            case GLASSES_CATEGORY:
            case NECKLACE_CATEGORY:
            case SHOES_CATEGORY:
                return true;
            }
            break;
        }

        return false;
    }

    /** Initializes paletteItems. */
    private void initializeItemPallete() {
        View view = getView();

        Context context = getActivity();

        // The submenu lists subcategories of the open category and starts on the appearance tab.
        subcategoryAdapter = new ItemMenuAdapter(context);
        subcategoryAdapter.setCategory(APPEARANCE_TYPE);

        ListView vertMenu = (ListView) view.findViewById(R.id.submenu);
        vertMenu.setAdapter(subcategoryAdapter);
        vertMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // A submenu click opens the matching subcategory of the selected category; when
                // that category has no list, only the highlight changes.
                subcategoryAdapter.setSelected(position);
                subcategoryAdapter.notifyDataSetChanged();

                ItemMenuAdapter.ItemCategory item = categoryAdapter
                        .getItem(categoryAdapter.getSelected());

                int tab = categoryAdapter.getCategory();
                Object wrapper = item.category;

                if (wrapper instanceof List<?>) {
                    List<ItemMenuAdapter.ItemCategory> array = (List<ItemMenuAdapter.ItemCategory>) wrapper;
                    updatePalleteView(tab, (Integer) array.get(position).category);
                }
            }
        });

        paletteAdapter = new PaletteAdapter(context);

        final GridView palette = (GridView) view
                .findViewById(R.id.palette_items);
        palette.setAdapter(paletteAdapter);
        palette.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // A palette choice closes the vertical menu first, then applies or buys the item.
                if (isAdvancedMenuVisible()) {
                    toggleAdvancedMenu();
                }

                handlePalleteItem(position);

                notifications.play(R.raw.multimedia_chime_twinkle_04);
            }
        });

        final View closePalette = view.findViewById(R.id.palette_close);
        closePalette.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handlePalette(-1);
            }
        });

        final View savePalette = view.findViewById(R.id.palette_save);
        savePalette.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSaveScene();
            }
        });

        final View paletteScrollUp = view.findViewById(R.id.palette_scroll_up);
        final View paletteScrollDown = view
                .findViewById(R.id.palette_scroll_down);

        paletteScrollDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Scroll buttons move one position past the visible range.
                palette.smoothScrollToPosition(palette.getLastVisiblePosition() + 1);
            }
        });

        paletteScrollUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                palette.smoothScrollToPosition(palette.getFirstVisiblePosition() - 1);
            }
        });
    }

    /** Initializes right button bar. */
    private void initializeVerticalMenu() {
        // categoryAdapter's category is the tab type the rest of the fragment reads with
        // getCategory.
        categoryAdapter = new ItemMenuAdapter(getActivity());
        categoryAdapter.setCategory(APPEARANCE_TYPE);

        View view = getView();

        final ListView vertMenu = (ListView) view.findViewById(R.id.menus);
        vertMenu.setAdapter(categoryAdapter);
        vertMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                // A category click closes the vertical menu, then opens, or with a second click
                // closes, the palette.
                if (isAdvancedMenuVisible()) {
                    toggleAdvancedMenu();
                }

                handlePalette(position);

                notifications.play(R.raw.bells_fairy_short_tinkle);
            }
        });

        final View vertMenuScrollUp = view.findViewById(R.id.vert_menu_scroll_up);
        final View vertMenuScrollDown = view
                .findViewById(R.id.vert_menu_scroll_down);

        vertMenu.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Arrows show only when the adapter has more entries than the list shows,
                        // rechecked on every layout pass. Example: 9 categories with positions 0
                        // to 6 visible gives 9 > 7, so the arrows show.
                        int visibility = categoryAdapter.getCount() > vertMenu.getLastVisiblePosition()
                                - vertMenu.getFirstVisiblePosition()
                                + 1 ? View.VISIBLE
                                : View.GONE;

                        vertMenuScrollUp.setVisibility(visibility);
                        vertMenuScrollDown.setVisibility(visibility);
                    }
                });

        vertMenuScrollDown.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                vertMenu.smoothScrollToPosition(vertMenu.getLastVisiblePosition() + 1);
            }
        });

        vertMenuScrollUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                vertMenu.smoothScrollToPosition(vertMenu.getFirstVisiblePosition() - 1);
            }
        });
    }

    /**
     * Toggles traditional menus.
     * 
     * @param visible <code>true</code> to show menus, <code>false</code> for
     *            hiding them.
     */
    public void displayMenus(boolean visible) {
        View view = getView();

        View global = view.findViewById(R.id.global_menus);
        global.setVisibility(visible ? View.VISIBLE : View.GONE);

        View trashcan = view.findViewById(R.id.trashcan);
        // The trash can shows only when the menus are shown and the user has not hidden it.
        trashcan.setVisibility(visible && showTrash ? View.VISIBLE : View.GONE);
    }

    /** Initializes and loads ads in a default view. */
    private void initializeAds() {
        // An interstitial loads now and reloads after each close, so displayInterstitial finds one
        // ready; the banner loads once.
        AdRequest interestialRequest = new AdRequest.Builder().build();
        interstitial = new InterstitialAd(getActivity());
        interstitial.setAdUnitId(getString(R.string.interestial_unit_id));
        interstitial.loadAd(interestialRequest);
        interstitial.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();

                // Load next
                AdRequest interestialRequest = new AdRequest.Builder().build();
                interstitial.loadAd(interestialRequest);
            }
        });

        final AdRequest bannerRequest = new AdRequest.Builder().build();
        AdView adView = (AdView) getView().findViewById(R.id.adView);
        adView.loadAd(bannerRequest);
    }

    /** Start sync. */
    private void loginStart() {
        // Starts the sync chain on a plain thread: LOGIN_READY leads to loginReady, which uploads
        // local changes; DATA_READY leads to dataReady, which downloads; SYNC_READY leads to
        // syncReady, which closes the wait dialog. Network work stays off the UI thread, and each
        // hop through the handler returns to it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                JSONObject login = new LoginRequest().executeSync(username,
                        password);
                // The login reply is posted even when it holds an error.
                handler.obtainMessage(LOGIN_READY, login).sendToTarget();
            }
        }).start();
    }

    /**
     * Does login check and continues sync.
     * 
     * @param respond Respond from login server.
     */
    private void loginReady(final JSONObject respond) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Upload data
                uploadData(respond);
                // The same login reply goes on to dataReady, which parses it for the token.
                handler.obtainMessage(DATA_READY, respond).sendToTarget();
            }
        }).start();
    }

    /**
     * Continues sync.
     * 
     * @param respond Respond from the login server.
     */
    private void dataReady(final JSONObject respond) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // An error reply comes back unchanged, but SYNC_READY is sent either way, so the
                // wait dialog still closes.
                retrieveData(respond, true);
                handler.obtainMessage(SYNC_READY).sendToTarget();
            }
        }).start();
    }

    /**
     * Ends synchronization after retrieving new models from the server.
     * 
     * @param obj {@link JSONObject} unumed object.
     */
    public void syncReady(JSONObject obj) {
        // Finds the wait dialog opened in onActivityCreated by its tag; checkRoomChange may
        // already have dismissed it.
        DialogFragment dialog = (DialogFragment) getFragmentManager()
                .findFragmentByTag("ListDialogFragment");

        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /** Updloads items and models to the web server. */
    private void uploadData(JSONObject login) {
        // The login just made gives the token; the stored one may have expired.
        token = login.optString("AuthToken", token);

        // Items flagged notSubmittedOnTheServer are sent: free ones as item-of-the-day claims,
        // paid ones as purchases.
        List<Item> submitItems = new Select().from(Item.class)
                .where(String.format("%s = %d", "notSubmittedOnTheServer", 1))
                .execute();

        for (Item item : submitItems) {
            if (item.isFree) {
                new SubmitItemOfDayRequest(item).executeSync(token);
            } else {
                new BuyItemRequest(item).executeSync(token);
            }
        }

        // Flagged scenes are deleted on the server when marked deleted, otherwise sent again from
        // their newest local model row.
        List<UserScene> submitScenes = new Select().from(UserScene.class)
                .where(String.format("%s = %d", "notSubmittedOnTheServer", 1))
                .execute();

        for (UserScene userScene : submitScenes) {

            if (userScene.deleted) {
                new DeleteSceneRequest(userScene).executeSync(token);
            } else {
                UserModel model = new Select().from(UserModel.class)
                        .where("itemId = ?", userScene.itemId).orderBy("Id DESC").executeSingle();

                // A scene with no local model row is skipped.
                if (model != null) {
                    new SaveSceneRequest(getActivity(), model)
                            .executeSync(token, userScene.name,
                                    String.valueOf(userScene.itemId));
                }
            }
        }
    }

    public void displayInterstitial() {
        // Shows only an ad that has finished loading; otherwise the room change goes on without
        // one.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /** Clears current user data. */
    private void resetTables() {
        // Wipes every row of the five model tables; called on worker threads during registration
        // and logout.
        new Delete().from(Item.class).execute();
        new Delete().from(UserScene.class).execute();
        new Delete().from(Decoration.class).execute();
        new Delete().from(Room.class).execute();
        new Delete().from(UserModel.class).execute();
    }

    /** Returns file for cache location. */
    private String getSocalImageName() {
        // Each share writes the same cache file, replacing the previous image; statusCallback
        // rebuilds this path to find it.
        File cachePath = PathUtils.getCachePath(getActivity());
        return new StringBuilder(cachePath.getAbsolutePath())
                .append(File.separator).append("social.png").toString();
    }

    /**
     * Saves current image on disk.
     * 
     * @param handler Handles image calls.
     */
    private void performSocial(final SocialHandler handler) {
        // Both home tabs and the dressup tab capture the whole tabs animator; the appearance tab
        // captures model_image.
        int category = categoryAdapter.getCategory();
        int id;

        switch (category) {
        case HOME_ROOM_TYPE:
        case HOME_INTERIOR_TYPE:
            id = R.id.tabs;
            break;
        case DRESSUP_TYPE:
            id = R.id.tabs;
            break;
        default:
            id = R.id.model_image;
        }

        new AsyncTask<Integer, Void, Pair<Integer, String>>() {

            private DialogFragment dialog;

            private View image;

            private Bitmap bitmap;

            @Override
            protected void onPreExecute() {
                dialog = new WaitDialogFragment();
                dialog.show(getFragmentManager(), "WaitDialogFragment");

                // The trash can is hidden so it stays out of the picture, and shown again
                // afterwards if the user had it on.
                if (showTrash) {
                    getView().findViewById(R.id.trashcan).setVisibility(
                            View.GONE);
                }

                // Create the picture, on the UI thread that owns the views
                image = getView().findViewById(id);
                image.buildDrawingCache();
                bitmap = image.getDrawingCache();
                bitmap.setDensity(72);
            }

            // Only the PNG write runs off the UI thread; the cache bitmap stays usable because
            // destroyDrawingCache waits for onPostExecute.
            @Override
            protected Pair<Integer, String> doInBackground(Integer... params) {
                int id = params[0];

                // Write model at the location
                String path = getSocalImageName();

                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(path);
                    // A file that cannot be opened is only logged; the handler still gets the
                    // path.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            // Just ignore
                        }
                    }
                }

                return Pair.create(id, path);
            }

            @Override
            protected void onPostExecute(Pair<Integer, String> result) {
                image.destroyDrawingCache();
                dialog.dismissAllowingStateLoss();
                
                if (showTrash) {
                    getView().findViewById(R.id.trashcan).setVisibility(
                            View.VISIBLE);
                }

                // The handler mails or posts the file at this path.
                handler.ready(result.second);
            }
        }.execute(id);
    }

    /** Calls system service for send email with picture attached. */
    private void mailImage() {
        performSocial(new SocialHandler() {

            @Override
            public void ready(String name) {
                // Attaches the cached PNG to the mail intent as a file URI.
                performMailSend(Uri.parse("file://" + name));
            }
        });
    }

    /**
     * Performs the mail action.
     * 
     * @param image Uri of the image to attach.
     */
    private void performMailSend(Uri image) {
        try {
            Intent intent = EmailHelper.generateEmailIntent(
                    getString(R.string.pic_for_you),
                    getString(
                            R.string.share_text,
                            "https://play.google.com/store/apps/details?id=com.renrotec.makeupgames",
                            "Android"), image);
            // A chooser lists the apps that can send the mail; when none can, an error dialog
            // shows instead.
            startActivity(Intent.createChooser(intent,
                    getString(R.string.send_mail)));
        } catch (ActivityNotFoundException e) {
            showError(getString(R.string.send_mail),
                    getString(R.string.mail_error));
        }
    }

    /** Saves current image and posts it to Facebook. */
    private void facebookImage() {
        performSocial(new SocialHandler() {

            @Override
            public void ready(String name) {
                startFacebookPost(name);
            }
        });
    }

    /**
     * Starts the session.
     * 
     * @param image Filename to post.
     */
    private void startFacebookPost(String image) {
        // Reuses the active Facebook session or creates one, then posts or opens the session;
        // statusCallback posts once a session reports opened.
        Session session = Session.getActiveSession();

        if (session == null) {
            session = new Session(getActivity().getApplicationContext());
        }
        Session.setActiveSession(session);

        List<String> permissions = new ArrayList<String>();
        permissions.add("publish_actions");

        // A session neither open nor closed opens for publishing when it lacks publish_actions,
        // and posts at once when it has it; any other session goes through openActiveSession.
        if (session != null && !session.isOpened() && !session.isClosed()) {

            if (!session.getPermissions().containsAll(permissions)) {
                session.openForPublish(new Session.OpenRequest(this)
                        .setPermissions(permissions).setCallback(statusCallback));
            } else {
                performFacebookPost(image);
            }
        } else {
            Session.openActiveSession(getActivity(), this, true, statusCallback);
        }
    }

    /**
     * Callback on session state change.
     * 
     * <p>
     * Starts facebook picture post.
     * </p>
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Posts the file at getSocalImageName, the same path startFacebookPost received, once
            // the session is opened.
            if (state.isOpened()) {
                performFacebookPost(getSocalImageName());
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes results to the active session so a Facebook login started from this fragment can
        // finish.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(getActivity(), requestCode, resultCode,
                    data);
        }
    }

    /**
     * Posts picture to the facebook.
     * 
     * @param image Filename to post.
     */
    private void performFacebookPost(String image) {
        Session session = Session.getActiveSession();

        if (session != null) {
            try {
                // Uploads the file as a photo asynchronously; only errors are reported, and
                // success shows nothing.
                Request request = Request.newUploadPhotoRequest(session,
                        new File(image), new Request.Callback() {

                            @Override
                            public void onCompleted(Response response) {
                                FacebookRequestError error = response.getError();
                                if (error != null) {
                                    showError(getString(R.string.share_facebook),
                                            error.getErrorMessage());
                                }
                            }
                        });
                request.executeAsync();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                showError(getString(R.string.share_facebook),
                        getString(R.string.unable_to_post));
            }
        }
    }

    private void purchaseReady(final Item selected) {
        // A bought item is marked purchased and flagged for upload, saved on a worker thread, then
        // selected in the palette; uploadData sends it on the next sync. null means the purchase
        // failed.
        if (selected != null) {

            // Save to DB
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    selected.isPurchased = true;
                    selected.notSubmittedOnTheServer = true;
                    selected.save();

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    paletteAdapter.setSelected(selected.itemId);
                    paletteAdapter.notifyDataSetChanged();
                }
            }.execute();

        } else {
            // display error
            showError(getString(R.string.purchase_item),
                    getString(R.string.purchase_item_error));
        }
    }

    /**
     * Changes tab of the interface.
     * 
     * @param id ID of the tab.
     * @param subid ID of the subcategory.
     */
    private void changeTab(int id, int subid) {
        final View view = getView();
        ViewAnimator tabs = (ViewAnimator) view.findViewById(R.id.tabs);

        final View ads = view.findViewById(R.id.adView);

        // For home, subid picks the room design or decoration list and ads are hidden; other tabs
        // close the vertical menu and show ads.
        if (id == HOME_TYPE) {
            categoryAdapter.setCategory(subid);

            ads.setVisibility(View.GONE);
        } else {
            if (isAdvancedMenuVisible()) {
                hideAdvancedMenu();
            }

            categoryAdapter.setCategory(id);

            ads.setVisibility(View.VISIBLE);
        }

        final View doll = view.findViewById(R.id.doll);
        // The doll is hidden in the appearance tab, where the zoom face is shown instead.
        doll.setVisibility(id == APPEARANCE_TYPE ? View.GONE : View.VISIBLE);

        switch (id) {
        case HOME_TYPE:
            // In the home tabs the doll joins the current room layout and takes that room's doll
            // Decoration for its placement.
            reattachDollInHomeView(view, doll);

            Room room = getCurrentRoom();
            for (Decoration item : room.decorations) {
                if (item.doll) {
                    doll.setTag(item);
                    checkDollUpdate(doll);
                    doll.requestLayout();
                    break;
                }
            }
            break;
        case DRESSUP_TYPE:
            // In the dressup tab the doll moves into the dressup room, takes dollDressupMeta, and
            // its drag is bounded by that floor.
            ViewGroup dressupRoom = (ViewGroup) view
                    .findViewById(R.id.dressup_room);

            ((ViewGroup) doll.getParent()).removeView(doll);
            dressupRoom.addView(doll);

            doll.setTag(dollDressupMeta);
            checkDollUpdate(doll);
            doll.requestLayout();

            dollListener.setBounds(dressupRoom.findViewById(R.id.floor));
            break;
        }

        view.findViewById(R.id.show_trashcan).setVisibility(
                id == HOME_TYPE ? View.VISIBLE : View.GONE);
        // The tab type value is used directly as the child index in the tabs animator.
        tabs.setDisplayedChild(id);

        // Every tab change opens the first category's palette.
        handlePalette(0, false);
    }

    /**
     * Moves the doll into the decorations layer of the layout that currently shows a room and
     * bounds its drag to that room's floor.
     */
    private void reattachDollInHomeView(final View view, final View doll) {
        View homeRoom = view.findViewById(flipRoom ? R.id.room_b : R.id.room_a);
        ViewGroup decorations = (ViewGroup) homeRoom
                .findViewById(R.id.decorations_view);

        ((ViewGroup) doll.getParent()).removeView(doll);
        decorations.addView(doll);

        dollListener.setBounds(homeRoom.findViewById(R.id.floor));
    }

    /**
     * Called when a queued download ends; error is true when the image, or for appearance items
     * the zoom image, is still missing.
     */
    private interface ImageReadyHandler {

        public void ready(Item item, boolean error);
    }

    /**
     * Receives the path of the saved screenshot.
     */
    private interface SocialHandler {

        public void ready(String name);
    }

    /**
     * Downloads waiting their turn, each with an optional callback; user picks go in at index 0.
     * Only touched on the UI thread.
     */
    private ArrayList<Pair<Item, ImageReadyHandler>> imageQueuLoader = new ArrayList<Pair<Item, ImageReadyHandler>>();

    /**
     * True while processImageQueue has a download in progress; enqueuers start the queue only when
     * it is false.
     */
    private boolean loadImages = false;

    /**
     * Takes the head item and imports its image; appearance items then import the zoom image with
     * "true" as the second argument. On success the handler runs and the next item starts; on
     * failure the handler gets error true and the queue stops until the next enqueue restarts it.
     */
    private void processImageQueue() {

        if (imageQueuLoader.size() > 0) {
            loadImages = true;
            final Pair<Item, ImageReadyHandler> item = imageQueuLoader.get(0);
            imageQueuLoader.remove(0);
            final ImageReadyHandler imageHandler = item.second;

            new ImportImageRequest(getActivity(), item.first) {

                @Override
                protected void onPostExecute(Item result) {
                    if (result.imageName != null) {
                        if (result.type == APPEARANCE_TYPE) {
                            // Also load zoom image
                            new ImportImageRequest(getActivity(), result) {

                                @Override
                                protected void onPostExecute(Item result) {
                                    if (result.zoomName != null) {

                                        if (imageHandler != null) {
                                            imageHandler.ready(result, false);
                                        }

                                        processImageQueue();
                                    } else {
                                        // Because of the error, stop.
                                        loadImages = false;

                                        if (imageHandler != null) {
                                            imageHandler.ready(result, true);
                                        }
                                    }
                                }
                            }.execute(token, "true");
                        } else {

                            if (imageHandler != null) {
                                imageHandler.ready(result, false);
                            }

                            processImageQueue();
                        }
                    } else {
                        // Because of the error, stop.
                        loadImages = false;

                        if (imageHandler != null) {
                            imageHandler.ready(result, true);
                        }
                    }
                }
            }.execute(token, "false");
        } else {
            // An empty queue ends the run.
            loadImages = false;
        }
    }

    /**
     * Called after each image load ends. Counts itemsToLoad down and, at zero, either dismisses
     * the sync wait dialog tagged ListDialogFragment or starts the animations stored on both room
     * layouts. Example: a room with 4 surfaces and 2 decorations sets 6, and the sixth callback
     * starts the slide.
     */
    private void checkRoomChange() {

        if (itemsToLoad > 0) {
            itemsToLoad--;
            if (itemsToLoad == 0) {
                FragmentManager manager = getFragmentManager();

                // Null once the fragment is detached.
                if (manager == null) {
                    return;
                }

                DialogFragment dialog = (DialogFragment) manager
                        .findFragmentByTag("ListDialogFragment");

                if (dialog == null) {
                    View view = getView();

                    if (view != null) {
                        View parentA = view.findViewById(R.id.room_a);
                        View parentB = view.findViewById(R.id.room_b);

                        Animation animA = (Animation) parentA.getTag();
                        if (animA != null) {
                            parentA.startAnimation(animA);
                        }

                        Animation animB = (Animation) parentB.getTag();
                        if (animB != null) {
                            parentB.startAnimation(animB);
                        }
                    }
                } else {
                    dialog.dismissAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Makes sure ImageView with {@link Decoration} tag has a proper location on
     * the screen. This should be called after the image is loaded.
     * 
     * @param view {@link ImageView} to change location of.
     */
    private void checkDecorationUpdate(ImageView view) {
        // Moves the margins set from the stored centre by half the loaded image's size so the
        // image is centred there. Example: a left margin of 512 and a 200-pixel-wide image give
        // 412.
        Object tag = view.getTag();

        if (tag instanceof Decoration) {
            Drawable image = view.getDrawable();

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view
                    .getLayoutParams();

            params.leftMargin -= image.getIntrinsicWidth() / 2;
            params.topMargin -= image.getIntrinsicHeight() / 2;
        }
    }

    /**
     * Makes sure view containing ImageView with {@link Decoration} tag has a
     * proper location on the screen. This should be called after the image is
     * loaded.
     * 
     * @param doll View to change location of.
     */
    private void checkDollUpdate(View doll) {

        // Rebuilds the doll's margins from its Decoration, centring on the model image when it has
        // loaded, and sets negative bottom and right margins of 9% and 20% of that image. Example:
        // itemX 50 on a 1280-pixel screen gives 640, a 300-pixel-wide model moves it to 490, and
        // rightMargin becomes -60.
        Object tag = doll.getTag();

        if (tag instanceof Decoration) {
            FrameLayout.LayoutParams params = decorationLayoutParams((Decoration) tag);
            ImageView img = (ImageView) doll.findViewById(R.id.model);

            // Before the model image loads only the centre margins apply.
            if (img.getDrawable() != null) {
                Drawable image = img.getDrawable();
                int width = image.getIntrinsicWidth();
                int height = image.getIntrinsicHeight();

                params.leftMargin -= width / 2;
                params.topMargin -= height / 2;

                params.bottomMargin = -(int) (height * MARGIN_SCALE_Y);
                params.rightMargin = -(int) (width * MARGIN_SCALE_X);
            }

            doll.setLayoutParams(params);
        }
    }

    /**
     * Returns the paletteItems ID with a biggest order in a given view group.
     * 
     * @param top Group to search in.
     * @return Paletteitems ID which has a biggest order, -1 if there are none.
     */
    private int getLatestDecorationIndexInGroup(ViewGroup top) {
        // Children without a Decoration tag are skipped; the doll counts, since its tag is a
        // Decoration.
        int count = top.getChildCount();

        int maxIndex = -1;

        for (int i = 0; i < count; i++) {
            View child = top.getChildAt(i);

            Object tag = child.getTag();

            if (tag != null && tag instanceof Decoration) {
                Decoration childDecoration = (Decoration) tag;

                if (maxIndex < childDecoration.itemOrder) {
                    maxIndex = childDecoration.itemOrder;
                }
            }
        }

        return maxIndex;
    }

    /**
     * Example: for OTHER_DECORATION with nothing tagged in decorations_view and a curtain at order
     * 5, returns 5; when all four layers are empty it returns -1.
     */
    private int getLatestDecorationIndex(View view, int type) {
        int index;

        // Falls through to the lower layers while no decoration is found
        switch (type) {
        case OTHER_DECORATION:
            index = getLatestDecorationIndexInGroup(getViewForDecoration(view,
                    OTHER_DECORATION));
            if (index != -1) {
                return index;
            }
        case CURTAIN_DECORATION:
            index = getLatestDecorationIndexInGroup(getViewForDecoration(view,
                    CURTAIN_DECORATION));
            if (index != -1) {
                return index;
            }
        case CURTAIN_ROD_DECORATION:
            index = getLatestDecorationIndexInGroup(getViewForDecoration(view,
                    CURTAIN_ROD_DECORATION));
            if (index != -1) {
                return index;
            }
        default:
            index = getLatestDecorationIndexInGroup(getViewForDecoration(view,
                    WINDOW_DECORATION));
        }

        return index;
    }

    /** Doll placement in the dress up room. */
    private Decoration dollDressupMeta;

    /**
     * Default doll placement: centre at 50% across and 60% down, order 0 so it sorts first; room
     * is null for dollDressupMeta.
     */
    private Decoration createDollDecoration(Room room) {
        Decoration doll = new Decoration();
        doll.doll = true;
        doll.itemX = 50;
        doll.itemY = 60;
        doll.itemOrder = 0;
        doll.name = "";
        doll.room = room;

        return doll;
    }
}
