/*
 * Builds the category menu of one item type from the category names of FirstStartUtils and the
 * ICONS table. Each entry is drawn as a centered text with its icon above it. setCategory fills
 * the entries, getItemPositionById maps a categoryId back to a menu position, and setSelected with
 * getView marks the chosen entry. For the interior type, the bed category becomes a submenu entry
 * whose category is a list of the bed and bed pillow categories. clear and add let callers fill
 * the adapter with such a list directly.
 */
package com.renrotec.dressuphome.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renrotec.dressuphome.R;
import com.renrotec.dressuphome.model.ModelConstants;
import com.renrotec.dressuphome.utils.FirstStartUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The category menu of one item type: an entry per category, each with its tab icon and a word.
 */
public class ItemMenuAdapter extends BaseAdapter implements ModelConstants {

    /** Tab icons of each type's categories, at the index of their categoryId. */
    private static final int[][] ICONS = {
            {0, R.drawable.tab_mouth, R.drawable.tab_eye, R.drawable.tab_eyelashes, R.drawable.tab_brow,
                    R.drawable.tab_hair, R.drawable.tab_model, R.drawable.tab_eyeshadow},
            {0, R.drawable.tab_ceiling, R.drawable.tab_floor, R.drawable.tab_wallpaper, R.drawable.tab_paint},
            {0, R.drawable.tab_earrings, R.drawable.tab_glasses, R.drawable.tab_necklace, R.drawable.tab_pants,
                    R.drawable.tab_shirt, R.drawable.tab_shoes},
            {0, R.drawable.tab_bed, R.drawable.tab_bed, R.drawable.tab_coffee_table, R.drawable.tab_candle,
                    R.drawable.tab_clock, R.drawable.tab_lamp, R.drawable.tab_sofa, R.drawable.tab_window,
                    R.drawable.tab_food, R.drawable.tab_flower, R.drawable.tab_vanity, R.drawable.tab_electronics,
                    R.drawable.tab_dresser, R.drawable.tab_nightstand, R.drawable.tab_curtain,
                    R.drawable.tab_cushion, R.drawable.tab_art, 0, R.drawable.tab_appliance,
                    R.drawable.tab_cabinet}};

    /**
     * Name of the second entry of the bed submenu, which reuses the bed's icon.
     */
    private static final String BED_PILLOW_NAME = "Bed pillow";

    /**
     * A menu entry: category is the categoryId, or the list of entries that a submenu shows.
     */
    public static class ItemCategory {

        /**
         * Either an Integer categoryId or a List of ItemCategory, so readers check with
         * instanceof, as getItemPositionById does.
         */
        public final Object category;

        public final int icon;

        public final String name;

        public ItemCategory(Object category, int icon, String name) {
            this.category = category;
            this.icon = icon;
            this.name = name;
        }
    }

    private final Context context;

    private final List<ItemCategory> entries = new ArrayList<ItemCategory>();

    /**
     * The type last passed to setCategory; it also picks the row of ICONS.
     */
    private int type;

    /**
     * -1 means no entry is selected. It is a position in entries, not a categoryId, and
     * setCategory does not reset it.
     */
    private int selected = -1;

    public ItemMenuAdapter(Context context) {
        this.context = context;
    }

    /** Shows the categories of the given item type. */
    public void setCategory(int type) {
        this.type = type;
        entries.clear();
        // Index 0 of the names is skipped, matching the 0 placeholder at index 0 of each ICONS
        // row. Both are read with the same id, so a names array must not be longer than its type's
        // ICONS row.
        String[] names = FirstStartUtils.getCategoryNames(type);
        for (int id = 1; id < names.length; id++) {
            // The bed category is added even when its name is empty, and only as a submenu.
            // getItemPositionById still finds BED_CATEGORY or BED_PILLOW_CATEGORY inside it.
            if (type == HOME_INTERIOR_TYPE && id == BED_CATEGORY) {
                entries.add(new ItemCategory(Arrays.asList(new ItemCategory(BED_CATEGORY, ICONS[type][id], names[id]),
                        new ItemCategory(BED_PILLOW_CATEGORY, ICONS[type][id], BED_PILLOW_NAME)),
                        ICONS[type][id], names[id]));
            } else if (!names[id].isEmpty()) {
                entries.add(new ItemCategory(id, ICONS[type][id], names[id]));
            }
        }
        notifyDataSetChanged();
    }

    public int getCategory() {
        return type;
    }

    public void setSelected(int position) {
        selected = position;
    }

    public int getSelected() {
        return selected;
    }

    /** The position of the entry of the categoryId, also when it stands in a submenu. */
    @SuppressWarnings("unchecked")
    public int getItemPositionById(int categoryId) {
        for (int i = 0; i < entries.size(); i++) {
            Object category = entries.get(i).category;
            // equals against the autoboxed int is true only for an Integer of the same value. A
            // List category never matches here and goes on to the nested check.
            if (category.equals(categoryId)) {
                return i;
            }
            if (category instanceof List<?>) {
                for (ItemCategory entry : (List<ItemCategory>) category) {
                    if (entry.category.equals(categoryId)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Unlike setCategory, clear and add do not call notifyDataSetChanged; the caller does that
     * after refilling.
     */
    public void clear() {
        entries.clear();
    }

    public void add(ItemCategory entry) {
        entries.add(entry);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public ItemCategory getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView. Every property is set again below
        // because a recycled view keeps the previous entry's text, icon and colors.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        ItemCategory entry = entries.get(position);
        view.setGravity(Gravity.CENTER);
        view.setText(entry.name);
        view.setCompoundDrawablesWithIntrinsicBounds(0, entry.icon, 0, 0);
        boolean isSelected = position == selected;
        view.setSelected(isSelected);
        view.setTextColor(isSelected ? Color.BLACK : Color.WHITE);
        view.setBackgroundColor(isSelected ? Color.YELLOW : Color.DKGRAY);
        return view;
    }
}
