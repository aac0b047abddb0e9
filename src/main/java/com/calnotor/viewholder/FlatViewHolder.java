/*
 * Inflates the viewholder_flat row layout and keeps its date text, error text, movie icon and
 * progress bar, on top of the image and selection views that the base class looks up.
 */
package com.calnotor.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnotor.R;

public class FlatViewHolder extends HomeListViewHolder {
    public TextView dateText;
    public TextView errorText;
    public ImageView movieIcon;
    public ProgressBar progressBar;

    public static FlatViewHolder newInstance(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false so the parent's layout params apply while the RecyclerView itself
        // adds the row later.
        View view = inflater.inflate(R.layout.viewholder_flat, parent, false);
        FlatViewHolder vh = new FlatViewHolder(view);
        return vh;
    }

    FlatViewHolder(View view) {
        super(view);
        dateText = (TextView) view.findViewById(R.id.date_text);
        errorText = (TextView) view.findViewById(R.id.error_text);
        movieIcon = (ImageView) view.findViewById(R.id.movie_icon);
        progressBar = (ProgressBar) view.findViewById(R.id.load_progress);
    }
}
