package api.ricoh.sv_viewer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import api.ricoh.sv_glcore.SVImageRenderer;

/**
 * The 360° image view of the image editors: a GLSurfaceView drawing through an SVImageRenderer.
 * Editors (SVBlur, SVImageCorrection) register on the renderer when they are made; initView()
 * then starts drawing.
 */
public class SVImageView extends GLSurfaceView {
    private final SVImageRenderer imageRenderer;

    public SVImageView(Context context) {
        this(context, null);
    }

    public SVImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageRenderer = new SVImageRenderer(this);
    }

    public SVImageRenderer getImageRenderer() {
        return imageRenderer;
    }

    /**
     * Sets up GLES 2.0 and the renderer; call it once, after the editors have been made.
     */
    public void initView() {
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        setRenderer(imageRenderer);
        imageRenderer.init();
    }
}
