/*
 * Static parsers that copy fields of the server's JSON objects into new Item and UserScene models
 * and append them to the caller's list, which is never cleared. Required fields are read with get
 * methods, which throw JSONException when missing and abort the rest of the array. Optional fields
 * fall back to false or null.
 */
package com.renrotec.dressuphome.database;

import com.renrotec.dressuphome.model.Item;
import com.renrotec.dressuphome.model.UserScene;
import com.renrotec.dressuphome.net.NetConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Turns the server's JSON items and scenes into models.
 */
public class EntityHelper implements NetConstants {

    private static final String CATEGORY_ID_FIELD = "CategoryId";

    private static final String IS_FREE_FIELD = "IsFree";

    private static final String IS_PURCHASED_FIELD = "IsPurchased";

    private static final String APP_STORE_ID_FIELD = "AppStoreId";

    private static final String GOOGLE_STORE_ID_FIELD = "GoogleStoreId";

    /** Adds the items of the array, all of the given type; a null array adds none. */
    public static void parseItemArray(List<Item> items, int type, JSONArray array) throws JSONException {
        // Only the item array may be null; parseSceneArray has no such check.
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            items.add(parseItem(type, array.getJSONObject(i)));
        }
    }

    public static Item parseItem(int type, JSONObject json) throws JSONException {
        Item item = new Item();
        item.type = type;
        // id, CategoryId and name are required; a missing one throws and stops the whole array.
        item.itemId = json.getLong(ID_FIELD);
        item.categoryId = json.getInt(CATEGORY_ID_FIELD);
        item.name = json.getString(NAME_FIELD);
        // optBoolean gives false when the flag is absent, so an item without IsFree or IsPurchased
        // gets the lock in PaletteAdapter.
        item.isFree = json.optBoolean(IS_FREE_FIELD);
        item.isPurchased = json.optBoolean(IS_PURCHASED_FIELD);
        // The null fallback keeps an absent path null instead of the empty string that optString
        // returns without one.
        item.thumbnailPath = json.optString(PHOTO_FIELD, null);
        item.appStoreId = json.optString(APP_STORE_ID_FIELD, null);
        item.googleStoreId = json.optString(GOOGLE_STORE_ID_FIELD, null);
        return item;
    }

    public static void parseSceneArray(List<UserScene> scenes, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            UserScene scene = new UserScene();
            scene.itemId = json.getLong(ID_FIELD);
            scene.name = json.getString(NAME_FIELD);
            // SceneListAdapter formats this text through DateFormatter when drawing the row.
            scene.LastChangedDate = json.optString(LAST_CHANGE_DATE_FIELD, null);
            scene.photoPath = json.optString(PHOTO_FIELD, null);
            scenes.add(scene);
        }
    }
}
