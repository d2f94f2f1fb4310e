/*
 * Picasso target for an ImageView that may be rebound to other data while a load runs. It captures
 * the view's tag at creation and applies the placeholder, bitmap or error drawable only if the
 * view still carries an equal tag. It holds itself in the caller's list because Picasso keeps
 * targets weakly, and it leaves that list when the load succeeds or fails.
 */
package com.renrotec.dressuphome.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

public class AdapterTarget implements Target {

    List<Target> targets;
    private ImageView image;
    private Object tag;

    public AdapterTarget(ImageView image, List<Target> targets) {
        this.image = image;
        // The tag must be non-null, since every callback calls tag.equals.
        tag = image.getTag();
        this.targets = targets;
        targets.add(this);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

        if(tag.equals(image.getTag())) {
            image.setImageDrawable(placeHolderDrawable);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {

        if(tag.equals(image.getTag())) {
            image.setImageBitmap(bitmap);
        }

        targets.remove(this);

        // The view reference is dropped once loading ends, so a finished target does not keep the
        // view alive.
        image = null;

    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        if(tag.equals(image.getTag())) {
            image.setImageDrawable(errorDrawable);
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
