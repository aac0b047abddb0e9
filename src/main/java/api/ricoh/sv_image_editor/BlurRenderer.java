/*
 * Lets touch strokes blur or restore parts of a spherical image shown in an SVImageView, and reads
 * the painted image back as a Bitmap. setImage must run first, with a GL context current. It fits
 * the bitmap to the device texture limit, builds a BlurSphereModel, draws its texture into an
 * offscreen framebuffer, builds a Gaussian-blurred copy of the source and compiles the blend
 * shader. Each renderBlur call then maps a touch point to texture coordinates and stamps a brush
 * into that offscreen, taking blurred or source pixels depending on the brush mode. Trackball,
 * mask, render-mode and correction settings are cached in fields so a model created later still
 * receives them.
 */
package api.ricoh.sv_image_editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import api.ricoh.sv_glcore.GLResult;
import api.ricoh.sv_glcore.GazingPoint;
import api.ricoh.sv_glcore.OpenGLException;
import api.ricoh.sv_glcore.ShaderProgram;
import api.ricoh.sv_glcore.SightPosition;
import api.ricoh.sv_glcore.Texture;
import api.ricoh.sv_glcore.util.GLSnapshotableOffscreen;
import api.ricoh.sv_glcore.util.PlateSphereRenderer;
import com.jalnevo.util.Vector2;
import com.jalnevo.util.Vector3;
import api.ricoh.sv_image_editor.blur.BlurSphereModel;
import api.ricoh.sv_image_editor.blur.CoordinatesConverter;
import api.ricoh.sv_image_editor.blur.GLBlurBrush;
import api.ricoh.sv_image_editor.blur.GaussianSphereFilter;
import api.ricoh.sv_viewer.SVImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

class BlurRenderer {
	protected GLSnapshotableOffscreen offscreen;

	protected int viewOriginalWidth;

	protected Texture texture; //オリジナル画像のテクスチャ
	protected File currentTextureFile;

	private ShaderProgram _blendProgram;
	/**
	 * GL id of the model's texture as read before the offscreen took its place; it is the
	 * unblurred source fed to the blur filter and sampled on unit 2 for erasing.
	 */
	private int sourceTexture;
	/**
	 * Texture id returned by GaussianSphereFilter for the current image; the brush samples it in
	 * blur mode.
	 */
	private int blurTexture;
	/**
	 * Last trackball rectangle, kept so initBlurSphereModel can apply it to a model created after
	 * setTrackball was called.
	 */
	private int trackBallX;
	private int trackBallY;
	private int trackBallWidth;
	private int trackBallHeight;

	/**
	 * Cached mask flag, reapplied by initBlurSphereModel to each new model.
	 */
	private boolean isNeedsMask;

	int mTextureWidth;//現在のテクスチャの横幅
	int mTextureHeight;

	/**
	 * Unit 0 holds the texture being painted and unit 1 the blurred copy; unit 2, reached as
	 * either constant plus one or two, holds the original source.
	 */
	static final int kRenderTextureUnit = GLES20.GL_TEXTURE0;
	static final int kBlurTextureUnit = GLES20.GL_TEXTURE1;

	/**
	 * One-element out parameter for glGetIntegerv, filled with GL_MAX_TEXTURE_SIZE in setImage.
	 */
	protected int[] maxWidth = new int[1];

	public enum BrushMode {
		kBlurMode,
		kEraseMode,
	};

	private static final String BLUR_UNIFORM_TEXTURE = "texture";
	private static final String BLUR_UNIFORM_ORG_TEXTURE = "orgTexture";
	private static final String BLUR_UNIFORM_SOURCE_TEXTURE = "sourceTexture";
	private static final String BLUR_UNIFORM_CENTER = "center";
	private static final String BLUR_UNIFORM_ALPHA = "alpha";
	private static final String POSITION = "position";
	private static final String NORMAL = "normal";


	private BlurSphereModel mBlurSphereModel;

	/**
	 * Weak references so this renderer does not keep the view or its context alive; the getters
	 * can return null once they are collected.
	 */
	private WeakReference<SVImageView> mWeakImageView;
	private WeakReference<Context> mWeakContext;

