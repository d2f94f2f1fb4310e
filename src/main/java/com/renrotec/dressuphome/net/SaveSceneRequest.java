/*
 * Serializes a UserModel with its rooms and decorations into one JSON body, POSTs it, and then
 * records the scene locally whether or not the server accepted it. ready becomes true only when a
 * 200 response carries Success true, and the server's Data.Id then replaces the passed id. The
 * local UserScene is found by server id, then by name, or else created, and it is flagged
 * notSubmittedOnTheServer when ready is false. A photo, if present, is decoded into a PNG in the
 * cache folder. Finally the model, its rooms and their decorations are saved, and ready is
 * returned.
 */
package com.renrotec.dressuphome.net;

import android.content.Context;
import android.util.Base64;

import com.activeandroid.query.Select;
import com.renrotec.dressuphome.model.Decoration;
import com.renrotec.dressuphome.model.ModelConstants;
import com.renrotec.dressuphome.model.Room;
import com.renrotec.dressuphome.model.UserModel;
import com.renrotec.dressuphome.model.UserScene;
import com.renrotec.dressuphome.utils.DateFormatter;
import com.renrotec.dressuphome.utils.PathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveSceneRequest extends AsyncTaskExtended<String, Void, Boolean> implements NetConstants, ModelConstants {

	private UserModel model;
	private Context context;
	/**
	 * Package-private. It is set to true only inside the success branch of doInBackground and
	 * becomes the task's result.
	 */
	boolean ready = false;

	public SaveSceneRequest(Context context, UserModel model) {
		this.model = model;
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		String session = params[0];
		String name = params[1];
		// params must hold the cookie, the scene name and a decimal server id or null; for example
		// "42" becomes 42L, while null ends up as 0 below.
		Long modelId = (params[2] != null) ? Long.valueOf(params[2]) : null;

		JSONObject error = new JSONObject();
		String lastChangeDate = DateFormatter.formatDate(Calendar.getInstance().getTime());
		modelId = (modelId == null) ? 0 : modelId;

		try {
			JSONObject data = new JSONObject();
			JSONArray fields = new JSONArray();

			// accumulate on a key not yet present behaves like put, so each field appears once.
			data.accumulate(ID_FIELD, modelId);
			data.accumulate(NAME_FIELD, name);
			data.accumulate(APPERIENCE_ITEMS_FIELD, createAppearanceList(model));
			data.accumulate(DRESS_ITEMS_FIELD, createDressupList(model));

			List<Room> rooms = model.rooms(false);
			for (Room room : rooms) {
				JSONObject holder = new JSONObject();
				holder.accumulate(ROOM_ITEMS_FIELD, createRoomList(room));
				holder.accumulate(INTERIOR_ITEMS_FIELD, createInteriorList(room.decorations(false)));
				holder.accumulate(NAME_FIELD, room.name);

				fields.put(holder);
			}

			data.accumulate(ROOMS_FIELD, fields);
			data.accumulate(LAST_CHANGE_DATE_FIELD, lastChangeDate);
			data.accumulate(IMAGE_FIELD, model.photo);

			URL url = new URL(SAVE_SCENE_METHOD);
			HttpURLConnection request = (HttpURLConnection) url.openConnection();
			request.setRequestProperty(CONTENT_TYPE_HEADER, JSON_MIME);
			request.setRequestProperty(CHARSET_HEADER, CHARSET_UTF8);
			request.setRequestProperty(COOKIE_HEADER, session);
			request.setDoOutput(true);
			// The method and output mode have to be set before connect, because the connection
			// cannot be reconfigured once it is open.
			request.setRequestMethod("POST");
			request.connect();

			// OutputStreamWriter without a charset encodes the body in the platform default
			// charset.
			OutputStreamWriter writer = new OutputStreamWriter(request.getOutputStream());
			writer.write(data.toString());
			writer.flush();
			writer.close();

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

			if (code == HttpURLConnection.HTTP_OK) {
				JSONObject json = new JSONObject(respond.toString());
				// ready is set before Data is read, so a success response without Data throws at
				// getJSONObject but still returns true, keeping the original id.
				if (json.getBoolean(SUCCESS_FIELD)) {
					ready = true;

					JSONObject feild = json.getJSONObject(DATA_FIELD);
					modelId = feild.getLong(ID_FIELD);
				}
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

		UserScene scene = null;
		// An id of 0 means no server id is known, so the lookup by itemId is skipped.
		if (modelId != 0) {
			scene = new Select().from(UserScene.class)
					.where(String.format("%s = %s", "itemId", modelId)).executeSingle();
		}
		if (scene == null) {
			// A scene first saved while the server was down has no server id yet.
			scene = new Select().from(UserScene.class).where("name = ?", name).executeSingle();
		}
		if (scene == null) {
			scene = new UserScene();
			scene.name = name;
		}

		// After a failed first save this stays 0, which the name lookup above depends on the next
		// time the scene is saved.
		scene.itemId = modelId;
		scene.LastChangedDate = lastChangeDate;

		if (model.photo != null) {
			File cache = PathUtils.getCachePath(context);
			// A scene found by id keeps its stored name, and that name, not the passed one, names
			// the PNG file.
			String path = cache.getAbsolutePath() + File.separator + scene.name + ".png";
			FileOutputStream fos;
			try {
				// For example, a scene name of "../x" resolves outside the cache folder. The
				// IOException is caught below, no file is written, and photoPath is left
				// unchanged.
				if (!isInsideFolder(cache, new File(path))) {
					throw new IOException("Scene image path outside cache folder: " + path);
				}
				fos = new FileOutputStream(path);
				fos.write(Base64.decode(model.photo, Base64.DEFAULT));
				fos.close();
				scene.photoPath = "file://" + path;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		scene.notSubmittedOnTheServer = !ready;
		scene.deleted = false;
		scene.save();
		
		// The photo is cleared only after a successful upload; otherwise it stays on the model and
		// is saved with it.
		if (ready) model.photo = null;
		// This is the server id after success, or the passed id (0 if none) after a failure.
		model.itemId = modelId;
		model.save();

		List<Room> rooms = model.rooms(false);
		for (Room room : rooms) {
			room.save();
			for (Decoration item : room.decorations(false)) {
				item.save();
			}
		}

		return ready;
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		// The trailing separator keeps a sibling folder from matching: with base "/data/cache/",
		// the path "/data/cache2/a.png" is rejected.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	private JSONArray createAppearanceList(UserModel model) {
		JSONArray items = new JSONArray();

		try {
			// Always seven entries, zero ids included, in this fixed order.
			items.put(new JSONObject().put(ITEM_ID_FIELD, model.brows));
			items.put(new JSONObject().put(ITEM_ID_FIELD, model.eyesColor));
			items.put(new JSONObject().put(ITEM_ID_FIELD, model.eyeslashes));
			items.put(new JSONObject().put(ITEM_ID_FIELD, model.eyeshadow));
			items.put(new JSONObject().put(ITEM_ID_FIELD, model.hair));
			items.put(new JSONObject().put(ITEM_ID_FIELD, model.mouth));
			items.put(new JSONObject().put(ITEM_ID_FIELD, model.skin));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return items;
	}

	private JSONArray createDressupList(UserModel model) {
		JSONArray items = new JSONArray();

		try {
			// Earrings, glasses, necklace and shoes are sent only when they are not 0, while pants
			// and shirt are always sent.
			if (model.earings != 0) items.put(new JSONObject().put(ITEM_ID_FIELD, model.earings));
			if (model.glasses != 0) items.put(new JSONObject().put(ITEM_ID_FIELD, model.glasses));
			if (model.necklace != 0) items.put(new JSONObject().put(ITEM_ID_FIELD, model.necklace));
			items.put(new JSONObject().put(ITEM_ID_FIELD, model.pants));
			items.put(new JSONObject().put(ITEM_ID_FIELD, model.shirt));
			if (model.shoes != 0) items.put(new JSONObject().put(ITEM_ID_FIELD, model.shoes));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return items;
	}

	private JSONArray createRoomList(Room room) {
		JSONArray items = new JSONArray();

		try {
			// Always four entries, sent even when an id is 0.
			items.put(new JSONObject().put(ITEM_ID_FIELD, room.ceiling));
			items.put(new JSONObject().put(ITEM_ID_FIELD, room.floor));
			items.put(new JSONObject().put(ITEM_ID_FIELD, room.paint));
			items.put(new JSONObject().put(ITEM_ID_FIELD, room.wallpaper));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return items;
	}

	private JSONArray createInteriorList(Collection<Decoration> decorations) {
		JSONArray list = new JSONArray();

		try {
			for (Decoration decoration : decorations) {
				JSONObject value = new JSONObject();
				value.put(ITEM_ID_FIELD, decoration.itemId);
				// The isModel flag is derived from itemId alone, 1 when the id is 0 and 0
				// otherwise, and is written as an integer.
				value.put(IS_MODEL_FIELD, (decoration.itemId == 0) ? 1 : 0);
				value.put(SORT_ORDER_FIELD, decoration.itemOrder);
				value.put(LEFT_POSITION_FIELD, decoration.itemX);
				value.put(TOP_POSITION_FIELD, decoration.itemY);
				list.put(value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}
}
