/*
 * Draws each Item of the palette from view_palette_item. The cell background shows whether its
 * itemId is the selected one, the top overlay shows for items neither free nor purchased, and
 * Picasso loads the thumbnail into an AdapterTarget. Selection is kept as an itemId rather than a
 * position, so getSelectedIndex can find it again after the list changes.
 */
package com.renrotec.dressuphome.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.renrotec.dressuphome.R;
import com.renrotec.dressuphome.model.Item;
import com.renrotec.dressuphome.utils.AdapterTarget;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * The palette's cells: each item's thumbnail, the selected cell marked, a lock on items that are
 * neither free nor purchased.
 */
public class PaletteAdapter extends ArrayAdapter<Item> {

    /**
     * Handed to every AdapterTarget made in getView.
     */
    private final List<Target> targets = new ArrayList<Target>();

    /**
     * -1 when nothing is selected; getSelectedIndex then returns -1 unless some item's itemId is
     * -1.
     */
    private long selected = -1;

    public PaletteAdapter(Context context) {
        super(context, R.layout.view_palette_item);
    }

    public void setSelected(long itemId) {
        selected = itemId;
    }

    /** The position of the selected item, or -1. */
    public int getSelectedIndex() {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).itemId == selected) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.view_palette_item, parent, false);
        Item item = getItem(position);

        // Both states are set on every bind, since a recycled cell keeps the last item's
        // background and overlay.
        view.setBackgroundResource(item.itemId == selected ? R.drawable.palette_cell_on : R.drawable.palette_cell_off);
        view.findViewById(R.id.top).setVisibility(item.isFree || item.isPurchased ? View.GONE : View.VISIBLE);

        ImageView image = (ImageView) view.findViewById(R.id.item);
        image.setTag(item);
        Picasso.with(getContext()).load(item.thumbnailPath).into(new AdapterTarget(image, targets));
        return view;
    }
}
