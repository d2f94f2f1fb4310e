/*
 * Posts an item to the server as the item of the day on a background thread, then records the
 * outcome in the local database. The session cookie comes in as the first task parameter, and the
 * URL is built from the item's id plus a server type name from getServerType. The response body is
 * read, and the JSON "Success" flag becomes the result only for HTTP 200. On that path, and after
 * any of the caught URL, I/O or JSON failures, the item's notSubmittedOnTheServer flag is set to
 * the inverse of the result and saved through ActiveAndroid before the Boolean is returned.
 */
package com.renrotec.dressuphome.net;

import com.activeandroid.query.Select;
import com.renrotec.dressuphome.model.Item;
import com.renrotec.dressuphome.model.ModelConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitItemOfDayRequest extends AsyncTaskExtended<String, Void, Boolean> implements NetConstants, ModelConstants {

    private Item item;

    public SubmitItemOfDayRequest(Item item) {
        this.item = item;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // The caller must pass the cookie header value as params[0]; executing with no parameters
        // throws ArrayIndexOutOfBoundsException.
        String cookie = params[0];
        JSONObject jError = new JSONObject();
        boolean result = false;
        try {
            // The NetConstants pattern takes the item id first, then the type name; for example,
            // an item of HOME_ROOM_TYPE fills the second slot with "room".
            String apiUrl = String.format(SUBMIT_ITEM_OF_DAY_METHOD,
                    item.itemId, getServerType(item.type));
            URL url = new URL(apiUrl);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty("Content-Type","application/json");
            connection.setRequestProperty("Cookie", cookie);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.connect();
            int code = connection.getResponseCode();
            InputStream stream = null;
            // A non-200 response is read from the error stream, which may be null; that body is
            // drained but never parsed.
            if (code == HttpURLConnection.HTTP_OK) {
                stream = connection.getInputStream();
            } else {
                stream = connection.getErrorStream();
            }
            StringBuilder sb = new StringBuilder();
            if (stream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                String responseString = null;
                do {
                    responseString = reader.readLine();
                    if (responseString == null) break;
                    sb.append(responseString);
                } while (true);
                reader.close();
            }
            // Any non-200 code leaves result false, and a body without a "Success" key also yields
            // false through the optBoolean default.
            if (code == HttpURLConnection.HTTP_OK) {
                // A body that is not a JSON object throws JSONException, which is caught below
                // with result still false.
                JSONObject json = new JSONObject(sb.toString());
                result = json.optBoolean("Success", false);
            }
        } catch(MalformedURLException e) {
            try {
                jError.accumulate("ErrorMessage", e.getMessage());
            } catch(JSONException je) {
                je.printStackTrace();
            }
            e.printStackTrace();
        } catch(IOException e) {
            try {
                jError.accumulate("ErrorMessage", e.getMessage());
            } catch(JSONException je) {
                je.printStackTrace();
            }
            e.printStackTrace();
        } catch(JSONException e) {
            try {
                jError.accumulate("ErrorMessage", e.getMessage());
            } catch(JSONException je) {
                je.printStackTrace();
            }
            e.printStackTrace();
        }
        // Set before the lookup so that both the insert branch and the update branch store the
        // same state.
        item.notSubmittedOnTheServer = !result;
        // The row is matched on itemId, categoryId and type; executeSingle returns null when
        // nothing matches, which leads to inserting this item.
        Item storedItem = new Select().from(Item.class)
                .where(String.format("%s = %s", "itemId", item.itemId))
                .and(String.format("%s = %s", "categoryId", item.categoryId))
                .and(String.format("%s = %s", "type", item.type)).executeSingle();
        if (storedItem == null) {
            item.save();
        }
        else {
            storedItem.copyValues(item);
            // Assigned explicitly after copyValues, so the stored row takes the new submission
            // state whatever copyValues copies.
            storedItem.notSubmittedOnTheServer = item.notSubmittedOnTheServer;
            storedItem.save();
        }

        return result;
    }

    /**
     * Any type other than the three listed constants maps to "appearance".
     */
    private String getServerType(int itemType) {
        String result = "appearance";
        switch(itemType) {
            case HOME_ROOM_TYPE:
                result = "room";
                break;
            case DRESSUP_TYPE:
                result = "dress";
                break;
            case HOME_INTERIOR_TYPE:
                result = "interior";
                break;
        }
        return result;
    }

}
