/*
 * Draws a single textured and tinted unit quad at a point in space (mTranslation), turned by a yaw
 * and pitch given on each draw call. The draw overload stores the angles, then prepare binds the
 * texture and the interleaved vertex buffer, and doDraw builds the model matrix and issues the
 * triangles. setColor only sets a dirty flag; the vertex buffer is rebuilt with the new colour on
 * the next prepare. In fixed-scale mode the quad's on-screen size is held to a fraction of the
 * shorter screen side, whatever its distance.
 */
package com.jalnevo.opengl.object;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.Matrix;

import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.opengl.Texture;
import com.jalnevo.opengl.VertexBufferObject;
import com.jalnevo.util.Vector3;

import java.io.IOException;
import java.nio.IntBuffer;

/**
 * 吹き出しオブジェクト
 *
 */
public class BillboardObject extends BaseObject {
	private static final short NUM_TILE = 1;
	private static final short TILE_STEP_V = 1;
	private static final short TILE_STEP_U = 1;

	/**
	 * Each vertex takes 3 * 4 + 4 * 4 + 2 * 4 = 36 bytes. Colour starts at byte 12 and UV at byte
	 * 28, matching the order tileVertices writes.
	 */
	private static final int TILE_BUFFER_STRIDE = VERTEX_PARAM_SIZE * Float.SIZE / 8 + COLOR_PARAM_SIZE * Float.SIZE
			/ 8 + TEXTURE_PARAM_SIZE * Float.SIZE / 8;
	private static final int COLOR_PARAM_OFFSET = VERTEX_PARAM_SIZE * Float.SIZE / 8;
	private static final int TEXTURE_PARAM_OFFSET = COLOR_PARAM_OFFSET + COLOR_PARAM_SIZE * Float.SIZE / 8;

	protected VertexBufferObject tileVertices;
	protected VertexBufferObject tileIndices;

	private double elevationAngle = 0;
	private double horizontalAngle = 0;

	private OpenGLRenderer renderer = null;
	public Vector3 mTranslation;
	private float mScale = 0.1f;
	protected boolean mIsFixedScale = true;

	protected int mColor = Color.WHITE;

	protected float mYaw;
	protected float mPitch;

	/**
	 * Set by setColor and cleared in prepare after the vertex buffer is rebuilt, so colour changes
	 * take effect lazily.
	 */
	protected boolean mIsInvalid = false;

	public BillboardObject(final OpenGLRenderer renderer, final Texture texture) throws IOException, OpenGLException {
		this.renderer = renderer;
		this.texture = texture;
		this.tileVertices = VertexBufferObject.newArray(tileVertices());
		this.tileIndices = VertexBufferObject.newUnsignedElementArray(tileIndices());
	}

	/**
	 * 描画色を指定する
	 * @param color 描画色
	 */
	public void setColor(int color) {
		mColor = color;
		mIsInvalid = true;
	}

	@Override
	public void setTiltAngle(double hAngle, double vAngle) {
	}

	/**
	 * The loops emit the four corners in order (u0,v0), (u0,v1), (u1,v0), (u1,v1): positions
	 * -0.5..0.5 in x and y at z = 0, the current mColor as RGBA 0..1, and V flipped.
	 */
	protected float[] tileVertices() {
		float vertices[] = new float[36];
		int offset = 0;
		double u, v;

		float red = Color.red(mColor) / 255.0f;
		float green = Color.green(mColor) / 255.0f;
		float blue = Color.blue(mColor) / 255.0f;
		float alpha = Color.alpha(mColor) / 255.0f;

		for (int tile = 0; tile < NUM_TILE; tile++) {
			// Square Tile
			for (int uu = 0; uu <= TILE_STEP_U; uu++) {
				u = uu / (double) TILE_STEP_U;
				for (int vv = 0; vv <= TILE_STEP_V; vv++) {
					v = vv / (double) TILE_STEP_V;
					vertices[offset++] = (float) (u - 0.5) * 1.0f;
					vertices[offset++] = (float) v - 0.5f;
					vertices[offset++] = -0.0f;

					vertices[offset++] = red;
					vertices[offset++] = green;
					vertices[offset++] = blue;
					vertices[offset++] = alpha;

					// assume interleaved texture u,v
					vertices[offset++] = (float) u;
					vertices[offset++] = (float) (1 - v * TILE_STEP_V);
				}
			}
		}
		return vertices;
	}

