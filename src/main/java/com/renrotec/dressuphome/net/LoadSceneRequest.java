/*
 * Downloads one scene by its server itemId and rebuilds it locally as a UserModel with its Rooms
 * and their Decorations. Appearance, dress and room item ids are resolved against local Item rows
 * by type and itemId, and the matched row's categoryId picks which field receives the id. Ids with
 * no local Item, or with a category not in a switch, are dropped. After a full parse, an existing
 * UserModel with the same itemId is updated in place and its rooms are matched by name; otherwise
 * the new object graph is saved. A non-200 response, or any network or JSON error, returns null
 * before the database is touched.
 */
package com.renrotec.dressuphome.net;

import com.activeandroid.query.Select;
import com.renrotec.dressuphome.model.Decoration;
import com.renrotec.dressuphome.model.Item;
import com.renrotec.dressuphome.model.ModelConstants;
import com.renrotec.dressuphome.model.Room;
import com.renrotec.dressuphome.model.UserModel;
import com.renrotec.dressuphome.model.UserScene;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadSceneRequest extends AsyncTaskExtended<String, Void, UserModel> implements NetConstants, ModelConstants {

	/**
	 * Only its itemId is read; it selects both the scene to download and the local UserModel to
	 * update.
	 */
	private UserScene sceneInfo;

	public LoadSceneRequest(UserScene scene) {
		sceneInfo = scene;
	}

	@Override
	protected UserModel doInBackground(String... params) {

		String session = params[0];
		JSONObject error = new JSONObject();

		JSONArray appearanceList = new JSONArray();
		JSONArray dressList = new JSONArray();
		JSONArray roomList = new JSONArray();

		UserModel model = new UserModel();
		List<Room> rooms = new ArrayList<Room>(ROOM_NAMES.length);
		HashMap<String, ArrayList<Decoration>> decorations = new HashMap<String, ArrayList<Decoration>>(
				ROOM_NAMES.length);

		try {
			// The scene's itemId fills the %1$s slot and the literal "1" fills the %2$s slot of
			// the URL template.
			URL url = new URL(String.format(LOAD_SCENE_METHOD, sceneInfo.itemId, "1"));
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

			if (code == HttpURLConnection.HTTP_OK) {
				JSONObject json = new JSONObject(respond.toString());
				// getJSONArray throws when any of the three arrays is missing, so the whole load
				// ends in the JSONException handler and returns null.
				appearanceList = json.getJSONArray(APPERIENCE_ITEMS_FIELD);
				dressList = json.getJSONArray(DRESS_ITEMS_FIELD);
				roomList = json.getJSONArray(ROOMS_FIELD);
			} else {
				// The scene can't be had: nothing is stored in its place.
				return null;
			}

			model.itemId = sceneInfo.itemId;

			// appearance items have type 0
			for (int i = 0; i < appearanceList.length(); i++) {
				int itemId = appearanceList.getJSONObject(i).getInt(ITEM_ID_FIELD);
				// The query is built by formatting the integer id straight into SQL text.
				// executeSingle returns null when no local Item matches, and that id is then
				// ignored.
				Item result = new Select().from(Item.class)
						.where(String.format("%s = %s", "type", APPEARANCE_TYPE))
						.and(String.format("%s = %s", "itemId", itemId)).executeSingle();

				if (result != null) {
					// When several entries share a category, the last one wins: for example, hair
					// ids 5 and then 9 leave model.hair at 9.
					switch (result.categoryId) {
						case MOUTH_CATEGORY:
							model.mouth = itemId;
							break;
						case 2:
							model.eyesColor = itemId;
							break;
						case EYELASHES_CATEGORY:
							model.eyeslashes = itemId;
							break;
						case BROW_CATEGORY:
							model.brows = itemId;
							break;
						case HAIR_CATEGORY:
							model.hair = itemId;
							break;
						case MODEL_CATEGORY:
							model.skin = itemId;
							break;
						case EYESHADOW_CATEGORY:
							model.eyeshadow = itemId;
							break;
					}
				}
			}

			// dress items have type 2
			for (int i = 0; i < dressList.length(); i++) {
				int itemId = dressList.getJSONObject(i).getInt(ITEM_ID_FIELD);
				Item result = new Select().from(Item.class)
						.where(String.format("%s = %s", "type", DRESSUP_TYPE))
						.and(String.format("%s = %s", "itemId", itemId)).executeSingle();

				if (result != null) {
					switch (result.categoryId) {
						case EARINGS_CATEGORY:
							model.earings = itemId;
							break;
						case GLASSES_CATEGORY:
							model.glasses = itemId;
							break;
						case NECKLACE_CATEGORY:
							model.necklace = itemId;
							break;
						case PANTS_CATEGORY:
							model.pants = itemId;
							break;
						case SHIRT_CATEGORY:
							model.shirt = itemId;
							break;
						case SHOES_CATEGORY:
							model.shoes = itemId;
							break;
					}
				}
			}

			for (int i = 0; i < roomList.length(); i++) {

				JSONObject roomData = roomList.getJSONObject(i);
				JSONArray roomItems = roomData.getJSONArray(ROOM_ITEMS_FIELD);
				JSONArray roomDecoratons = roomData.getJSONArray(INTERIOR_ITEMS_FIELD);

				Room room = new Room();
				// ROOM_NAMES[i] is evaluated as the argument even when the response carries a
				// name. The response therefore must list no more rooms than ROOM_NAMES has
				// entries.
				room.name = roomData.optString(ROOM_NAME_FIELD, ROOM_NAMES[i]);
				// The model, room and decorations reference each other, and the save order below
				// (model, then each room, then its decorations) follows these references.
				room.model = model;

				// room items have type 1
				for (int j = 0; j < roomItems.length(); j++) {
					int itemId = roomItems.getJSONObject(j).getInt(ITEM_ID_FIELD);
					Item result = new Select().from(Item.class)
							.where(String.format("%s = %s", "type", HOME_ROOM_TYPE))
							.and(String.format("%s = %s", "itemId", itemId)).executeSingle();

					if (result != null) {
						switch (result.categoryId) {
							case CEILING_CATEGORY:
								room.ceiling = itemId;
								break;
							case FLOOR_CATEGORY:
								room.floor = itemId;
								break;
							case WALLPAPER_CATEGORY:
								room.wallpaper = itemId;
								break;
							case PAINT_CATEGORY:
								room.paint = itemId;
								break;
						}
					}
				}

				rooms.add(room);
				ArrayList<Decoration> items = new ArrayList<Decoration>();

				for (int j = 0; j < roomDecoratons.length(); j++) {
					JSONObject value = roomDecoratons.getJSONObject(j);
					Decoration item = new Decoration();

					// Missing fields fall back to 0, NaN for the positions, and false, unlike the
					// item arrays above, where getInt aborts the load.
					item.itemId = value.optInt(ITEM_ID_FIELD);
					item.itemOrder = value.optInt(SORT_ORDER_FIELD);
					item.itemX = value.optDouble(LEFT_POSITION_FIELD);
					item.itemY = value.optDouble(TOP_POSITION_FIELD);
					item.doll = value.optBoolean(IS_MODEL_FIELD);
					item.room = room;

					items.add(item);
				}

				// Keyed by room name: two downloaded rooms with the same name share the later
				// list, and both of them look that list up when saving.
				decorations.put(room.name, items);
			}

		} catch (MalformedURLException e) {
			try {
				error.accumulate(ERROR_FIELD, e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			try {
				error.accumulate(ERROR_FIELD, e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		// This point is reached only after the whole response parsed without error, so a failed
		// load never changes stored rows.
		UserModel result = new Select().from(UserModel.class)
				.where(String.format("%s = %s", "itemId", sceneInfo.itemId)).executeSingle();

		if (result == null) {
			model.save();

			for (Room room : rooms) {
				room.save();
				// Every room in rooms put an entry under its own name above, so this get does not
				// return null.
				for (Decoration decoration : decorations.get(room.name)) {
					decoration.save();
				}
			}

			result = model;

		} else {
			result.copyValues(model);
			result.save();

			// Stored rooms with no downloaded room of the same name keep their values. Downloaded
			// rooms with no stored match are not saved in this branch.
			for (Room roomCurrent : result.rooms(true)) {
				for (Room roomModify : rooms) {
					if (roomCurrent.name.equals(roomModify.name)) {
						roomCurrent.copyValues(roomModify);
						roomCurrent.save();

						// The old decorations are deleted before the downloaded ones are attached,
						// so the room ends up holding exactly the downloaded set.
						for (Decoration decoration : roomCurrent.decorations(true)) {
							decoration.delete();
						}

						for (Decoration decoration : decorations.get(roomModify.name)) {
							// The decorations were linked to a downloaded Room that is never saved
							// in this branch, so they are moved to the stored room first.
							decoration.room = roomCurrent;
							decoration.save();
						}
						break;
					}
				}
			}
		}

		// This is the freshly saved model when none was stored before, and the updated stored
		// instance otherwise.
		return result;
	}
}
