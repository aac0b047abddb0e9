/*
 * A RecyclerView that decides, per gesture, whether a drag is horizontal or vertical and
 * intercepts only vertical ones, leaving horizontal drags to its children; it also maps a touch
 * point to the index of the attached child under it. ACTION_DOWN records the start point and
 * clears the direction, ACTION_MOVE locks a direction once movement passes a density-scaled
 * threshold, and ACTION_UP clears it again, so the fields carry state across the calls of one
 * gesture.
 */
package com.calnotor.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class HitRectRecyclerView extends RecyclerView{
    float startX = 0;
    float startY = 0;

    /**
     * Locked direction of the current gesture; once set by a move past the threshold it stays
     * fixed until the next down or up event.
     */
    ScrollDirection directions = ScrollDirection.STOPPED;
    /**
     * Slop in pixels, set in every constructor to 12 dp times screen density, e.g. 36 px at
     * density 3.0.
     */
    float threshold;

    enum ScrollDirection {
        STOPPED,
        HORIZONTAL,
        VERTICAL
    }

    public HitRectRecyclerView(@NonNull Context context) {
        super(context);
        float scale = getContext().getResources().getDisplayMetrics().density;
        threshold = 12.0f * scale;
    }

    public HitRectRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float scale = getContext().getResources().getDisplayMetrics().density;
        threshold = 12.0f * scale;

    }

    public HitRectRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float scale = getContext().getResources().getDisplayMetrics().density;
        threshold = 12.0f * scale;
    }

    /**
     * Scans attached children in child order and returns the first whose hit rect, in this view's
     * coordinates, contains (x, y), or -1 when none does, including when there are no children;
     * the index is a child position, not an adapter position.
     */
    public int getTouchChildIndex(int x, int y) {
        int count = this.getChildCount();
        Rect childRect = new Rect();
        for (int i = 0; i < count; i++) {
            View childView = this.getChildAt(i);
            childView.getHitRect(childRect);
            if (childRect.contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean isInterceptTouchEvent = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                directions = ScrollDirection.STOPPED;
                startX = ev.getX();
                startY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                switch (directions) {
                    case STOPPED:
                        float nowX = ev.getX();
                        float nowY = ev.getY();
                        float diffX = Math.abs(nowX - startX);
                        float diffY = Math.abs(nowY - startY);
                        // Horizontal is tested first, so a move past the threshold on both axes
                        // locks horizontal; below it on both axes the direction stays STOPPED and
                        // the event falls through to super.
                        if (diffX > threshold) {
                            if (directions == ScrollDirection.STOPPED) {
                                directions = ScrollDirection.HORIZONTAL;
                            }
                        } else if (diffY > threshold) {
                            directions = ScrollDirection.VERTICAL;
                        }
                        break;
                    // Skips super for the rest of the gesture, so the list itself does not scroll
                    // on a horizontal drag.
                    case HORIZONTAL:
                        // leave horizontal drags to the children
                        return false;
                    case VERTICAL:
                    default:
                        // Every later move event of a vertical gesture is taken by the list.
                        isInterceptTouchEvent = true;
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
                directions = ScrollDirection.STOPPED;
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // Events not intercepted here still pass through super so the list's own scroll handling
        // keeps seeing the gesture.
        return isInterceptTouchEvent ? true : super.onInterceptTouchEvent(ev);
    }
}
