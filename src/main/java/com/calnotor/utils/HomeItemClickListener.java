/*
 * Turns a single tap on a home list item into onItemSelected(holder, position) of the tab's
 * fragment. Scrolls and flings go on to the RecyclerView untouched.
 */
package com.calnotor.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HomeItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemSelected(@NonNull RecyclerView.ViewHolder holder, int position);
    }

    private final OnItemClickListener mListener;
    private final GestureDetector mGestureDetector;

    public HomeItemClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
        // Only onSingleTapUp reports true. The other SimpleOnGestureListener callbacks return
        // false, so scrolls, flings and long presses never count as taps.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
        // The child is looked up for every event, but the listener fires only on the event the
        // detector reports as a single tap.
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            // NO_POSITION can occur while adapter changes are not yet laid out. Such taps are
            // dropped.
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                mListener.onItemSelected(holder, position);
            }
        }
        // Always false, so the RecyclerView keeps handling every event itself, scrolling still
        // works, and onTouchEvent below is never called.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
    }

    /**
     * Nothing to reset, because this listener never intercepts.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
