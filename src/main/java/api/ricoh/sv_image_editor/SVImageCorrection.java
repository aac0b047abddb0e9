package api.ricoh.sv_image_editor;

import api.ricoh.sv_glcore.SVImageRenderer;
import api.ricoh.sv_viewer.SVImageView;

/**
 * Class for image correction library project.
 */
public class SVImageCorrection extends SVBaseImageEditor {

    /**
     * Constructor of this class.
     * 
     * @param view
     *            Image View
     */
    public SVImageCorrection(SVImageView view) {
        super(view);
    }

    @Override
    public void init(SVImageRenderer renderer) {
        super.init(renderer);
        // The renderer is shared per image renderer, so turning correction on here affects every
        // editor on the same view.
        BlurRenderer blur = getBlurRenderer();
        if (blur != null) {
            blur.setEnableCorrection(true);
        }
    }

    /**
     * Setting value of image correction.
     * 
     * @param type
     *            image correction type
     * @param value
     *            value
     */
    public void setValue(ImageCorrectionItems.ImageCorrectionType type, float value) {
        BlurRenderer blur = getBlurRenderer();
        if (blur != null) {
            // Before init this call does nothing. No redraw is requested here, so the new value
            // only shows on a later draw.
            ImageCorrectionItems items = blur.getImageCorrectionItems();
            items.setValue(type, value);
        }
    }

    /**
     * Get value of image correction.
     * 
     * @param type
     *            correction type
     * @return current value, or the default value when no renderer is available
     */
    public float getValue(ImageCorrectionItems.ImageCorrectionType type) {
        BlurRenderer blur = getBlurRenderer();
        if (blur != null) {
            ImageCorrectionItems items = blur.getImageCorrectionItems();
            return items.getValue(type);
        }
        // With no renderer (before init, or once it has been collected) the type's default is
        // reported instead of failing.
        return type.getDefaultValue();
    }

    /**
     * Get maximum value of specified type.
     * 
     * @param type
     *            correction type
     * @return max value
     */
    public static float
        getSpecifiedMaxValue(ImageCorrectionItems.ImageCorrectionType type) {
        // This is static and needs no view, so a UI can set up its slider ranges before any editor
        // exists.
        return type.getMaxValue();
    }

    /**
     * Get minimum value of specified type.
     * 
     * @param type
     *            correction type
     * @return min value
     */
    public static float
        getSpecifiedMinValue(ImageCorrectionItems.ImageCorrectionType type) {
        return type.getMinValue();
    }

    /**
     * Get default value of specified type.
     * 
     * @param type
     *            correction type
     * @return default value
     */
    public static float getSpecifiedDefaultValue(
        ImageCorrectionItems.ImageCorrectionType type) {
        return type.getDefaultValue();
    }

}
