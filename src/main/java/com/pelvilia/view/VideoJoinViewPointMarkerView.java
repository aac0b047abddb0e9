/*
 * Shows a single point marker, inflated with the marker drawn selected, and carries a join item
 * paired with a time value that setVideoJoinItem sets together for later reading. setSelected
 * passes the selected state down to the inner marker image.
 */
package com.pelvilia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calnotor.R;
import com.pelvilia.model.videojoin.VideoJoinItem;

public class VideoJoinViewPointMarkerView extends FrameLayout {

    /**
     * These are null and 0 until setVideoJoinItem is called; here they are only stored and
     * returned, and have no effect on drawing.
     */
    private VideoJoinItem videoJoinItem;
    private int time;

    public VideoJoinViewPointMarkerView(Context context) {
        super(context);
        initView();
    }

    public VideoJoinViewPointMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_video_join_view_point_marker, this);
        ImageView marker = findViewById(R.id.point_marker);
        marker.setSelected(true);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        View marker = findViewById(R.id.point_marker);
        marker.setSelected(selected);
    }

    public VideoJoinItem getVideoJoinItem() {
        return videoJoinItem;
    }

    public int getTime() {
        return time;
    }

    public void setVideoJoinItem(VideoJoinItem videoJoinItem, int time) {
        this.videoJoinItem = videoJoinItem;
        this.time = time;
    }

}
