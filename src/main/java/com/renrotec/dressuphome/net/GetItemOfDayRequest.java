/*
 * Sends a GET, HttpURLConnection's default method, with the cookie header to
 * GET_ITEM_OF_DAY_METHOD, then reads the whole body and parses it as JSON to check it. The text is
 * returned unparsed. A non-200 code, an IOException or a JSONException each yield null.
 */
package com.renrotec.dressuphome.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the item of the day: params[0] is the auth cookie. Returns the answer's JSON text when
 * the server offers an item, else null.
 */
public class GetItemOfDayRequest extends AsyncTaskExtended<String, Void, String> implements NetConstants {

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection request = (HttpURLConnection) new URL(GET_ITEM_OF_DAY_METHOD).openConnection();
            request.setRequestProperty(CONTENT_TYPE_HEADER, JSON_MIME);
            request.setRequestProperty(COOKIE_HEADER, params[0]);
            request.connect();

            if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder respond = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream()));
                String line;
                // readLine drops line breaks, so a multi-line body is joined into one line; JSON
                // parsing is unaffected.
                while ((line = reader.readLine()) != null) {
                    respond.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(respond.toString());
                // success must be true and data present; a successful answer without data counts
                // as no item.
                if (json.optBoolean(SUCCESS_FIELD) && json.has(DATA_FIELD)) {
                    return respond.toString();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
