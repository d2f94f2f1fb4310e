/*
 * Sends an empty POST with the cookie header to DELETE_SCENE_METHOD, formatted with the scene's
 * itemId. Only an HTTP 200 clears notSubmittedOnTheServer and saves the scene, still on the
 * background thread. Any other code or an IOException leaves the flag set and returns false.
 */
package com.renrotec.dressuphome.net;

import com.renrotec.dressuphome.model.UserScene;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Deletes a scene on the server: params[0] is the auth cookie. On success the scene no longer
 * waits to be sent.
 */
public class DeleteSceneRequest extends AsyncTaskExtended<String, Void, Boolean> implements NetConstants {

    private UserScene scene;

    public DeleteSceneRequest(UserScene scene) {
        this.scene = scene;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean success = false;
        try {
            URL url = new URL(String.format(DELETE_SCENE_METHOD, scene.itemId));
            HttpURLConnection request = (HttpURLConnection) url.openConnection();
            request.setRequestProperty(CONTENT_TYPE_HEADER, JSON_MIME);
            request.setRequestProperty(COOKIE_HEADER, params[0]);
            request.setDoOutput(true);
            request.setRequestMethod("POST");
            // Closing the empty output stream sends the POST with no body; getResponseCode then
            // waits for the answer.
            request.getOutputStream().close();

            success = request.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (success) {
            scene.notSubmittedOnTheServer = false;
            scene.save();
        }
        return success;
    }
}
