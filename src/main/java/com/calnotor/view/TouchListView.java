/*
 * Adds drag-to-reorder and swipe-to-remove on top of ListView's own touch handling. A long-press
 * listener set in the constructor starts a drag only when a drop listener exists; it remembers the
 * row and dims its view. onTouchEvent then swallows moves while a row is held, and when the finger
 * lifts it ends the drag and reports the row under the finger. When no row is held, lifting the
 * finger far enough sideways reports removal of the row under the down point. Every other event
 * goes on to ListView.
 */
package com.calnotor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered and removed by touch: a long press picks a row up, and
 * lifting the finger over another row reports drop(from, to); a sideways swipe of more than half
 * the list's width over a row reports remove(which).
 */
public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    /**
     * INVALID_POSITION means no row is held; the long-press sets this and endDrag resets it.
     */
    private int mDragPosition = INVALID_POSITION;
    private View mDragView;
    private float mDownX;
    private int mDownPosition = INVALID_POSITION;

    public TouchListView(Context context) {
        this(context, null);
    }

    public TouchListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public TouchListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mDropListener == null) {
                    return false;
                }
                mDragPosition = position;
                mDragView = view;
                // The held row stays half-transparent until endDrag; it does not follow the
                // finger.
                view.setAlpha(0.5f);
                return true;
            }
        });
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                // The row under the down point, or INVALID_POSITION when the touch is between or
                // past rows, kept for the swipe check.
                mDownPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragPosition != INVALID_POSITION) {
                    // Returning without calling super keeps the list from scrolling while a row is
                    // held.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragPosition != INVALID_POSITION) {
                    int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                    int from = mDragPosition;
                    endDrag();
                    // Dropping off any row, or back on the same row, ends the drag without a
                    // report.
                    if (to != INVALID_POSITION && to != from) {
                        mDropListener.drop(from, to);
                    }
                    return true;
                }
                if (mRemoveListener != null && mDownPosition != INVALID_POSITION
                        && Math.abs(ev.getX() - mDownX) > getWidth() / 2f) {
                    int which = mDownPosition;
                    // Cleared before the callback, so this down point is used for at most one
                    // removal.
                    mDownPosition = INVALID_POSITION;
                    mRemoveListener.remove(which);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture restores the dimmed row and reports no drop.
                endDrag();
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void endDrag() {
        if (mDragView != null) {
            mDragView.setAlpha(1f);
        }
        mDragView = null;
        mDragPosition = INVALID_POSITION;
    }
}
