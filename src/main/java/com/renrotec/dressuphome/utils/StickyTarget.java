/*
 * Picasso target that always applies the loaded bitmap or error drawable to its ImageView, with no
 * check of the view's tag, and notifies an optional Callback. It adds itself to a caller-held list
 * because Picasso keeps targets weakly, and it removes itself and drops its view reference when
 * the load ends.
 */
package com.renrotec.dressuphome.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

public class StickyTarget implements Target {

    private List<Target> targets;
    private ImageView image;
    private Callback callback;

    public StickyTarget(ImageView image, List<Target> targets) {
        this.image = image;
        this.targets = targets;
        this.callback = null;
        targets.add(this);
    }

    public StickyTarget(ImageView image, List<Target> targets, Callback callback) {
        this.image = image;
        this.targets = targets;
        this.callback = callback;
        targets.add(this);
    }

    /**
     * The placeholder is ignored, so the view keeps its current image until the load finishes.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        image.setImageBitmap(null);
        image.setImageBitmap(bitmap);
        if(callback != null) {
            callback.onSuccess();
            // Nulling the callback makes it fire at most once and stops this target from holding
            // it afterward.
            callback = null;
        }
        targets.remove(this);

        image = null;

    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        image.setImageDrawable(errorDrawable);
        if(callback != null) {
            callback.onError();
            // Same as on success: the error callback fires once and then the reference is
            // released.
            callback = null;
        }
        targets.remove(this);

        image = null;

    }

    @Override
    protected void finalize() throws Throwable {
        image = null;
        super.finalize();
    }
}
