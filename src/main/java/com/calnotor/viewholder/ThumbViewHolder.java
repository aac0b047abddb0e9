/*
 * Inflates the viewholder_thumb layout, adding no views beyond the image, check mark and other
 * selection views that HomeListViewHolder finds; like the other rows it starts unselected.
 */
package com.calnotor.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnotor.R;

public class ThumbViewHolder extends HomeListViewHolder {

    public static ThumbViewHolder newInstance(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.viewholder_thumb, parent, false);
        ThumbViewHolder vh = new ThumbViewHolder(view);
        return vh;
    }

    ThumbViewHolder(View view) {
        super(view);
    }
}
