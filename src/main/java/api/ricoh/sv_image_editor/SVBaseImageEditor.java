/*
 * Base editor that shares one BlurRenderer among every editor attached to the same
 * SVImageRenderer. The constructor registers the editor with the view's renderer and holds the
 * view weakly. init fetches the BlurRenderer from a static map keyed by renderer, creating it on
 * first use, and keeps it weakly. setImage, getEditSphereImage and prepareDraw forward to that
 * instance.
 */
package api.ricoh.sv_image_editor;

import android.graphics.Bitmap;

import api.ricoh.sv_glcore.SVImageEditBase;
import api.ricoh.sv_glcore.SVImageRenderer;
import api.ricoh.sv_viewer.SVImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The base class of image editor.
 */
public abstract class SVBaseImageEditor extends SVImageEditBase {

    /**
     * Weak, so the editor does not keep the view alive; it is dereferenced without a null check,
     * so the view must still exist when init runs.
     */
    private WeakReference<SVImageView> mWeakImageView;
    protected WeakReference<BlurRenderer> mWeakBlur;
    /**
     * This map is static and shared by all editors, and WeakHashMap holds its keys weakly, so an
     * entry can vanish once its renderer is collected.
     */
    private static Map<SVImageRenderer, BlurRenderer> mBlurRendererMap =
        new WeakHashMap<SVImageRenderer, BlurRenderer>();

    /**
     * The constructor of this class.
     * 
     * @param view
     *            a SVImageView
     */
    public SVBaseImageEditor(SVImageView view) {
        super(view);
        view.getImageRenderer().addImageEditor(this);
        mWeakImageView = new WeakReference<SVImageView>(view);
    }

    @Override
    public void init(SVImageRenderer renderer) {
        super.init(renderer);
        // mWeakBlur stays null until init, and getBlurRenderer returns null before then.
        mWeakBlur = new WeakReference<BlurRenderer>(getBlurRendererInstance());
    }

    /**
     * Get an instance of BlurRenderer
     * 
     * @return object of BlurRenderer
     */
    private BlurRenderer getBlurRendererInstance() {
        SVImageRenderer imageRenderer = mWeakImageView.get().getImageRenderer();
        BlurRenderer blur = mBlurRendererMap.get(imageRenderer);
        // The first editor on a renderer creates the BlurRenderer, and later editors reuse it.
        if (blur == null) {
            blur = new BlurRenderer(mWeakImageView.get());
            mBlurRendererMap.put(imageRenderer, blur);
        }
        return blur;
    }

    /**
     * Get BlurRenderer instance from weak reference.
     * 
     * @return blur object
     */
    protected BlurRenderer getBlurRenderer() {
        if (mWeakBlur == null) {
            return null;
        }
        return mWeakBlur.get();
    }

    @Override
    public int setImage(Bitmap bitmap, double yaw, double pitch) {
        BlurRenderer blur = getBlurRenderer();
        if (blur == null) {
            // Returns 1 for failure and 0 for success.
            return 1;
        }
        blur.setImage(bitmap, yaw, pitch);
        return 0;
    }

    @Override
    public Bitmap getEditSphereImage() {
        BlurRenderer blur = getBlurRenderer();
        if (blur == null) {
            return null;
        }
        return blur.getOffscreenBitmap();
    }

    @Override
    public void prepareDraw(int width, int height) {
        BlurRenderer blur = getBlurRenderer();
        // There is no null check here, so this must run only after init.
        blur.prepareDraw(width, height);
    }

    @Override
    public void afterDraw(int width, int height) {
    }

}
