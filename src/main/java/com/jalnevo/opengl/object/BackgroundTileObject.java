/*
 * Builds one fixed background quad and draws it without the camera's model rotation. tileVertices
 * supplies a single 24 by 12 white rectangle at z = -3, and updateMatrix swaps in an identity
 * model matrix, so the quad stays in place as the view turns.
 */
package com.jalnevo.opengl.object;

import android.opengl.Matrix;

import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.opengl.Texture;

import java.io.IOException;

public class BackgroundTileObject extends TileObject {
	private static final short TILE_STEP_V = 1;
	private static final short TILE_STEP_U = 1;

	/**
	 * Identity matrix filled once in the constructor and passed to the renderer on every
	 * updateMatrix call.
	 */
	private float[] mMatrixIdentify = new float[16];

	public BackgroundTileObject(final OpenGLRenderer renderer, final Texture texture, double hAngle, double vAngle)
			throws IOException, OpenGLException {
		super(renderer, texture, hAngle, vAngle);
		Matrix.setIdentityM(mMatrixIdentify, 0);
	}

	@Override
	protected short numTile() {
		return 1;
	}

	@Override
	protected float[] tileVertices() {
		// Four vertices, nine floats each (xyz, RGBA, UV), making 36 floats. With one step per
		// axis, u and v are only 0 or 1, so x spans -12..12 and y spans -6..6. V is flipped, so v
		// = 0 maps to texture V 1.
		float vertices[] = new float[36];
		int offset = 0;
		double u, v;
		for (int uu = 0; uu <= TILE_STEP_U; uu++) {
			u = uu / (double) TILE_STEP_U;
			for (int vv = 0; vv <= TILE_STEP_V; vv++) {
				v = vv / (double) TILE_STEP_V;
				vertices[offset++] = (float) (u - 0.5) * 24.0f;
				vertices[offset++] = (float) (v - 0.5) * 12.0f;
				vertices[offset++] = -3.0f;
				vertices[offset++] = 1.0f;
				vertices[offset++] = 1.0f;
				vertices[offset++] = 1.0f;
				vertices[offset++] = 1.0f;
				vertices[offset++] = (float) u;
				vertices[offset++] = (float) (1 - v * (double) TILE_STEP_V);
			}
		}
		return vertices;
	}

	@Override
	public void updateMatrix(final OpenGLRenderer renderer, final float[] modelMatrix, final float[] projectionMatrix) {
		if (renderer == null) {
			return;
		}
		// The caller's modelMatrix is ignored on purpose, so yaw and pitch never move the
		// background. Only the projection follows the caller.
		renderer.applyModelMatrix(mMatrixIdentify);
		renderer.applyProjectionMatrix(projectionMatrix);
	}

}
