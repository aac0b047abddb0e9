/*
 * Draws a polyline through a flat list of xyz points as a single GL line strip in one colour.
 * setLinePoint and setColor only record data and close any existing GL buffers. draw rebuilds the
 * buffers lazily through makeObject when they are missing, then binds the interleaved position and
 * colour attributes and issues the strip.
 */
package com.jalnevo.opengl.object;

import android.graphics.Color;
import android.opengl.GLES20;

import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.opengl.VertexBufferObject;

public class LineObject {
	private static float LINE_WIDTH = 5.0f;
	private static float color[] = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };

	protected VertexBufferObject mLine;
	protected VertexBufferObject mLineIndex;
	protected float[] mLinePointList;
	protected short[] mLineIndexList;

	protected int mColor = Color.BLUE;

	public LineObject() {
	}

	/**
	 * 描画色を指定する
	 * @param color 描画色
	 */
	public void setColor(int color) {
		mColor = color;
		if(mLine != null) {
			mLine.close();
			mLine = null;
		}

		if(mLineIndex != null) {
			mLineIndex.close();
			mLineIndex = null;
		}
	}

	public void setLinePoint(float[] point) {
		mLinePointList = point;
		// One index per whole xyz triple, numbered 0..n-1. For example, 7 floats give 2 points;
		// the leftover float is ignored.
		short[] indexList = new short[mLinePointList.length / 3];
		for (short i = 0; i < indexList.length; i++) {
			indexList[i] = i;
		}
		this.mLineIndexList = indexList;

		// Closing here forces draw to rebuild both buffers from the new points on its next call.
		if(mLine != null) {
			mLine.close();
			mLine = null;
		}

		if(mLineIndex != null) {
			mLineIndex.close();
			mLineIndex = null;
		}
	}

	public void makeObject() {
		if (mLinePointList == null) {
			return;
		}

		if (mLinePointList.length < 2) {
			return;
		}

		try {
			mLineIndex = VertexBufferObject.newUnsignedElementArray(mLineIndexList);

			float r = Color.red(mColor) / 255.0f;
			float g = Color.green(mColor) / 255.0f;
			float b = Color.blue(mColor) / 255.0f;
			float a = Color.alpha(mColor) / 255.0f;

			// Seven floats per point (xyz then RGBA), a 28-byte stride with colour at byte 12, as
			// draw declares.
			float line[] = new float[7 * mLineIndexList.length];

			for (int i = 0; i < mLineIndexList.length; i++) {
				line[i * 7] = mLinePointList[i * 3];
				line[i * 7 + 1] = mLinePointList[i * 3 + 1];
				line[i * 7 + 2] = mLinePointList[i * 3 + 2];

				line[i * 7 + 3] = r;
				line[i * 7 + 4] = g;
				line[i * 7 + 5] = b;
				line[i * 7 + 6] = a;
			}

			mLine = VertexBufferObject.newArray(line);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void draw(final OpenGLRenderer renderer) {
		if (mLinePointList == null) {
			return;
		}
		if (mLinePointList.length < 2) {
			return;
		}

		// Buffers are created here on the first draw, or after setColor or setLinePoint has closed
		// them.
		if (mLine == null) {
			makeObject();
		}

		int VERTEX_PARAM_SIZE = 3;
		int COLOR_PARAM_SIZE = 4;
		int LINE_BUFFER_STRIDE = VERTEX_PARAM_SIZE * Float.SIZE / 8 + COLOR_PARAM_SIZE * Float.SIZE / 8;
		int COLOR_PARAM_OFFSET = VERTEX_PARAM_SIZE * Float.SIZE / 8;
		GLES20.glLineWidth(LINE_WIDTH);
		mLine.bind();
		renderer.setVertexBufferAttibute("a_Position", VERTEX_PARAM_SIZE, LINE_BUFFER_STRIDE, 0);
		renderer.setColorBufferAttibute("a_Color", COLOR_PARAM_SIZE, LINE_BUFFER_STRIDE, COLOR_PARAM_OFFSET);

		mLineIndex.bind();
		// Connects the points in list order. For example, three points give two joined segments.
		mLineIndex.drawElements(GLES20.GL_LINE_STRIP, mLineIndexList.length, 0);
		mLineIndex.unbind();
		mLine.unbind();
	}

	public void release() {
		if (mLineIndex != null) {
			mLineIndex.close();
			mLineIndex = null;
		}
		if (mLine != null) {
			mLine.close();
			mLine = null;
		}
	}
}
