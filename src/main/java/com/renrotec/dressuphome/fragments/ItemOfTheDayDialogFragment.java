/*
 * Shows an item-of-the-day offer and, when the user accepts, turns the JSON given to newInstance
 * into a stored Item that is passed to the target fragment. getItem reads the "Data" object, maps
 * its "ItemType" text to a type constant, and builds the item with EntityHelper.parseItem. It
 * marks the item free, purchased and not yet submitted to the server, then updates the matching
 * row or inserts a new one. As in the other dialogs, onAttach takes the listener from the target
 * fragment.
 */
package com.renrotec.dressuphome.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.activeandroid.query.Select;
import com.renrotec.dressuphome.R;
import com.renrotec.dressuphome.database.EntityHelper;
import com.renrotec.dressuphome.model.Item;
import com.renrotec.dressuphome.model.ModelConstants;
import com.renrotec.dressuphome.net.NetConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemOfTheDayDialogFragment extends DialogFragment implements NetConstants, ModelConstants {

	private static final String ITEM_KEY = "item";
	
	private BaseDialogListener listener;
	
	public static ItemOfTheDayDialogFragment newInstance(String json) {
		ItemOfTheDayDialogFragment f = new ItemOfTheDayDialogFragment();

		Bundle args = new Bundle();
		args.putString(ITEM_KEY, json);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_item_of_the_day, null);

		view.findViewById(R.id.positive).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Parsing and saving happen on the UI thread inside the click, and the listener
				// receives null when parsing fails or the type is not recognised.
				listener.onDialogPositiveClick(ItemOfTheDayDialogFragment.this, getItem());
				dismissAllowingStateLoss();
			}
		});
		view.findViewById(R.id.negative).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onDialogNegativeClick(ItemOfTheDayDialogFragment.this);
				dismissAllowingStateLoss();
			}
		});

		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			this.listener = (BaseDialogListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException("Target fragment must implement BaseDialogListener");
		}
	}
	
	private String getItemJson() {
		return getArguments().getString(ITEM_KEY);
	}
	
	public Item getItem() {
		try {
			// The JSON needs a top-level "Data" object with "ItemType" and "photoPath". A missing
			// key or malformed text throws JSONException, which is printed, and the method returns
			// null.
			JSONObject data = new JSONObject(getItemJson()).getJSONObject("Data");
			String typeString = data.getString("ItemType");
			Integer type = null;
			// Only four type strings are mapped, and any other value leaves type null, so nothing
			// is saved and null is returned.
			if ("appearance".equals(typeString)) {
				type = APPEARANCE_TYPE;
			} else if ("dress".equals(typeString)) {
				type = DRESSUP_TYPE;
			} else if ("interior".equals(typeString)) {
				type = HOME_INTERIOR_TYPE;
			} else if ("room".equals(typeString)) {
				type = HOME_ROOM_TYPE;
			}

			if (type != null) {
				Item item = EntityHelper.parseItem(type, data);
				// These flags make the item owned and free locally and record that the server has
				// not yet been told.
				item.notSubmittedOnTheServer = true;
				item.isFree = true;
				item.isPurchased = true;
				item.thumbnailPath = data.getString("photoPath");
				// The clauses insert the values as they print, unquoted. An item with itemId 12
				// and categoryId 3 gives "itemId = 12" and "categoryId = 3", plus the type clause.
				Item modified = new Select().from(Item.class)
						.where(String.format("%s = %s", "itemId", item.itemId))
						.and(String.format("%s = %s", "categoryId", item.categoryId))
						.and(String.format("%s = %s", "type", item.type)).executeSingle();
				// An existing row with the same itemId, categoryId and type receives the new
				// values and is saved, so no duplicate row appears.
				if (modified != null) {
					modified.copyValues(item);
					modified.save();
					return modified;
				} else {
					item.save();
					return item;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
