/*
 * Inflates the header layout and wires the video and photo buttons as a two-way toggle. Each click
 * selects its own button, deselects the other and reports the matching content type to the
 * listener if one is set. onScrolled moves the header up with the list by changing translationY,
 * clamped between fully hidden and fully shown.
 */
package com.calnotor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.calnotor.R;
import com.calnotor.adapter.SocialAdapter;

/**
 * Header above the social list with the photo/video toggle. The choice is reported to the
 * listener, and onScrolled slides the header out of view as HomeListHeaderView does.
 */
public class SocialListHeaderView extends ConstraintLayout {

    public interface OnClickSocialListHeaderListener {
        void onSelectedTab(SocialAdapter.ContentType type);
    }

    /**
     * May be null; clicks then only change which button looks selected.
     */
    private OnClickSocialListHeaderListener listener;

    public SocialListHeaderView(Context context) {
        this(context, null);
    }

    public SocialListHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SocialListHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.view_social_list_header, this, true);

        final ImageButton videoButton = findViewById(R.id.video_button);
        final ImageButton photoButton = findViewById(R.id.photo_button);
        // Video starts selected to match SocialAdapter's default content type.
        videoButton.setSelected(true);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoButton.setSelected(true);
                photoButton.setSelected(false);
                // Reports even when this tab was already selected.
                if (listener != null) {
                    listener.onSelectedTab(SocialAdapter.ContentType.Video);
                }
            }
        });
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoButton.setSelected(true);
                videoButton.setSelected(false);
                if (listener != null) {
                    listener.onSelectedTab(SocialAdapter.ContentType.Photo);
                }
            }
        });
    }

    /**
     * Despite the name, this only stores the listener and replaces any earlier one.
     */
    public void onClickSocialListHeaderListener(OnClickSocialListHeaderListener listener) {
        this.listener = listener;
    }

    public void onScrolled(RecyclerView recyclerView, int dy) {
        // The new translation is the current translation minus the scroll step. With height 100
        // and translation -30, dy 20 gives -50, dy 90 gives -120 and clamps to -100, and dy -40
        // gives 10 and clamps to 0.
        float offset = -(dy - getTranslationY());
        if (-offset > getHeight()) {
            setTranslationY(-getHeight());
        } else if (offset > 0) {
            setTranslationY(0);
        } else {
            setTranslationY(-(dy - getTranslationY()));
        }
    }
}
