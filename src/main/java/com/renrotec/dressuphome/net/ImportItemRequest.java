/*
 * Fetches the item catalogue from the server and merges it into the local Item table. The response
 * holds four JSON arrays, each parsed by EntityHelper with its type code. Each parsed item is
 * matched to a stored row by itemId, categoryId and type: new items are saved as they are, and
 * known rows take the server values through Item.copyValues. Missing image paths are filled from
 * images bundled in the app's assets. The returned list holds the saved rows, or is empty when the
 * request or parsing fails before any item is added.
 */
package com.renrotec.dressuphome.net;

import android.content.Context;

import com.activeandroid.query.Select;
import com.renrotec.dressuphome.database.EntityHelper;
import com.renrotec.dressuphome.model.Item;
import com.renrotec.dressuphome.model.ModelConstants;
import com.renrotec.dressuphome.utils.FirstStartUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportItemRequest  extends AsyncTaskExtended<String, Void, List<Item>> implements NetConstants, ModelConstants {

    private Context context;

    public ImportItemRequest(Context context) {
        this.context = context;
    }

    @Override
    protected List<Item> doInBackground(String... params) {
        // params[0] is sent unchanged as the Cookie header.
        String accountGuid = params[0];
        JSONObject errorParser = new JSONObject();
        List<Item> items = new ArrayList<Item>();
        try {
            URL url = new URL(IMPORT_ITEMS_METHOD);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Cookie", accountGuid);

            connection.connect();

            int responseCode = connection.getResponseCode();
            InputStream inputStream;
            if (responseCode == HttpURLConnection.HTTP_OK)
                inputStream = connection.getInputStream();
            else
                inputStream = connection.getErrorStream();

            StringBuilder stringBuilder = new StringBuilder();

            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                reader.close();
            }
            
            // Missing arrays come back from optJSONArray as null instead of throwing; each call
            // appends to the same list in the order appearance, room, interior, dress.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject jObj = new JSONObject(stringBuilder.toString());
                JSONArray appearanceItems = jObj.optJSONArray("AppearanceItems");
                EntityHelper.parseItemArray(items, APPEARANCE_TYPE, appearanceItems);
                JSONArray roomItems = jObj.optJSONArray("RoomItems");
                EntityHelper.parseItemArray(items, HOME_ROOM_TYPE, roomItems);
                JSONArray interiorItems = jObj.optJSONArray("InteriorItems");
                EntityHelper.parseItemArray(items, HOME_INTERIOR_TYPE, interiorItems);
                JSONArray dressItems = jObj.optJSONArray("DressItems");
                EntityHelper.parseItemArray(items, DRESSUP_TYPE, dressItems);
            }
        } catch (MalformedURLException ex) {
            try {
                errorParser.accumulate("ErrorMessage", ex.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ex.printStackTrace();
        } catch (IOException ex) {
            try {
                errorParser.accumulate("ErrorMessage", ex.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ex.printStackTrace();
        } catch (JSONException ex) {
            try {
                errorParser.accumulate("ErrorMessage", ex.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ex.printStackTrace();
        }
        
        // A ListIterator is used so set can replace entries while walking the list.
        ListIterator<Item> iterator = items.listIterator();
        HashMap<String, Boolean> imagesList = FirstStartUtils.getCachedImagePaths(context);
        while (iterator.hasNext()) {
            Item item = iterator.next();
            // The three numeric values are formatted straight into the where clause. For example,
            // type 3, category 7, item 42 gives "itemId = 42", "categoryId = 7" and "type = 3".
            Item loadedItem = new Select()
                .from(Item.class)
                .where(String.format("%s = %s", ITEM_ID_COLUMN, item.itemId))
                .and(String.format("%s = %s", CATEGORY_ID_COLUMN, item.categoryId))
                .and(String.format("%s = %s", TYPE_ID_COLUMN, item.type))
                .executeSingle();
            // Unknown items are stored as new rows and left in the list as parsed.
            if (loadedItem == null) {
                imageCheck(item, imagesList);
                item.save();
                continue;
            }
            
            // Known rows keep their id and local paths, then take the server values; copyValues
            // may clear image paths, which imageCheck can fill again.
            loadedItem.copyValues(item);
            imageCheck(loadedItem, imagesList);
            loadedItem.save();
            // The stored row replaces the parsed copy, so callers receive objects that carry
            // database ids.
            iterator.set(loadedItem);
        }

        return items;
    }
    
    /**
     * Fills only null image paths, so paths set by ImportImageRequest are kept. A path is used
     * only when FirstStartUtils names one and it appears in the bundled image map; it is then
     * stored as a URI under the app's assets.
     */
    private void imageCheck(Item item, HashMap<String, Boolean> imagesList) {
        if (item.imageName == null) {
            String imagePath = FirstStartUtils.getImagePath(item, FirstStartUtils.IMAGE_NAME);
            if (imagePath != null && imagesList.containsKey(imagePath)) {
                item.imageName = "file:///android_asset/" + imagePath;
            }
        }

        if (item.zoomName == null) {
            String imagePath = FirstStartUtils.getImagePath(item, FirstStartUtils.ZOOM_IMAGE_NAME);
            if (imagePath != null && imagesList.containsKey(imagePath)) {
                item.zoomName = "file:///android_asset/" + imagePath;
            }
        }
    }
}
