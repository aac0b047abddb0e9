package com.jalnevo.opengl.object;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.opengl.Texture;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 全天球オブジェクト抽象クラス
 *
 */
public abstract class BaseObject {
	protected static final float MODEL_HEIGHT = 0.5773f;
	protected static final float MODEL_WIDTH = 0.5773f;

	/** 座標*/
	protected static final int VERTEX_PARAM_SIZE = 3;
	/** テクスチャのUV*/
	protected static final int TEXTURE_PARAM_SIZE = 2;
	/** カラー*/
	protected static final int COLOR_PARAM_SIZE = 4;
	/** 座標のインデックス*/
	protected static final int INDEX_PARAM_SIZE = 6;

	/** 球オブジェクト*/
	public static final int OBJECT_TYPE_SPHERE = 0;
	/** スタンプオブジェクト*/
	public static final int OBJECT_TYPE_STAMP = 1;
	/** 背景オブジェクト*/
	public static final int OBJECT_TYPE_BACKGROUND = 2;
	/** 図形オブジェクト（線など）*/
	public static final int OBJECT_TYPE_LINE = 3;
	/** 縮小オブジェクト*/
	public static final int OBJECT_TYPE_BILLBOARD = 4;
	/** サムネイルオブジェクト*/
	public static final int OBJECT_TYPE_THUMBNAIL = 5;

	/** テクスチャ*/
	protected Texture texture;

	/** 取得した画像*/
	private Bitmap capturedImage;

	public BaseObject() {

	}

	/**
	 * テクスチャ生成
	 * @param image テクスチャ画像
	 * @return 生成されたテクスチャ
	 */
	protected Texture createTexture(final Bitmap image, final int textureUnit) {
		return new Texture(image, textureUnit, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
	}

	/**
	 * 指定された画像でテクスチャをチェンジ
	 * @param image 画像
	 * @return テクスチャ
	 */
	public Texture changeTexture(final Bitmap image) {
		// This needs a non-null texture. The old texture is released first, and the new one reuses
		// its texture unit.
		texture.release();
		Texture tex = createTexture(image, texture.getTextureUnit());
		texture = tex;
		return texture;
	}

	/** 水平角度倒立*/
	public abstract void setTiltAngle(double hAngle, double vAngle);

	/**
	 * OpenGLパラメータ設定
	 */
	abstract protected void prepare();

	/**
	 * オブジェクト描画
	 *
	 * @param width 画面の横幅
	 * @param height 画面の縦幅
	 * @param modelMatrix モデルマトリクス
	 * @param projectionMatrix 射影マトリクス
	 */
	abstract protected void doDraw(final int width, final int height, final float[] modelMatrix,
			final float[] projectionMatrix);

	/**
	 * モデルマトリクス・射影マトリクス設定
	 *
	 * @param renderer レンダラー
	 * @param modelMatrix モデルマトリクス
	 * @param projectionMatrix 射影マトリクス
	 */
	public void updateMatrix(final OpenGLRenderer renderer, final float[] modelMatrix, final float[] projectionMatrix) {
		if (renderer == null) {
			return;
		}

		renderer.applyModelMatrix(modelMatrix);
		renderer.applyProjectionMatrix(projectionMatrix);
	}

	/**
	 * 描画
	 *
	 * @param mWidth 画面横幅
	 * @param mHeight 画面縦幅
	 * @param modelMatrix モデルマトリクス
	 * @param projectionMatrix 射影マトリクス
	 */
	public void draw(final int mWidth, final int mHeight, final float[] modelMatrix, final float[] projectionMatrix) {
		prepare();
		doDraw(mWidth, mHeight, modelMatrix, projectionMatrix);
	}

	/**
	 * スクリーンキャプチャ
	 *
	 * @param width width (pixel)
	 * @param height height (pixel)
	 */
	protected void capture(final int width, final int height) {
		// Each RGBA pixel takes 4 bytes, so a 1920 x 1080 read needs 8,294,400 bytes. With a pack
		// alignment of 4, rows carry no padding.
		byte[] bb = new byte[width * height * 4];
		ByteBuffer buf = ByteBuffer.wrap(bb);
		((Buffer) buf).position(0);

		GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);

		GLES20.glFlush();
		// glFinish blocks until all drawing completes, so the read below sees the finished frame.
		GLES20.glFinish();

		// GL returns rows starting from the bottom of the framebuffer, so row 0 of the bitmap is
		// the bottom screen row.
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);

		capturedImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		capturedImage.copyPixelsFromBuffer(buf);
		capturedImage = capturedImage.copy(capturedImage.getConfig(), true);
	}

	public Bitmap getImage() {
		return capturedImage;
	}

	/**
	 * 直交座標から極座標の水平方向角度を取得
	 *
	 * @param x
	 * @param y
	 * @param z
	 * @return rad
	 */
	public static double getHorizontalRadAngleInPolarSystem(double x, double y, double z) {
		double p = Math.sqrt(x * x + y * y + z * z);
		double phi = getVerticallRadAngleInPolarSystem(x, y, z);
		double theta = 0.0D;
		if (z > 0) {
			// For z > 0 the result is in [0, π]. Example: (0, 0, 1) has phi = π/2, so theta =
			// acos(0) = π/2. A zero vector or a point on the y axis divides 0 by 0 and yields NaN.
			theta = StrictMath.acos(x / (p * StrictMath.sin(phi)));
		} else {
			// For z <= 0 the result is 2π minus acos, so it lies in [π, 2π]. A point at (1, 0, 0)
			// gives 2π, not 0.
			theta = StrictMath.PI - StrictMath.acos(x / (p * StrictMath.sin(phi))) + StrictMath.PI;
		}
		return theta;
	}

	/**
	 * 直交座標から極座標の垂直方向角度を取得
	 *
	 * @param x
	 * @param y
	 * @param z
	 * @return rad
	 */
	public static double getVerticallRadAngleInPolarSystem(double x, double y, double z) {
		double p = Math.sqrt((x * x)+ (y * y) + (z * z));
		// The result is in [0, π], measured from the +y axis, so (0, 1, 0) gives 0.
		double phi = StrictMath.acos(y / p);
		return phi;
	}

	/**
	 * オブジェクト解放
	 */
	public void release() {
	}
}
