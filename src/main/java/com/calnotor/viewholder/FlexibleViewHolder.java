/*
 * Inflates the viewholder_flexible row layout and keeps references to its date and error texts, a
 * TimelineTextureView for the photo, the movie icon, a progress bar and the projection label and
 * icon. The base class adds the image, share button and selection mark views and sets the row
 * unselected.
 */
package com.calnotor.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnevo.view.TimelineTextureView;
import com.calnotor.R;

public class FlexibleViewHolder extends HomeListViewHolder {
    public TextView dateText;
    public TextView errorText;
    public TimelineTextureView photoTextureView;
    public ImageView movieIcon;
    public ProgressBar progressBar;
    public TextView projectionLabel;
    public ImageView projectionIcon;

    public static FlexibleViewHolder newInstance(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing parent with attachToRoot false gives the row the parent's layout params without
        // adding it; the RecyclerView adds it later.
        View view = inflater.inflate(R.layout.viewholder_flexible, parent, false);
        FlexibleViewHolder vh = new FlexibleViewHolder(view);
        return vh;
    }

    FlexibleViewHolder(View view) {
        super(view);
        dateText = (TextView) view.findViewById(R.id.date_text);
        errorText = (TextView) view.findViewById(R.id.error_text);
        photoTextureView = (TimelineTextureView) view.findViewById(R.id.glTimelineView);
        movieIcon = (ImageView) view.findViewById(R.id.movie_icon);
        progressBar = (ProgressBar) view.findViewById(R.id.load_progress);
        projectionLabel = (TextView) view.findViewById(R.id.projection_label);
        projectionIcon = (ImageView) view.findViewById(R.id.projection_icon);
    }
}
