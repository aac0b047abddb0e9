package com.jalnevo.view;

import android.content.Context;
import android.util.AttributeSet;

import com.eaglesakura.view.GLTextureView;
import com.galvitro.spherelibrary.GLSphereView;
import com.jalnevo.opengl.TextureViewRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Only the layout-inflation constructor exists, so creating it needs an AttributeSet.
 * A timeline row hands it a TextureViewRenderer (setRenderer), which then draws in place of
 * the sphere view's own renderer.
 */
public class TimelineTextureView extends GLSphereView {
    private TextureViewRenderer renderer;

    public TimelineTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** GLSphereView always makes an OpenGL ES 2.0 context, the version the timeline asks for. */
    public void setVersion(GLTextureView.GLESVersion version) {
    }

    public void setRenderer(TextureViewRenderer renderer) {
        this.renderer = renderer;
        // The timeline list takes the touches: taps pick the row, drags turn its renderer's camera.
        setOnTouchListener(null);
    }

    public TextureViewRenderer getRenderer() {
        return renderer;
    }

    @Override
    public void setRenderer(final Renderer sphereRenderer) {
        super.setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                if (renderer != null) renderer.onSurfaceCreated(gl, config); else sphereRenderer.onSurfaceCreated(gl, config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                if (renderer != null) renderer.onSurfaceChanged(gl, width, height); else sphereRenderer.onSurfaceChanged(gl, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                if (renderer != null) renderer.onDrawFrame(gl); else sphereRenderer.onDrawFrame(gl);
            }
        });
    }
}
