/*
 * Draws a bordered frame overlay as one four-vertex triangle strip. Its shape reaches a shader
 * through uniforms for size, corner radius, border width and border color. The shape comes from
 * mWipeType and the pixel height from setWipeRect; setWipeMoving switches between a thin white
 * border and a thicker colored one. The constructor uploads two vertex buffers that differ only in
 * their texture coordinates, and draw picks one by type.
 */
package com.bellatra.theta.movie;

import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.pelvilia.model.WipeType;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.VertexBufferObject;

public class WipeModel {
	
    private static final int VERTEX_PARAM_SIZE = 3;
	private static final int VERTEX_SIZE = VERTEX_PARAM_SIZE + 2; //2 for movie texture
	private static final int TEXTURE_PARAM_SIZE = 2;
	/**
	 * u follows the three position floats, 12 bytes in; a whole vertex is 20 bytes.
	 */
	private static final int TEXTURE_PARAM_OFFSET = VERTEX_PARAM_SIZE * Float.SIZE / Byte.SIZE;
	private static final int SPHERE_BUFFER_STRIDE = VERTEX_SIZE * Float.SIZE / Byte.SIZE;
	
	private final VertexBufferObject vertexBufferS;
	private final VertexBufferObject vertexBufferR;
	private final VertexBufferObject indexBuffer;
	private final int positionHandle;
	private final int texcoordHandle;
	private final int wipeSizeHandle;
	private final int cornerRadiusHandle;
	private final int borderWidthHandle;
	private final int borderColorHandle;
	
	private static final float WIPE_BORDER_WIDTH_NORMAL = 2.0f;
	private static final float WIPE_BORDER_WIDTH_MOVE = 6.0f;

	// RGB(220, 83, 169) normalized to 0..1
	private static final float[] WIPE_COLOR_MOVE = {
		0.8627451f,	
		0.3254902f,	
		0.6627451f,	
		1.0f
		};
	private static final float[] WIPE_COLOR_NORMAL = {
			1.0f,
			1.0f,
			1.0f,	
			1.0f
			};
	
	private float mWipeX;
	private float mWipeY;
	private float mWipeWidth;
	private float mWipeHeight;
	private boolean mIsWipeMoving;
	private WipeType mWipeType = WipeType.NONE;
	
	static final float kWipeVertexForSquare[] =  {   
		   -1.0f, -1.0f, 0.0f,    -1.0f, -1.0f,
		   -1.0f, 1.0f, 0.0f,     -1.0f, 1.0f,
		   1.0f, -1.0f, 0.0f,      1.0f, -1.0f,
		   1.0f, 1.0f, 0.0f,       1.0f, 1.0f,
		};

	static final float kWipeVertexFor3_2[] =  { 
		   -1.0f, -1.0f, 0.0f,     -1.5f, -1.0f,
		   -1.0f, 1.0f, 0.0f,      -1.5f, 1.0f,
		   1.0f, -1.0f, 0.0f,       1.5f, -1.0f,
		   1.0f, 1.0f, 0.0f,        1.5f, 1.0f,
		};
	
	/**
	 * Texture coordinates span -1 to 1 on both axes. The oval set below stretches x to -1.5 to
	 * 1.5, matching the 1.5 wipe width.
	 */
	static final float kWipeVertexForRound[] =  { 
		   -1.0f, -1.0f, 0.0f,        -1.0f, -1.0f,
		   -1.0f, 1.0f, 0.0f,         -1.0f, 1.0f,
		   1.0f, -1.0f, 0.0f,         1.0f, -1.0f,
		   1.0f, 1.0f, 0.0f,          1.0f, 1.0f,
		};

	static final float kWipeVertexForOval[] =  { 
		   -1.0f, -1.0f, 0.0f,        -1.5f, -1.0f,
		   -1.0f, 1.0f, 0.0f,         -1.5f, 1.0f,
		   1.0f, -1.0f, 0.0f,         1.5f, -1.0f,
		   1.0f, 1.0f, 0.0f,          1.5f, 1.0f,
		};
	
	/**
	 * Strip order 0,1,2,3 visits (-1,-1), (-1,1), (1,-1), (1,1), giving two triangles that cover
	 * the quad.
	 */
	static final short kWipeVertexIndex[] =  { 0, 1, 2, 3};




	
	public WipeModel(int positionHandle, int texcoordHandle, 
			int wipeSizeHandle, int cornerRadiusHandle,
			int borderWidthHandle, int borderColorHandle
			) throws OpenGLException 
	{
		vertexBufferS = VertexBufferObject.newArray(kWipeVertexForRound);
		vertexBufferR = VertexBufferObject.newArray(kWipeVertexForOval);
		indexBuffer = VertexBufferObject.newUnsignedElementArray(kWipeVertexIndex);
		
		this.positionHandle = positionHandle;
		this.texcoordHandle = texcoordHandle;
		this.wipeSizeHandle = wipeSizeHandle;
		this.cornerRadiusHandle = cornerRadiusHandle;
		this.borderWidthHandle = borderWidthHandle;
		this.borderColorHandle = borderColorHandle;
		
        setWipeMoving(false);

	}
	
