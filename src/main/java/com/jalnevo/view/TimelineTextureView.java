package com.jalnevo.view;

import android.content.Context;
import android.util.AttributeSet;

import com.galvitro.spherelibrary.GLSphereView;

/**
 * Only the layout-inflation constructor exists, so creating it needs an AttributeSet.
 */
public class TimelineTextureView extends GLSphereView {
    public TimelineTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
