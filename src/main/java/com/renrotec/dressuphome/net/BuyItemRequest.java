/*
 * Records a purchase of one item with the server by sending a POST with the account cookie, then
 * marks the item purchased locally whatever the outcome. The request is built from BUY_ITEM_METHOD
 * with the item's type entry from ITEM_TYPES and its itemId. The result is true only when the
 * server answers HTTP 200 with a JSON body whose Success is true. If not,
 * notMarkedAsPurchasedOnTheServer stays set on the saved item.
 */
package com.renrotec.dressuphome.net;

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

public class BuyItemRequest extends AsyncTaskExtended<String, Void, Boolean> implements NetConstants, ModelConstants {

    private Item item;

    public BuyItemRequest(Item item) {
        this.item = item;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // params[0] is sent unchanged as the Cookie header.
        String accountGuid = params[0];
        JSONObject errorParser = new JSONObject();
        boolean success = false;
        try {
            URL url = new URL(String.format(BUY_ITEM_METHOD,
                    ITEM_TYPES[item.type], item.itemId));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Cookie", accountGuid);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            connection.connect();

            int responseCode = connection.getResponseCode();
            InputStream inputStream;
            // Non-200 responses are read from the error stream, which can be null, hence the null
            // check below.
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

            // Only a 200 body is parsed; any other status leaves success false.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject json = new JSONObject(stringBuilder.toString());
                success = json.getBoolean("Success");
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

        // Runs after every path, including caught exceptions: the purchase is always stored
        // locally, and the flag is set exactly when the server did not confirm it.
        item.notMarkedAsPurchasedOnTheServer = !success;
        item.isPurchased = true;

        item.save();

        return success;
    }
}
