/*
 * Prepares the bundled item catalogue on first start. prepareItems reads items.json from the
 * assets and parses four arrays into Items through EntityHelper. It then resolves each item's
 * image, zoom and thumbnail paths against the image files found in the asset folders, and saves
 * the items in transactions of up to 400. Paths take the form type name, category name, file name,
 * with the category name looked up by type and categoryId in a static table filled once.
 * getCachedImagePaths walks the same table, so built paths and listed asset paths match.
 */
package com.renrotec.dressuphome.utils;

import android.content.Context;
import android.content.res.AssetManager;
import com.activeandroid.ActiveAndroid;
import com.renrotec.dressuphome.database.EntityHelper;
import com.renrotec.dressuphome.model.Item;
import com.renrotec.dressuphome.model.ModelConstants;
import com.renrotec.dressuphome.net.NetConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds image file paths for catalogue items and lists the cached image files bundled in the assets.
 */
public class FirstStartUtils implements NetConstants, ModelConstants
{
	private static final int BATCH_SIZE = 400;
	private static final String CATALOGUE_FILE = "items.json";
	private static final String ASSET_URI = "file:///android_asset/";
	/**
	 * Selectors for getImagePath; any other value falls back to the plain image name.
	 */
	public static final int IMAGE_NAME = 1;
	public static final int THUMB_IMAGE_NAME = 3;
	public static final int ZOOM_IMAGE_NAME = 2;
	/**
	 * One array per item type, indexed by type; each array is indexed by categoryId, and empty
	 * strings mark ids with no asset folder.
	 */
	private static final List<String[]> categories = new ArrayList<String[]>(ITEM_TYPES.length);

	static
	{
		categories.add(new String[]{"", "Mouth", "Eyes", "Eyelashes", "Brows", "Hair", "Model", "Eyeshadow"});
		categories.add(new String[]{"", "Ceiling", "Floor", "Wallpaper", "Paint"});
		categories.add(new String[]{"", "Earrings", "Glasses", "Necklace", "Pants", "Shirt", "Shoes"});
		categories.add(new String[]{"", "Bed", "", "CoffeeTable", "Candle", "Clock", "Lamp", "Sofa", "Window", "Food", "Flowers", "Vanity", "Electronics", "Dresser", "Nightstand", "Curtain", "Cushion", "Art", "", "Applience", "Cabinet"});

	}

	public static String getImagePath(Item item, int type)
	{
		// An item whose type or categoryId lies past the end of the table gets null, which
		// getAssetUri also turns into null.
		if (item.type < ITEM_TYPES.length)
		{
			int catIdx = item.categoryId;
			String[] categoryList = categories.get(item.type);
			if (catIdx < categoryList.length)
			{
				String imageName;
				switch (type)
				{
				case THUMB_IMAGE_NAME:
					{
						// Only the file name of the server path is kept, so "img/a/ring.png" gives
						// "ring.png"; thumbnailPath must be non-null here, which prepareItems
						// checks before asking for this type.
						imageName = new File(item.thumbnailPath).getName();
						break;
					}
				case ZOOM_IMAGE_NAME:
					{
						imageName = item.name + "Zoom.png";
						break;
					}
				case IMAGE_NAME:
				default:
					{
						imageName = item.name + ".png";
						break;
					}
				}
				StringBuilder imagePath = new StringBuilder();
				// Example: categoryId 1 in the third table row and name "Ring" give "<type
				// name>/Earrings/Ring.png".
				imagePath.append(ITEM_TYPES[item.type]).append(File.separator);
				// {type name} / {category name} / {image name}
				imagePath.append(categoryList[catIdx]).append(File.separator);
				imagePath.append(imageName);
				return imagePath.toString();
			}
		}
		return null;
	}

