/*
 * Fetches the account's scene list from the server using the session cookie, parses the JSON array
 * into UserScene objects, and merges each one into the local database by name. A name not yet
 * stored is saved as a new row, marked as not deleted and as submitted, and reported with true. A
 * known name is updated through copyValues and reported with true only when that call returns
 * true. On any network or parse failure the parsed list stays empty, so the task returns an empty
 * list, never null.
 */
package com.renrotec.dressuphome.net;

import android.util.Pair;

import com.activeandroid.query.Select;
import com.renrotec.dressuphome.database.EntityHelper;
import com.renrotec.dressuphome.model.UserScene;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSceneRequest extends AsyncTaskExtended<String, Void, List<Pair<UserScene, Boolean>>>
		implements NetConstants {

	private static final String SCENE_NAME_COLUMN = "name";

	@Override
	protected List<Pair<UserScene, Boolean>> doInBackground(String... params) {

		// params[0] must hold the raw Cookie header value; calling the task with no parameters
		// throws here, before any request is made.
		String session = params[0];
		JSONObject error = new JSONObject();

		List<UserScene> scenes = new ArrayList<UserScene>();
		List<Pair<UserScene, Boolean>> result = new ArrayList<Pair<UserScene, Boolean>>();

		try {
			URL url = new URL(LIST_SCENE_METHOD);
			HttpURLConnection request = (HttpURLConnection) url.openConnection();
			request.setRequestProperty(CONTENT_TYPE_HEADER, JSON_MIME);
			request.setRequestProperty(COOKIE_HEADER, session);
			request.connect();

			InputStream stream;
			int code = request.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				stream = request.getInputStream();
			} else {
				stream = request.getErrorStream();
			}
			StringBuilder respond = new StringBuilder();
			if (stream != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				String line;
				while ((line = reader.readLine()) != null) {
					respond.append(line);
				}
				reader.close();
			}

			// For a non-200 code the error body is still read above, but only a 200 body is
			// parsed; any other code leaves scenes empty.
			if (code == HttpURLConnection.HTTP_OK) {
				JSONArray json = new JSONArray(respond.toString());
				EntityHelper.parseSceneArray(scenes, json);
			}

		} catch (MalformedURLException e) {
			try {
				error.accumulate(ERROR_FIELD, e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} catch (IOException e) {
			try {
				error.accumulate(ERROR_FIELD, e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		for (UserScene scene : scenes) {
			// The name is passed as a bound parameter. executeSingle yields one row or null, so
			// several stored rows with the same name collapse to whichever one the query returns.
			UserScene check = new Select().from(UserScene.class)
					.where(SCENE_NAME_COLUMN + " = ?", scene.name).executeSingle();

			if (check == null) {
				scene.deleted = false;
				scene.notSubmittedOnTheServer = false;
				scene.save();
				result.add(Pair.create(scene, true));
			} else {
				boolean update = false;
				if (check.copyValues(scene)) {
					check.save();
					update = true;
				}
				// The pair carries the stored row rather than the parsed object, so callers always
				// get the database instance, whether it was changed or not.
				result.add(Pair.create(check, update));
			}
		}

		return result;
	}
}