	/**
	 * With one tile and one step, this yields six indices: 0,1,2 and 2,1,3. These are the two
	 * triangles of the quad, in the corner order tileVertices produces.
	 */
	protected short[] tileIndices() {
		short indices[] = new short[NUM_TILE * TILE_STEP_U * TILE_STEP_V * INDEX_PARAM_SIZE];
		int offset = 0;
		for (int row = 0; row < NUM_TILE; row++) {
			short lb = (short) (row * (TILE_STEP_U + 1) * (TILE_STEP_V + 1));
			for (int u = 0; u < TILE_STEP_U; u++) {
				short column = (short) (u * (TILE_STEP_V + 1));
				for (int v = 0; v < TILE_STEP_V; v++) {
					short ur = (short) (column + v + lb);
					short ul = (short) (column + v + 1 + lb);
					// offset to the vertex in the next column, assuming STEP+1 vertices in a column
					short next = (short) (ur + (TILE_STEP_V + 1));
					// build two triangles

					indices[offset++] = ur;
					indices[offset++] = ul;
					indices[offset++] = next;

					indices[offset++] = next;
					indices[offset++] = ul;
					indices[offset++] = (short) (ul + (TILE_STEP_V + 1));
				}
			}
		}
		return indices;
	}

	/**
	 * Objectの描画
	 * @param yaw ヨー角度
	 * @param pitch ピッチ角度
	 * @param modelMatrix モデルマトリクス
	 * @param projectionMatrix 射影マトリクス
	 */
	public void draw(final float yaw, final float pitch, final float[] modelMatrix, final float[] projectionMatrix) {
		mYaw = yaw;
		mPitch = pitch;

		prepare();
		doDraw(0, 0, modelMatrix, projectionMatrix);
	}

