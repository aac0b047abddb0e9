/*
 * Draws a texture through the core plate-sphere pass, using fragment shaders that apply seven
 * colour corrections: brightness, contrast, saturation, exposure, temperature, highlight and
 * shadow. The constructor builds the shader program and keeps the correction-items object.
 * assignUniforms registers a handle for each correction name. uniforms() then reads the current
 * values from that object on every call, so a changed setting reaches the shader on the next draw
 * without a rebuild.
 */
package api.ricoh.sv_image_editor;

import android.content.Context;

import api.ricoh.sv_glcore.OpenGLException;
import api.ricoh.sv_glcore.util.PlateSphereRenderer;

/**
 * This is an image correction planner rendering class.
 */
class ImageCorrectionPlateRenderer extends PlateSphereRenderer {

	/**
	 * These strings must match the uniform names in the fragment shader sources, since handles are
	 * registered and set by name.
	 */
	static final String CORRECTION_UNIFORM_BRIGHTNESS = "brightness";
	static final String CORRECTION_UNIFORM_CONTRAST = "contrast";
	static final String CORRECTION_UNIFORM_SATURATION = "saturation";
	static final String CORRECTION_UNIFORM_EXPOSURE = "exposure";
	static final String CORRECTION_UNIFORM_TEMPERATURE = "temperature";
	static final String CORRECTION_UNIFORM_HIGHLIGHT = "highlight";
	static final String CORRECTION_UNIFORM_SHADOW = "shadow";

	/**
	 * This is a shared reference, not a copy, so setters called on the same object elsewhere are
	 * picked up by the next uniforms() call.
	 */
	private ImageCorrectionItems mImageCorrectionItems;

	/**
	 * Get object of ImageCorrectionPlateRenderer
	 * 
	 * @param frameBufferWidth
	 *            Frame buffer width.
	 * @param frameBufferHeight
	 *            Frame buffer height.
	 * @param textureName
	 *            Texture to render.
	 */
	public ImageCorrectionPlateRenderer(Context context,
			int frameBufferWidth, int frameBufferHeight, int textureName,
			ImageCorrectionItems items) {
		// The vertex shader comes from the core library's resources, and both fragment sources
		// come from this package's R.
		init(context, frameBufferWidth, frameBufferHeight,
				new int[] { api.ricoh.sv_glcore.R.raw.plate_sphere_generic_vsh },
				new int[] { R.raw.plate_sphere_image_correction_fsh,
						R.raw.image_correction_fsh });
		_textureName0 = textureName;
		mImageCorrectionItems = items;
	}

	@Override
	protected void assignUniforms() throws OpenGLException {
		// The base handles are registered first and the correction handles added after them; a
		// handle must be enabled before uniforms() can set it.
		super.assignUniforms();

		_program.enableUniformHandle(CORRECTION_UNIFORM_BRIGHTNESS);
		_program.enableUniformHandle(CORRECTION_UNIFORM_CONTRAST);
		_program.enableUniformHandle(CORRECTION_UNIFORM_SATURATION);
		_program.enableUniformHandle(CORRECTION_UNIFORM_EXPOSURE);
		_program.enableUniformHandle(CORRECTION_UNIFORM_TEMPERATURE);
		_program.enableUniformHandle(CORRECTION_UNIFORM_HIGHLIGHT);
		_program.enableUniformHandle(CORRECTION_UNIFORM_SHADOW);
	}

	@Override
	public void uniforms() {
		super.uniforms();

		_program.setUniform(CORRECTION_UNIFORM_BRIGHTNESS,
				mImageCorrectionItems.getBrightness());
		_program.setUniform(CORRECTION_UNIFORM_CONTRAST,
				mImageCorrectionItems.getContrast());
		_program.setUniform(CORRECTION_UNIFORM_SATURATION,
				mImageCorrectionItems.getSaturation());
		_program.setUniform(CORRECTION_UNIFORM_EXPOSURE,
				mImageCorrectionItems.getExposure());
		// Temperature sends getDrawTemperature() to the shader rather than a plain getter, unlike
		// the other six corrections.
		_program.setUniform(CORRECTION_UNIFORM_TEMPERATURE,
				mImageCorrectionItems.getDrawTemperature());
		_program.setUniform(CORRECTION_UNIFORM_HIGHLIGHT,
				mImageCorrectionItems.getHighlight());
		_program.setUniform(CORRECTION_UNIFORM_SHADOW,
				mImageCorrectionItems.getShadow());
	}
}
