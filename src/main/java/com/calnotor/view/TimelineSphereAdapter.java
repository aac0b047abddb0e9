/*
 * Binds timeline rows to list item views: a capture-date header, padding, a 360-degree image or a
 * 360-degree video, each shown in one shared layout by hiding the parts that don't fit the row.
 * Image and video rows reuse the renderer already attached to a recycled GL texture view and only
 * swap its texture when the row's file changed, showing a progress spinner until the renderer
 * reports creation. The adapter tracks at most one playing video across all rows in three fields,
 * which the play button and clearPlaingView() keep set or cleared together. When hosted by
 * ImageSelectActivity, rows the activity rejects get a touch-absorbing overlay.
 */
package com.calnotor.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eaglesakura.view.GLTextureView;
import com.jalnevo.opengl.TextureViewRenderer;
import com.jalnevo.view.TimelineListRow;
import com.jalnevo.view.TimelineTextureView;
import com.calnotor.R;
import com.calnotor.activity.ImageSelectActivity;
import com.bellatra.theta.opengl.TextureViewVideoRenderer;
import com.bellatra.theta.view.TimelineVideoTextureView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.DataFormatException;

public class TimelineSphereAdapter extends ArrayAdapter<TimelineListRow> {

    /**
     * Maps each row class to the view id shown only for that exact class; every other mapped view
     * in the item is set to GONE.
     */
    private static final Map<Class, Integer> VIEWS = Collections.unmodifiableMap(new HashMap<Class, Integer>() {{
        put(TimelineListRow.CaptureDate.class, R.id.timeline_file_date);
        put(TimelineListRow.Padding.class, R.id.timeline_padding);
        put(TimelineListRow.Image.class, R.id.glTimelineView);

        put(TimelineListRow.Video.class, R.id.timeline_video_icon_container);
        put(TimelineListRow.Video.class, R.id.glTimelineVideoView);
    }});


    /**
     * Playback state shared by all rows: the video view, its file path and its play icon.
     * plaingView and plaingFile are assigned and cleared together, so plaingFile is non-null
     * whenever plaingView is.
     */
    private TimelineVideoTextureView plaingView;
    private String plaingFile;
    private ImageView plaingImageView;

    public TimelineSphereAdapter(Context context, int resource, List<TimelineListRow> objects) {
        super(context, resource, objects);
    }