	private BrushMode _mode = BrushMode.kBlurMode;

	protected double viewElevationAngle = 0.0;
	protected double viewHorizontalAngle = 0.0;

	private ImageCorrectionItems mImageCorrectionItems = new ImageCorrectionItems();
	private boolean mIsDrawTrackball = true;

	private static String TAG = "BlurRenderer";

	public BlurRenderer(SVImageView view){
		mWeakImageView = new WeakReference<SVImageView>(view);
		mWeakContext = new WeakReference<Context>(view.getContext());
	}

	private Context getContext(){
		return mWeakContext.get();
	}
	private SVImageView getImageViewer(){
		return mWeakImageView.get();
	}

	/**
	 * Builds the blend program and the model's sphere program, and installs the latter on the
	 * viewer's image renderer. Returns false without doing anything when the blend program already
	 * exists, and true otherwise, including when compilation threw and was only printed.
	 */
	private boolean initShaders() {
		if(_blendProgram != null) {
			return false;
		}
		try {
			buildShaders();
			ShaderProgram program = mBlurSphereModel.buildShaders(getContext());
			getImageViewer().getImageRenderer().setProgram(program);
		} catch (OpenGLException e) {
			e.printStackTrace();
		}
		return true;
	}

	public void setImage(Bitmap bitmap, double elevationAngle, double horizontalAngle){
		mTextureWidth = bitmap.getWidth();
		mTextureHeight = bitmap.getHeight();

		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxWidth, 0);
		Log.i("THETA_LOG", "Max texture size is " + maxWidth[0]);

		// An oversized image is scaled to the limit at a fixed 2:1 ratio: with a 4096 limit, a
		// 5376x2688 bitmap becomes 4096x2048.
		if (mTextureWidth > maxWidth[0]){
			mTextureWidth = maxWidth[0];
			mTextureHeight = mTextureWidth / 2;
			bitmap = Bitmap.createScaledBitmap(bitmap, mTextureWidth, mTextureHeight, true);
		}

		// Order matters: initBlurSphereModel reads mTextureWidth/Height and sets sourceTexture,
		// which the blur texture built next depends on.
		initBlurSphereModel(getContext(), bitmap, elevationAngle, horizontalAngle);
		if (mBlurSphereModel == null) {
			Log.d(TAG, "Error. Sphere model could not be created.");
			return;
		}
		blurTexture = buildBlurTextureWithSize(mTextureWidth, mTextureHeight);

