/*
 * A HorizontalScrollView that still handles each touch in the superclass but always reports it as
 * not consumed.
 */
package com.calnotor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class EditTextHorizontalScrollView extends HorizontalScrollView {
    public EditTextHorizontalScrollView(Context context) {
        super(context);
    }

    public EditTextHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The superclass still scrolls; its return value is discarded.
        super.onTouchEvent(ev);
        // イベントを消費したことにしない
        return false;
    }}
