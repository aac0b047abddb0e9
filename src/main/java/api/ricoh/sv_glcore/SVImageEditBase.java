/*
 * Base for image editors tied to a GLSurfaceView and an SVImageRenderer, both held through weak
 * references so the editor does not keep them alive. The renderer reference exists only after a
 * subclass calls init; until then mWeakRenderer is null.
 */
package api.ricoh.sv_glcore;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.lang.ref.WeakReference;

public abstract class SVImageEditBase {

    protected WeakReference<GLSurfaceView> mWeakView;
    protected WeakReference<SVImageRenderer> mWeakRenderer;

    protected SVImageEditBase(GLSurfaceView view) {
        mWeakView = new WeakReference<>(view);
    }

    protected void init(SVImageRenderer renderer) {
        mWeakRenderer = new WeakReference<>(renderer);
    }

    /**
     * Returns null once the view has been garbage-collected.
     */
    public GLSurfaceView getViewer() {
        if (null == mWeakView) {
            return null;
        }
        return mWeakView.get();
    }

    // ---------------------------------------------------------------------------------------------
    //   abstract
    // ---------------------------------------------------------------------------------------------
    public abstract Bitmap getEditSphereImage();
    public abstract int setImage(Bitmap bitmap, double height, double pole);
    public abstract void prepareDraw(int width, int height);
    public abstract void afterDraw(int width, int height);
}
