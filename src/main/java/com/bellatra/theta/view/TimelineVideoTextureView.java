/*
 * Shows a timeline row's 360° video thumbnail and narrows GLTextureView's renderer to
 * TextureViewVideoRenderer, so callers get it typed without casting.
 */
package com.bellatra.theta.view;

import android.content.Context;
import android.util.AttributeSet;

import com.bellatra.theta.opengl.TextureViewVideoRenderer;
import com.eaglesakura.view.GLTextureView;

/**
 * A timeline row's 360° video thumbnail: a GLTextureView drawing through a
 * TextureViewVideoRenderer.
 */
public class TimelineVideoTextureView extends GLTextureView {

    public TimelineVideoTextureView(Context context) {
        super(context);
    }

    public TimelineVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(TextureViewVideoRenderer renderer) {
        super.setRenderer(renderer);
    }

    @Override
    public TextureViewVideoRenderer getRenderer() {
        // The cast relies on the renderer set earlier; a renderer of any other type throws
        // ClassCastException here.
        return (TextureViewVideoRenderer) super.getRenderer();
    }
}