    @Override
    public View getView(int position, View view, final ViewGroup parent) {

        final TimelineListRow item = getItem(position);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Recycled views keep their GL renderers and tags, which the branches below compare
        // against the new row to avoid reloading the same file.
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_timeline_sphere, null);
        }

        // Show only the view that matches the row type
        for (Class viewClass : VIEWS.keySet()) {
            // The match uses getClass() ==, so a subclass of a mapped row type would hide every
            // mapped view.
            view.findViewById(VIEWS.get(viewClass))
                    .setVisibility(item.getClass() == viewClass ? View.VISIBLE : View.GONE);
        }
        view.findViewById(R.id.timeline_video_icon_container)
                .setVisibility(item.getClass() == TimelineListRow.Video.class ? View.VISIBLE : View.GONE);

        FrameLayout container = (FrameLayout) view.findViewById(R.id.view_container);
        if (item instanceof TimelineListRow.Image || item instanceof TimelineListRow.Video) {
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }

        try {

            if (item instanceof TimelineListRow.Image) {
                TimelineListRow.Image image = (TimelineListRow.Image) item;
                File imageFile = new File(image.getFilePath());

                TimelineTextureView glView = (TimelineTextureView) view.findViewById(R.id.glTimelineView);

                // True when the renderer was created or given a new file; only then is the spinner
                // shown and a load listener registered.
                boolean changeRenderer = false;
                TextureViewRenderer renderer = glView.getRenderer();
                if (renderer == null) {
                    glView.setVersion(GLTextureView.GLESVersion.OpenGLES20);
                    renderer = new TextureViewRenderer(imageFile);
                    glView.setRenderer(renderer);
                    changeRenderer = true;
                } else {
                    // A recycled view whose renderer already shows the same file is left
                    // untouched, so scrolling back to a row does not reload its texture.
                    if (!renderer.getImageFile().equals(imageFile)) {
                        renderer.initCamera();
                        renderer.changeTexture(imageFile);
                        changeRenderer = true;
                    }
                }

                if (changeRenderer) {
                    final ProgressBar progress = (ProgressBar) view.findViewById(R.id.load_progress);
                    progress.setVisibility(View.VISIBLE);
                    renderer.setOnCreateListener(new TextureViewRenderer.onCreateListener() {
                        // The Handler is created while getView runs, so its looper is that
                        // thread's, and the listener's callback hides the spinner there instead of
                        // on the renderer's thread.
                        private Handler handler = new Handler();

                        @Override
                        public void onCreate() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setVisibility(View.INVISIBLE);
                                }
                            });

                        }
                    });
                }

                // Makes the sphere view square, with each side equal to the list's current width.
                int length = parent.getWidth();
                container.setLayoutParams(new FrameLayout.LayoutParams(length, length));

                RelativeLayout selected = (RelativeLayout) view.findViewById(R.id.selected_view);
                // The start mark takes precedence over the plain selection check when both flags
                // are set.
                if (image.isStart()) {
                    selected.setVisibility(View.VISIBLE);
                    ((ImageView) view.findViewById(R.id.check_button)).setImageResource(R.mipmap.check_btn_start);
                } else if (image.isSelect()) {
                    selected.setVisibility(View.VISIBLE);
                    ((ImageView) view.findViewById(R.id.check_button)).setImageResource(R.mipmap.check_button);
                } else {
                    selected.setVisibility(View.GONE);
                }

            } else if (item instanceof TimelineListRow.Video) {

                //他の動画を消す
                clearPlaingView();


                final TimelineListRow.Video video = (TimelineListRow.Video) item;
                String videoPath = video.getFilePath();

                final TimelineVideoTextureView twiceVideoTextureView = (TimelineVideoTextureView) view.findViewById(R.id.glTimelineVideoView);
                TextureViewVideoRenderer videoRenderer = twiceVideoTextureView.getRenderer();

                boolean changeRenderer = false;
                if (videoRenderer == null) {
                    twiceVideoTextureView.setVersion(GLTextureView.GLESVersion.OpenGLES20);
                    videoRenderer = new TextureViewVideoRenderer(videoPath);
                    twiceVideoTextureView.setRenderer(videoRenderer);
                    twiceVideoTextureView.setTag(item);
                    changeRenderer = true;

                } else {
                    Object tag = twiceVideoTextureView.getTag();

                    // Compared by reference: only the exact same row object counts as unchanged,
                    // not another row with the same path.
                    if (!(tag instanceof TimelineListRow.Video) || tag != item) {
                        changeRenderer = true;
                    }

                    if (changeRenderer) {
                        videoRenderer.initCamera();
                        videoRenderer.changeTexture(videoPath);
                        twiceVideoTextureView.setTag(item);
                    }
                }

                if (changeRenderer) {

                    TextView playtime = (TextView) view.findViewById(R.id.timeline_video_playtime);
                    // The play time in milliseconds is formatted as a date; for example 95000
                    // gives "01:35", and minutes wrap past an hour, so 3700000 gives "40:00".
                    Date date = new Date(video.getVideoPlayTime());
                    SimpleDateFormat playtimeFormat = new SimpleDateFormat("mm:ss");
                    playtimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    playtime.setText(playtimeFormat.format(date));


                    final ProgressBar progress = (ProgressBar) view.findViewById(R.id.load_progress);
                    progress.setVisibility(View.VISIBLE);

                    // The play controls stay hidden until the renderer reports creation, and the
                    // posted runnable then shows them and hides the spinner together.
                    final RelativeLayout iconContainer = (RelativeLayout) view.findViewById(R.id.timeline_video_icon_container);
                    iconContainer.setVisibility(View.INVISIBLE);

                    videoRenderer.setOnCreateListener(new TextureViewVideoRenderer.OnCreateListener() {
                        @Override
                        public void onCreate() {
                            progress.post(new Runnable() {
                                @Override
                                public void run() {
                                    iconContainer.setVisibility(View.VISIBLE);
                                    progress.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    });


                    ((ImageView) view.findViewById(R.id.timeline_video_play_icon)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Switching to a different file releases the old player, resets its
                            // icon and shows this row's spinner. Tapping the same file again skips
                            // this and only toggles the icon below.
                            if (plaingView != null && !plaingFile.equals(twiceVideoTextureView.getRenderer().getVideoFilePath())) {
                                iconContainer.setVisibility(View.INVISIBLE);
                                progress.setVisibility(View.VISIBLE);

                                plaingView.getRenderer().releasePlayer();
                                plaingImageView.setImageResource(R.mipmap.play_white_normal);
                            }

                            plaingView = twiceVideoTextureView;
                            plaingImageView = (ImageView) view;

                            // The icon is picked from the state before playVideo() is called: a
                            // playing video gets the play icon and a stopped one gets the stop
                            // icon.
                            if (plaingView.getRenderer().isPlaying()) {
                                plaingImageView.setImageResource(R.mipmap.play_white_normal);
                            } else {
                                plaingImageView.setImageResource(R.mipmap.stop_white_normal);
                            }
                            plaingFile = twiceVideoTextureView.getRenderer().getVideoFilePath();
                            plaingView.getRenderer().playVideo();
                        }
                    });

                    // Unlike the image branch, the square size is only set when the renderer
                    // changed, so a recycled view showing the same video keeps its earlier size.
                    int length = parent.getWidth();
                    container.setLayoutParams(new FrameLayout.LayoutParams(length, length));
                }


                RelativeLayout selected = (RelativeLayout) view.findViewById(R.id.selected_view);
                if (video.isStart()) {
                    selected.setVisibility(View.VISIBLE);
                    ((ImageView) view.findViewById(R.id.check_button)).setImageResource(R.mipmap.check_btn_start);
                } else if (video.isSelect()) {
                    selected.setVisibility(View.VISIBLE);
                    ((ImageView) view.findViewById(R.id.check_button)).setImageResource(R.mipmap.check_button);
                } else {
                    selected.setVisibility(View.GONE);
                }

            } else if (item instanceof TimelineListRow.CaptureDate) {

                TimelineListRow.CaptureDate date = (TimelineListRow.CaptureDate) item;
                ((TextView) view.findViewById(R.id.timeline_file_date)).setText(date.getCaptureDate());
            }
        } catch (IOException | DataFormatException e) {
            // A failed load is only logged; the row view is still returned with whatever state was
            // set before the exception.
            e.printStackTrace();
        }

        if (getContext() instanceof ImageSelectActivity) {
            ImageSelectActivity imageSelectActivity = (ImageSelectActivity) getContext();

            boolean enable;
            // Only video rows pass the row itself to the activity check; image rows use one answer
            // for all images, and every other row type stays enabled.
            if (item instanceof TimelineListRow.Video) {
                enable = imageSelectActivity.canSelectVideo((TimelineListRow.Video) item);
            } else if (item instanceof TimelineListRow.Image) {
                enable = imageSelectActivity.canSelectImage();
            } else {
                enable = true;
            }

            View disableView = view.findViewById(R.id.disable_view);
            disableView.setVisibility(enable ? View.GONE : View.VISIBLE);

            // The empty listener makes the visible overlay consume taps so the row beneath cannot
            // be chosen; the overlay is GONE when enabled, so a null listener is enough there.
            final View.OnClickListener listener = enable ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //何もしない＝disableViewにタッチイベント吸収させるため
                }
            };
            disableView.setOnClickListener(listener);
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        TimelineListRow item = getItem(position);
        // Date header rows can't be clicked or selected; every other row type is enabled here
        // regardless of the activity's checks.
        if (item instanceof TimelineListRow.CaptureDate) {
            return false;
        }
        return true;
    }


    /**
     * Safe to call with nothing playing. plaingImageView is not cleared here, but it is reassigned
     * before its next use because the play button always sets it together with plaingView.
     */
    void clearPlaingView() {
        if (plaingView != null) {
            plaingImageView.setImageResource(R.mipmap.play_white_normal);
            plaingView.getRenderer().releasePlayer();
            plaingView = null;
            plaingFile = null;
        }
    }
}
