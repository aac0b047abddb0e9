/*
 * Builds and draws three textured quads lying side by side along x, each two units wide and one
 * unit tall. The constructor uploads the vertices and indices once. draw sets the object type
 * uniform to 0, culls front faces and draws the indexed triangles through the handles given at
 * construction.
 */
package com.bellatra.theta.movie;

import com.jalnevo.movie.PrimeShader;
import android.opengl.GLES20;

import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.VertexBufferObject;

public class Tile {

	private static final int VERTEX_PARAM_SIZE = 3;

	private static final int TEXTURE_PARAM_OFFSET = 3 * Float.SIZE / Byte.SIZE;

	private static final int TEXTURE_PARAM_SIZE = 2;

	private static final int VERTEX_SIZE = VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE; // 5

	private static final int SPHERE_BUFFER_STRIDE = VERTEX_SIZE * Float.SIZE / Byte.SIZE;

	/*
	 * Number of tiles.
	 */
	private static final short NUM_TILE = 3;

	private static final int __DU = 1;

	private static final int __DV = 1;

	protected static final int INDEX_PARAM_SIZE = 6;

	private final VertexBufferObject vertexBuffer;
	private final VertexBufferObject indexBuffer;
	private final int vertHandle;
	private final int uvHandle;

	public Tile(int vertHandle, int uvHandle) throws OpenGLException {
		vertexBuffer = VertexBufferObject.newArray(Tile.newVertices());

		indexBuffer = VertexBufferObject.newUnsignedElementArray(Tile.newIndex());

		this.vertHandle = vertHandle;
		this.uvHandle = uvHandle;
	}

	public void draw(PrimeShader shader) {
		GLES20.glUniform1i(shader.getObjectTypeHandle(), 0);

		GLES20.glCullFace(GLES20.GL_FRONT);
		GLES20.glEnable(GLES20.GL_CULL_FACE);

		vertexBuffer.bind();
		GLES20.glVertexAttribPointer(uvHandle, Tile.TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, false,
				Tile.SPHERE_BUFFER_STRIDE, Tile.TEXTURE_PARAM_OFFSET);
		GLES20.glVertexAttribPointer(vertHandle, Tile.VERTEX_PARAM_SIZE, GLES20.GL_FLOAT, false,
				Tile.SPHERE_BUFFER_STRIDE, 0);

		indexBuffer.bind();
		indexBuffer.drawTriangles();
		indexBuffer.unbind();

		vertexBuffer.unbind();
	}

	/*
	 * Quads laid out side by side along x, one per tile.
	 */
	private static float[] newVertices() {

		// Three tiles of four vertices, each vertex five floats: 60 floats in all.
		final float[] position = new float[(NUM_TILE) * (__DU + 1) * (__DV + 1) * VERTEX_SIZE];

		int count = 0;
		for (int t = 0; t < NUM_TILE; t++) {
			for (int i = 0; i <= __DU; i++) {
				final double u = i / (double) __DU;
				// v counts downward, so each column is written top first. Per tile the order is
				// top-left, bottom-left, top-right, bottom-right.
				for (int j = __DV; j >= 0; j--) {
					final double v = j / (double) __DV;
					final double x = (u - 0.5);
					final double y = (v - 0.5);

					// Each quad spans 2 in x and is shifted by 2 per tile: t = 0 covers -3 to -1,
					// t = 1 covers -1 to 1, and t = 2 covers 1 to 3. y spans -0.5 to 0.5.
					position[count++] = (float) x * 2.0f - 2.0f + t * 2.0f;
					position[count++] = (float) y;
					position[count++] = 0;
					// u is mirrored, so each quad shows the whole texture flipped left to right.
					position[count++] = (float) (1 - u);
					position[count++] = (float) v;
				}
			}
		}

		return position;
	}


	private static short[] newIndex() {

		final short[] index = new short[6 * __DU * __DV * NUM_TILE];

		int count = 0;
		for (short t = 0; t < NUM_TILE; t++) {
			for (short i = 0; i < __DU; i++) {
				for (short j = 0; j < __DV; j++) {
					// Each tile's indices are offset by the 4 vertices of every earlier tile, so
					// tile 2 draws 8,9,10 and 10,9,11.
					final short step = (short)((__DU + 1) * (__DV + 1) * t);
					final short ULState0 = (short) ((j + i * (__DV + 1)) + step);
					final short ULState1 = (short) (ULState0 + 1);
					final short DRState0 = (short) (ULState0 + __DV + 1);
					final short DRState1 = (short) (DRState0 + 1);

					index[count++] = ULState0;
					index[count++] = ULState1;
					index[count++] = DRState0;

					index[count++] = DRState0;
					index[count++] = ULState1;
					index[count++] = DRState1;
				}
			}
		}

		return index;
	}

}