		getImageViewer().getImageRenderer().sphereModel = mBlurSphereModel;
		initShaders();
	}

	/**
	 * Each call copies the UI-side correction values into the model's own ImageCorrectionItems;
	 * nothing happens until a model exists.
	 */
	public void prepareDraw(int viewWidth, int viewHeight){
		if (mBlurSphereModel == null) {
			return;
		}
		//ui側からの設定値がモデルに伝わる
		mBlurSphereModel.getImageCorrectionItems().setValues(mImageCorrectionItems);
	}

	/**
	 * Releases any previous blend program first, then compiles blend_vsh/blend_fsh and registers
	 * each attribute and uniform that renderBlur sets. On failure the error is only printed.
	 */
	void buildShaders() {
		destructShaders();
		
		int[] vshSources = { R.raw.blend_vsh };
		int[] fshSources = { R.raw.blend_fsh };
		try {
			_blendProgram = new ShaderProgram(getContext(), vshSources, fshSources);
			_blendProgram.enableAttribHandle(POSITION);
			_blendProgram.enableAttribHandle(NORMAL);
			_blendProgram.enableUniformHandle(BLUR_UNIFORM_TEXTURE);
			_blendProgram.enableUniformHandle(BLUR_UNIFORM_SOURCE_TEXTURE);
			_blendProgram.enableUniformHandle(BLUR_UNIFORM_CENTER);
			_blendProgram.enableUniformHandle(BLUR_UNIFORM_ALPHA);
			_blendProgram.enableUniformHandle(BLUR_UNIFORM_ORG_TEXTURE);
		} catch (OpenGLException e) {
			e.printStackTrace();
		}
	}

	void destructShaders() {
		if(_blendProgram != null) {
			_blendProgram.release();
			_blendProgram = null;
		}
	}

	/**
	 * Draws textureId once through a plate with an identity transform into a new offscreen of the
	 * given size. The offscreen is detached before tearDown so it outlives the temporary renderer;
	 * it becomes the canvas that strokes are painted into.
	 */
	GLSnapshotableOffscreen createOffscreenWithSize(int width, int height, int textureId) {
		PlateSphereRenderer planeRenderer =
				new PlateSphereRenderer(getContext(), width, height, textureId);
		float[] transform = new float[16];
		Matrix.setIdentityM(transform, 0);
		planeRenderer.enterToDrawWithMatrix(transform);
		planeRenderer.bindBuffers();
		planeRenderer.drawElements();
		GLSnapshotableOffscreen offscreen = planeRenderer.detachOffscreen();
		planeRenderer.tearDown();
		return offscreen;
	}

	int buildBlurTextureWithSize(int	width, int height) {
		// Binds the source to unit 2 while the filter reads it, then unbinds it and makes unit 0
		// active again, as the later code expects.
		GLES20.glActiveTexture(kRenderTextureUnit + 2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTexture);
		int texture = new GaussianSphereFilter().buildBlurTexture(getContext(),
				sourceTexture, width, height);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glActiveTexture(kRenderTextureUnit);
		return texture;
	}

	/**
	 * Stores the rectangle for models created later and forwards it at once when a model exists.
	 */
	public void setTrackball(int x, int y, int width, int height){
		trackBallX = x;
		trackBallY = y;
		trackBallWidth = width;
		trackBallHeight = height;

		if (mBlurSphereModel != null){
			mBlurSphereModel.setTrackball(x, y, width, height);
		}
	}

	/**
	 * Stamps one brush at the touch point (x, y), given in view pixels, into the offscreen. Needs
	 * setImage to have succeeded. At the end it restores the default framebuffer, depth test and
	 * culling.
	 */
	public void renderBlur(int x, int y) {
		if (mBlurSphereModel == null) {
			Log.d(TAG, "Error. Initialization has not been completed.");
			return;
		}

		// 3Dループにタッチ描画を行う関係で空間の3D変形を行なっても2D描画と同じようにする
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		// kBlurTextureUnit + 1 is GL_TEXTURE2, the same unit that ORG_TEXTURE and erase mode refer
		// to as 2.
		GLES20.glActiveTexture(kBlurTextureUnit + 1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sourceTexture);
		GLES20.glActiveTexture(kBlurTextureUnit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTexture);
		GLES20.glActiveTexture(kRenderTextureUnit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBlurSphereModel.getTexture().getTextureId());

		// Blur mode samples the blurred copy on unit 1 with alpha 0; erase mode samples the source
		// on unit 2 with alpha 1. The sampler uniform takes a unit index, so GL_TEXTURE0 is
		// subtracted.
		int blendTextureUnit = BrushMode.kBlurMode.equals(_mode) ?	kBlurTextureUnit : kRenderTextureUnit + 2;
		float alpha = BrushMode.kBlurMode.equals(_mode) ? 0.0f : 1.0f;

		_blendProgram.attach();
		_blendProgram.setUniform(BLUR_UNIFORM_TEXTURE, 0);
		_blendProgram.setUniform(BLUR_UNIFORM_SOURCE_TEXTURE, blendTextureUnit - kRenderTextureUnit);
		_blendProgram.setUniform(BLUR_UNIFORM_ALPHA, alpha);
		_blendProgram.setUniform(BLUR_UNIFORM_ORG_TEXTURE, 2);
		// Draws into the offscreen without clearing, so earlier strokes stay.
		offscreen.useWithCleared(false); // Frame buffer

		SightPosition sightPosition = mBlurSphereModel.getSightPosition();
		Vector3 sightAngles = new Vector3(
				Math.toRadians(sightPosition.getPitch()),
				Math.toRadians(sightPosition.getYaw()),  0.0);
		Vector2 texelPoint = touchToTexcel(x, y, sightAngles);

		// Calculate the actual size of the brush
		double viewAngle = sightPosition. getAngle();
		// The radius scales with the view angle: 60 degrees gives 0.015 and 30 gives 0.0075.
		// Dividing by the cosine of the latitude widens the brush toward the poles. At y = 0.5 the
		// factor is 1; at y = 0.75 it is 1/cos(pi/4), so 0.015 becomes about 0.0212.
		double brushRadius = (viewAngle / 60.0) * 0.015;
		double brushRadiusY = brushRadius / Math.cos((texelPoint.getY() - 0.5) * Math.PI);
		Vector2 brushSize = new Vector2(brushRadiusY, brushRadius * 2.0);
		GLBlurBrush blurBrush = new GLBlurBrush(brushSize);

		// Draw the brush at the point and at its copy shifted by one texture width
		Vector2[] shiftedCoordinates = new Vector2[] {
				new Vector2(0, 0),
				new Vector2(texelPoint.getX() < 0.5 ? 1.0 : -1.0, 0.0)
		};
		// The copy lands one full width toward the other side: x = 0.98 also stamps at -0.02, so a
		// stroke crossing the 0/1 seam shows at both edges.
		for (int i = 0; i < shiftedCoordinates.length; i++){
			Vector2 texturePoint = texelPoint.add(shiftedCoordinates[i]);
			_blendProgram.setUniform(BLUR_UNIFORM_CENTER,
					(float)texturePoint.getX(), (float)texturePoint.getY(), 0.0f, 0.0f);
			blurBrush.drawElements(_blendProgram);
		}
		// The brush is created on each call and released here, after both stamps.
		blurBrush.tearDown();

		try {
			// GL errors from the stroke are only printed, so the state restore below still runs.
			GLResult.checkResult("");
		} catch (OpenGLException e) {
			e.printStackTrace();
		}
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
	}

	/**
	 * Projects the touch onto the unit sphere and converts it to texture coordinates. It then
	 * shifts x back a quarter, wrapping negatives, and flips y: x 0.1 becomes 0.85, and y 0.2
	 * becomes 0.8.
	 */
	Vector2 touchToTexcel(int touchX, int touchY, Vector3 sightAngles) {
		Vector3 pointOnSphere = touchToXYZ(touchX, touchY, sightAngles);
		Vector2 texcel = CoordinatesConverter.toTexelPoint(pointOnSphere, 1.0);
		texcel.setX(texcel.getX() - 0.25);
		if (texcel.getX() < 0.0) {
			texcel.setX(texcel.getX() + 1.0);
		}
		texcel.setY(1.0 - texcel.getY());
		return texcel;
	}

	/**
	 * Uses the live view size and a camera built from the model's current view angle, so the touch
	 * must be in the view's own pixel space.
	 */
	Vector3 touchToXYZ(int touchX, int touchY, Vector3 sightAngles) {
		SVImageView view = getImageViewer();
		Vector2 viewSize = new Vector2(view.getWidth(), view.getHeight());
		GazingPoint gazingPoint = new GazingPoint();
		gazingPoint.changeAngle(
				mBlurSphereModel.getSightPosition().getAngle());
		return CoordinatesConverter.toXYZCoordinatesOnSphere(touchX, touchY, viewSize,
				gazingPoint.getCameraAngle(),
				gazingPoint.getCameraZ(), 1.0f,	sightAngles);
	}

	public void setBrushMode(BrushMode mode) {
		_mode = mode;
	}

	/**
	 * Returns the painted image at texture size, or null before any offscreen exists. With the
	 * correction bit set, the offscreen's colour texture is drawn through
	 * ImageCorrectionPlateRenderer into a temporary offscreen, which is snapshot and then
	 * destroyed. Otherwise the offscreen is read directly.
	 */
	public Bitmap getOffscreenBitmap() {
		Bitmap cgImage = null;
		if (offscreen == null) {
			return null;
		}
		if((_renderMode & BlurRenderer.RENDER_MODE_IMAGE_CORRECTION) != 0) {
			//画像補正を行う
			int[] colorTextures = this.offscreen.getColorTexture();
			ImageCorrectionPlateRenderer planeRenderer =
					new ImageCorrectionPlateRenderer(getContext(), mTextureWidth, mTextureHeight,
							colorTextures[0], this.getImageCorrectionItems());
			planeRenderer.enterToDrawWithMatrix(null);
			planeRenderer.bindBuffers();
			planeRenderer.drawElements();
			GLSnapshotableOffscreen offscreen = planeRenderer.detachOffscreen();
			planeRenderer.tearDown();

			offscreen.useWithCleared(false);
			cgImage = offscreen.snapshotWithAlpha(false);

			planeRenderer.tearDown();
			offscreen.destruct();
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		} else {
			this.offscreen.useWithCleared(false);
			cgImage = this.offscreen.snapshotWithAlpha(false);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		}
		return cgImage;
	}

	/**
	 * Cached for models created later and forwarded at once when a model exists; setDrawTrackball
	 * works the same way.
	 */
	public void setNeedsMask(boolean needsMask) {
		isNeedsMask = needsMask;
		if (mBlurSphereModel != null){
			mBlurSphereModel.setNeedsMask(isNeedsMask);
		}
	}

	public void setDrawTrackball(boolean isDrawTrackball) {
		mIsDrawTrackball = isDrawTrackball;
		if (mBlurSphereModel != null){
			mBlurSphereModel.setDrawTrackball(mIsDrawTrackball);
		}
	}

	public ImageCorrectionItems getImageCorrectionItems() {
		return mImageCorrectionItems;
	}

	/**
	 * Bit flags combined in _renderMode; both may be set at once.
	 */
	public static final int RENDER_MODE_BLUR = 0x0001;
	public static final int RENDER_MODE_IMAGE_CORRECTION = 0x0002;

	/**
	 * This class passes it to the model only in initBlurSphereModel; getOffscreenBitmap reads it
	 * directly.
	 */
	int _renderMode = 0;

	/**
	 * Creates the sphere model and its offscreen canvas for the bitmap. A creation error is
	 * printed and leaves mBlurSphereModel unchanged, which is null on the first call, so callers
	 * check for null. The offscreen size comes from mTextureWidth/Height, which setImage sets
	 * first.
	 */
	public void initBlurSphereModel(Context context, Bitmap bitmap, double elevationAngle,
									double horizontalAngle){
		viewElevationAngle = elevationAngle;
		viewHorizontalAngle = horizontalAngle;

		// Later shader builds use the context passed here.
		mWeakContext = new WeakReference<Context>(context);

		try{
			mBlurSphereModel = new BlurSphereModel(context, bitmap, elevationAngle, horizontalAngle);
		}catch(OpenGLException openGLException){
			openGLException.printStackTrace();
			return;
		}catch(IOException ioException){
			ioException.printStackTrace();
			return;
		}

		texture = mBlurSphereModel.getTexture();
		// sourceTexture keeps the id read before replaceTexture, so it still names the original
		// image after the model's Texture receives the offscreen's colour texture.
		sourceTexture = texture.getTextureId();
		offscreen = createOffscreenWithSize(mTextureWidth, mTextureHeight, sourceTexture);

		int[] colorTextures = offscreen.getColorTexture();
		texture.replaceTexture(colorTextures[0]);

		// Rebinds the default framebuffer after the offscreen draw.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		// Reapplies every cached setting, since the setters forward them only while a model
		// exists.
		mBlurSphereModel.setDrawTrackball(mIsDrawTrackball);
		mBlurSphereModel.setRenderMode(_renderMode);
		mBlurSphereModel.setTrackball(trackBallX, trackBallY, trackBallWidth, trackBallHeight);
		mBlurSphereModel.setNeedsMask(isNeedsMask);
	}

	/**
	 * Sets or clears only the blur bit; setEnableCorrection does the same for the correction bit.
	 */
	public void setEnableBlur(boolean isEnableBlur) {
		if(isEnableBlur) {
			_renderMode |= BlurRenderer.RENDER_MODE_BLUR;
		} else {
			_renderMode &= ~BlurRenderer.RENDER_MODE_BLUR;
		}
	}

	public void setEnableCorrection(boolean isEnableCorrection) {
		if(isEnableCorrection) {
			_renderMode |= BlurRenderer.RENDER_MODE_IMAGE_CORRECTION;
		} else {
			_renderMode &= ~BlurRenderer.RENDER_MODE_IMAGE_CORRECTION;
		}
	}
}