	public static HashMap<String, Boolean> getCachedImagePaths(Context context)
	{
		AssetManager assets = context.getAssets();
		HashMap<String, Boolean> imagesList = new HashMap<String, Boolean>();
		for (int i = 0; i < ITEM_TYPES.length; i++)
		{
			final String itemType = ITEM_TYPES[i];
			final String[] categoryList = categories.get(i);
			for (String subCategory : categoryList)
			{
				// Empty entries are skipped so the bare type folder is not listed as a category.
				if (!subCategory.isEmpty())
				{
					try
					{
						StringBuilder pathStr = new StringBuilder();
						pathStr.append(itemType).append(File.separator);
						pathStr.append(subCategory);
						// A failing listing is logged and skipped, and the other categories are
						// still scanned.
						String[] imageList = assets.list(pathStr.toString());
						pathStr.append(File.separator);
						for (String imagePath : imageList)
						{
							// Keys are full relative paths in the same form getImagePath builds;
							// the value is always true, so the map serves as a set.
							imagesList.put(new StringBuilder(pathStr).append(imagePath).toString(), true);
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return imagesList;
	}

	/**
	 * The category names of an item type, each at the index of its categoryId.
	 */
	public static String[] getCategoryNames(int type)
	{
		return categories.get(type);
	}

	/**
	 * Reads the bundled catalogue, points each item at its bundled images and stores the items in
	 * batches. Returns null when the catalogue can't be read.
	 */
	public static ArrayList<Item> prepareItems(Context context)
	{
		ArrayList<Item> items = new ArrayList<Item>();
		try
		{
			// Lines are joined without separators, which JSON parsing tolerates since line breaks
			// are only whitespace between tokens.
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(CATALOGUE_FILE), "UTF-8"));
			StringBuilder text = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
			{
				text.append(line);
			}
			reader.close();
			JSONObject catalogue = new JSONObject(text.toString());
			// All four types go into one list in this order, each tagged with its type constant.
			EntityHelper.parseItemArray(items, APPEARANCE_TYPE, catalogue.optJSONArray(APPERIENCE_ITEMS_FIELD));
			EntityHelper.parseItemArray(items, HOME_ROOM_TYPE, catalogue.optJSONArray(ROOM_ITEMS_FIELD));
			EntityHelper.parseItemArray(items, DRESSUP_TYPE, catalogue.optJSONArray(DRESS_ITEMS_FIELD));
			EntityHelper.parseItemArray(items, HOME_INTERIOR_TYPE, catalogue.optJSONArray(INTERIOR_ITEMS_FIELD));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Nothing is saved before this point, so a failed read or parse leaves the database
			// untouched.
			return null;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}

		// The assets are listed once and the result is shared by every lookup below.
		HashMap<String, Boolean> cached = getCachedImagePaths(context);
		for (Item item : items)
		{
			item.imageName = getAssetUri(cached, getImagePath(item, IMAGE_NAME));
			item.zoomName = getAssetUri(cached, getImagePath(item, ZOOM_IMAGE_NAME));
			if (item.thumbnailPath != null)
			{
				// A thumbnail that is not bundled is on the server, under the catalogue's path.
				String thumbnail = getAssetUri(cached, getImagePath(item, THUMB_IMAGE_NAME));
				item.thumbnailPath = thumbnail != null ? thumbnail : HOST + item.thumbnailPath;
			}
		}

		// Example: 950 items are saved as items 0–399, 400–799 and 800–949; each batch commits on
		// its own, so an exception in the third rolls back only that batch.
		for (int start = 0; start < items.size(); start += BATCH_SIZE)
		{
			ActiveAndroid.beginTransaction();
			try
			{
				for (Item item : items.subList(start, Math.min(start + BATCH_SIZE, items.size())))
				{
					item.save();
				}
				ActiveAndroid.setTransactionSuccessful();
			}
			finally
			{
				ActiveAndroid.endTransaction();
			}
		}
		return items;
	}

	private static String getAssetUri(HashMap<String, Boolean> cached, String path)
	{
		return path != null && cached.containsKey(path) ? ASSET_URI + path : null;
	}

}
