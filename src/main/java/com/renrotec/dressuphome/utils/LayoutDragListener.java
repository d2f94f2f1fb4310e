/*
 * Drags a view by rewriting its margin layout params, clamps it to a bounds view, and reports to a
 * DragListener as the finger enters, leaves or drops on registered zone views. Each event's zone
 * is found from the raw touch point. The hover field keeps the previous event's zone, so enter and
 * exit fire only on changes. scalex and scaley, multiplied by the view's width and height, set how
 * far the view may overrun the bounds. ACTION_DOWN must come first to record the grab offset that
 * later MOVE events use.
 */
package com.renrotec.dressuphome.utils;

import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class LayoutDragListener implements View.OnTouchListener {

    private DragListener listener;

    /**
     * x and y hold the offset between the raw touch point and the view's margins at ACTION_DOWN,
     * so the grab point stays under the finger.
     */
    private float x;
    private float y;
    private float scalex;
    private float scaley;
    private View bounds;
    private Rect rect;
    private List<View> zones;
    /**
     * The zone under the finger at the previous event; null when there is none or between drags.
     */
    private View hover;

    public LayoutDragListener(View bounds, float scalex, float scaley) {
        this.bounds = bounds;
        this.scalex = scalex;
        this.scaley = scaley;
        rect = new Rect();
        zones = new ArrayList<View>();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        view.bringToFront();
        // Before KitKat, bringToFront does not relayout on its own, so the parent is asked to
        // relayout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.getParent().requestLayout();
        }
        int action = event.getAction();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        float newx = event.getRawX();
        float newy = event.getRawY();
        View zone = getZone((int) newx, (int) newy);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // For example, a touch at raw x 300 with leftMargin 120 stores x = 180, and a
                // later move to 350 gives dx = 170.
                x = newx - params.leftMargin;
                y = newy - params.topMargin;
                if (listener != null) {
                    if (zone != null) {
                        listener.onEnter(view, params.leftMargin, params.topMargin, zone);
                    }
                    // onDrag fires on DOWN even when no zone is under the finger.
                    listener.onDrag(view, params.leftMargin, params.topMargin, zone);
                }
                hover = zone;
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = (int)(newx - x);
                int dy = (int)(newy - y);
                int w = view.getWidth();
                int h = view.getHeight();
                // For example, width 100 and scalex 0.2 give deltaX 20, so with bounds from 0 to
                // 500, dx is clamped to the range -20 to 400.
                int deltaX = (int) (w * scalex);
                int deltaY = (int) (h * scaley);
                if (bounds.getLeft() - deltaX > dx) {
                    dx = bounds.getLeft() - deltaX;
                } else if (bounds.getRight() - w < dx) {
                    dx = bounds.getRight() - w;
                }
                params.leftMargin = dx;
                // For example, height 100 and scaley 0.2 give deltaY 20, so with bounds top 0 and
                // bottom 600, dy is clamped to the range -80 to 520.
                if (bounds.getTop() - h + deltaY > dy) {
                    dy = bounds.getTop() - h + deltaY;
                } else if (bounds.getBottom() - h + deltaY < dy) {
                    dy = bounds.getBottom() - h + deltaY;
                }
                params.topMargin = dy;
                params.bottomMargin = -deltaY;
                params.rightMargin = -deltaX;
                if (listener != null) {
                    // onDrag receives the previous event's zone, not the one just computed.
                    listener.onDrag(view, dx, dy, hover);
                    // Leaving every zone fires exit, entering from no zone fires enter, moving
                    // between two zones fires exit then enter, and staying in the same zone fires
                    // neither.
                    if (zone == null) {
                        if (hover != null) {
                            listener.onExit(view, dx, dy, hover);
                        }
                    } else if (hover == null) {
                        listener.onEnter(view, dx, dy, zone);
                    } else if (zone != hover) {
                        listener.onExit(view, dx, dy, hover);
                        listener.onEnter(view, dx, dy, zone);
                    }
                }
                hover = zone;
                return true;
            // The drop goes to the zone hovered at the last DOWN or MOVE, not to the zone under
            // the lift point; onDrag fires here only if the lift point lies in a zone.
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    if (zone != null) {
                        listener.onDrag(view, params.leftMargin, params.topMargin, zone);
                    }
                    if (hover != null) {
                        listener.onDrop(view, params.leftMargin, params.topMargin, hover);
                    }
                }
                hover = null;
                return true;
        }
        // Other actions, such as ACTION_CANCEL, are not consumed and leave hover unchanged.
        return false;
    }

    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    public void addZone(View view) {
        zones.add(view);
    }

    public void removeZone(View view) {
        zones.remove(view);
    }

    /**
     * Zones are checked in insertion order and GONE ones are skipped, so overlapping zones resolve
     * to the earliest one added; the shared rect field is overwritten on each check.
     */
    public View getZone(int x, int y) {
        for (View zone : zones) {
            if (zone.getVisibility() == View.GONE) {
                continue;
            }
            int location[] = new int[2];
            zone.getLocationInWindow(location);
            zone.getDrawingRect(rect);
            rect.offset(location[0], location[1]);
            if (rect.contains(x, y)) {
                return zone;
            }
        }
        return null;
    }

    public void setBounds(View bounds) {
        this.bounds = bounds;
    }

    /**
     * x and y are the dragged view's left and top margins at the time of the callback.
     */
    public interface DragListener {
        void onEnter(View view, int x, int y, View zone);
        void onExit(View view, int x, int y, View zone);
        void onDrag(View view, int x, int y, View zone);
        void onDrop(View view, int x, int y, View zone);
    }
}
