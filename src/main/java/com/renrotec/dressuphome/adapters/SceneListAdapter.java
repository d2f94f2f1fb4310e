/*
 * Binds each UserScene of the given list to a listview_item row. LastChangedDate is turned into a
 * date by DateFormatter and shown in the default locale's date-time format, and the photo is
 * loaded with Picasso. setEditable redraws all rows to show or hide their delete buttons. A delete
 * stays local: the scene is saved with both flags set and removed from this adapter only, and no
 * request is sent from here.
 */
package com.renrotec.dressuphome.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrotec.dressuphome.R;
import com.renrotec.dressuphome.model.UserScene;
import com.renrotec.dressuphome.utils.DateFormatter;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.List;

/**
 * Rows of the saved scenes: photo, name and date. In edit mode each row's delete button marks its
 * scene deleted for the next sync and drops the row.
 */
public class SceneListAdapter extends ArrayAdapter<UserScene> {

    /**
     * Starts false, so delete buttons stay hidden until setEditable(true).
     */
    private boolean editable;

    public SceneListAdapter(Context context, List<UserScene> scenes) {
        super(context, R.layout.listview_item, scenes);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.listview_item, parent, false);
        final UserScene scene = getItem(position);

        ((TextView) view.findViewById(R.id.listview_text)).setText(scene.name);
        ((TextView) view.findViewById(R.id.listview_subtext)).setText(
                DateFormat.getDateTimeInstance().format(DateFormatter.fromString(scene.LastChangedDate)));
        Picasso.with(getContext()).load(scene.photoPath).into((ImageView) view.findViewById(R.id.listview_image));

        View delete = view.findViewById(R.id.delete_item);
        delete.setVisibility(editable ? View.VISIBLE : View.GONE);
        // A new listener is set on every bind, so a recycled row deletes the scene it now shows,
        // not the one it was first made for.
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flags are saved before the row is removed, and ArrayAdapter.remove then
                // redraws the list.
                scene.deleted = true;
                scene.notSubmittedOnTheServer = true;
                scene.save();
                remove(scene);
            }
        });
        return view;
    }
}