	@Override
	protected void prepare() {
		if (renderer != null) {
			renderer.applyTexture("u_Tex", texture);
		}
		// The old buffer is closed before the new one is made, so only one GL buffer per object is
		// alive. The flag is cleared even if creation throws.
		if (this.mIsInvalid) {
			try {
				if(tileVertices != null) {
					tileVertices.close();
					tileVertices = null;
				}
				this.tileVertices = VertexBufferObject.newArray(tileVertices());
			} catch (OpenGLException e) {
				e.printStackTrace();
			}
			this.mIsInvalid = false;
		}
		this.tileVertices.bind();
		if (renderer != null) {
			renderer.setUVBufferAttribute("a_UV", TEXTURE_PARAM_SIZE, TILE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
		}
		if (renderer != null) {
			renderer.setVertexBufferAttibute("a_Position", VERTEX_PARAM_SIZE, TILE_BUFFER_STRIDE, 0);
		}
		if (renderer != null) {
			renderer.setColorBufferAttibute("a_Color", COLOR_PARAM_SIZE, TILE_BUFFER_STRIDE, COLOR_PARAM_OFFSET);
		}
	}

	@Override
	protected void doDraw(final int width, final int height, final float[] modelMatrix, final float[] projectionMatrix) {
		if (tileVertices == null || tileIndices == null) {
			return;
		}
		// Rotates the caller's modelMatrix array in place, so the change is visible to the caller
		// after draw.
		Matrix.rotateM(modelMatrix, 0, (float) -elevationAngle, 1, 0, 0);

		if (renderer != null) {
			float[] matrix;
			// A probe matrix with unit scale is projected: gluProject maps the quad's left and
			// right edge midpoints to window coordinates under the current viewport. Their x
			// distance is the quad's present on-screen width in pixels. mTranslation must be set
			// before drawing, because both branches read it.
			if(this.mIsFixedScale) {
				float[] vecMatrix = modelMatrix.clone();
				Matrix.translateM(vecMatrix, 0, (float) mTranslation.getX(), (float) mTranslation.getY(), (float) mTranslation.getZ());
				Matrix.rotateM(vecMatrix, 0, -mYaw + 180.0f, 0.0f, 1.0f, 0.0f);
				Matrix.rotateM(vecMatrix, 0, mPitch, 1.0f, 0.0f, 0.0f);
				Matrix.scaleM(vecMatrix, 0, 1.0f, 1.0f, 1.0f);

				IntBuffer viewport = IntBuffer.allocate(16);
				GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport);

				float pos0[] = new float[3];
				float pos1[] = new float[3];

				GLU.gluProject(-0.5f, 0.0f, 0.0f, vecMatrix, 0, projectionMatrix, 0, viewport.array(), 0, pos0, 0);
				GLU.gluProject(0.5f, 0.0f, 0.0f, vecMatrix, 0, projectionMatrix, 0, viewport.array(), 0, pos1, 0);

				final float length = Math.abs(pos0[0] - pos1[0]);

				//画像の大きさに応じたスケールを計算する
				final int screenWidth = renderer.getScreenWidth();
				final int screenHeight = renderer.getScreenHeight();
				final int up = (screenWidth < screenHeight) ? screenWidth : screenHeight;
				// For example, on a 1080x1920 screen with mScale 0.1 and a projected width of 54
				// px, scale = 1080 * 0.1 / 54 = 2. The quad then draws 108 px wide, a tenth of the
				// shorter side. Z is left at 1.
				final float scale = (float)up * mScale / length;

				matrix = modelMatrix.clone();
				Matrix.translateM(matrix, 0, (float) mTranslation.getX(), (float) mTranslation.getY(), (float) mTranslation.getZ());
				Matrix.rotateM(matrix, 0, -mYaw + 180.0f, 0.0f, 1.0f, 0.0f);
				Matrix.rotateM(matrix, 0, mPitch, 1.0f, 0.0f, 0.0f);
				Matrix.scaleM(matrix, 0, scale, scale, 1.0f);
			}
			else {
				matrix = modelMatrix.clone();
				Matrix.translateM(matrix, 0, (float) mTranslation.getX(), (float) mTranslation.getY(), (float) mTranslation.getZ());
				Matrix.rotateM(matrix, 0, -mYaw + 180.0f, 0.0f, 1.0f, 0.0f);
				Matrix.rotateM(matrix, 0, mPitch, 1.0f, 0.0f, 0.0f);
				// Without fixed scale, mScale is a plain uniform world-space scale, so the quad
				// shrinks with distance.
				Matrix.scaleM(matrix, 0, this.mScale, this.mScale, this.mScale);
			}
			updateMatrix(renderer, matrix, projectionMatrix);
		}
		// 前面をカリングする
		GLES20.glCullFace(GLES20.GL_FRONT);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		// 面を描画
		tileIndices.bind();
		tileIndices.drawTriangles();
		tileIndices.unbind();
		this.tileVertices.unbind();
	}

	@Override
	public void release() {
		super.release();
		if(tileIndices != null) {
			tileIndices.close();
			tileIndices = null;
		}
		if (tileVertices != null) {
			tileVertices.close();
			tileVertices = null;
		}
		// Once buffers are null, doDraw returns at its first check.
		texture = null;
		renderer = null;
	}

	public void setIsFixedScale(boolean isFixedScale) {
		mIsFixedScale = isFixedScale;
	}

	public void setScale(float scale) {
		mScale = scale;
	}
}