	public void draw(WipeShader shader) 
	{
		float cornerRadius = 0.0f;
		float wipeWidth = 1.0f;
		float wipeHeight = 1.0f;
		// Switching on a null mWipeType throws NullPointerException, so setWipeType must not be
		// given null.
		switch(mWipeType) 
		{
		case SQUARE:
			wipeWidth = 1.0f;
			wipeHeight = 1.0f;
			cornerRadius = 16.0f;
			break;
		case RATIO32:
			wipeWidth = 1.5f;
			wipeHeight = 1.0f;
			cornerRadius = 16.0f;
			break;
		case OVAL:
			wipeWidth = 1.0f;
			wipeHeight = 1.0f;
			// With the radius equal to the height, the value sent to the shader becomes 1.0
			// whatever the height.
			cornerRadius = mWipeHeight;
			break;
		case ROUND:
			wipeWidth = 1.5f;
			wipeHeight = 1.0f;
			cornerRadius = mWipeHeight;
			break;
		case NONE:
		default:
			wipeWidth = 1.0f;
			wipeHeight = 1.0f;
			cornerRadius = 0.0f;
			break;
		}
		
		// Shaderのセット
		GLES20.glUniform1f(cornerRadiusHandle, cornerRadius/mWipeHeight);
        // Corner radius and border width are both divided by mWipeHeight. For a 160-pixel-high
        // square wipe the radius is 16 / 160 = 0.1, and the border is 2 * 16 / 160 = 0.2, or 0.6
        // while moving. setWipeRect must first be called with a nonzero height, since float
        // division by zero gives infinity or NaN instead of throwing.
        GLES20.glUniform2f(wipeSizeHandle, wipeWidth, wipeHeight);
		
        float[] color;
        float width;
		if( mIsWipeMoving )
		{
			color = WIPE_COLOR_MOVE;
			width = WIPE_BORDER_WIDTH_MOVE;
		}
		else
		{
			color = WIPE_COLOR_NORMAL;
			width = WIPE_BORDER_WIDTH_NORMAL;
		}
		GLES20.glUniform4f(borderColorHandle, color[0], color[1], color[2], color[3]);
        GLES20.glUniform1f(borderWidthHandle, width*16.0f / mWipeHeight);
		shader.setupOrthoMatrix();

		// 描画の実行
		VertexBufferObject vertexBuffer;
		// SQUARE and OVAL use the -1 to 1 texture coordinates; RATIO32, ROUND and NONE use the
		// stretched set.
		if( (mWipeType == WipeType.SQUARE) || (mWipeType == WipeType.OVAL) )
		{
			vertexBuffer = vertexBufferS;
		}
		else
		{
			vertexBuffer = vertexBufferR;
		}
		vertexBuffer.bind();
		// Enables its own attribute arrays before pointing them into the bound buffer.
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(positionHandle, VERTEX_PARAM_SIZE, GLES20.GL_FLOAT, false, SPHERE_BUFFER_STRIDE, 0);
		GLES20.glEnableVertexAttribArray(texcoordHandle);
		GLES20.glVertexAttribPointer(texcoordHandle, TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, false, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
		
		indexBuffer.bind();
		indexBuffer.drawElements(GLES20.GL_TRIANGLE_STRIP, 4, 0);

		indexBuffer.unbind();
		
		vertexBuffer.unbind();
	}
	
	public void setWipeRect(RectF rect) 
	{
	  mWipeX = rect.left;
	  mWipeY = rect.top;
	  mWipeWidth = rect.width();
	  mWipeHeight = rect.height();
	}
	
	public Rect getWipeRect() 
	{
	  // Each edge is truncated toward zero, so left 10.7 with width 100.5 gives left 10 and right
	  // 111.
	  return new Rect((int)mWipeX, (int)mWipeY, (int)(mWipeX+mWipeWidth), (int)(mWipeY+mWipeHeight));
	}

	public void setWipeType(WipeType wipeType) 
	{
		mWipeType = wipeType;
		if( mWipeType == WipeType.NONE )
		{
		}
	}
	public WipeType getWipeType() 
	{
		return mWipeType;
	}
	public void setWipeMoving(boolean isMoving)
	{
        mIsWipeMoving = isMoving;
	}
}
