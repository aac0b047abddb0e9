/*
 * Draws one textured quad as a background whose color is black with a variable alpha, and fades
 * that alpha out on request. It reuses TileObject's constructor, index builder and draw path,
 * overriding tileVertices() and numTile() so the base builds a single quad with no color field.
 * Color lives instead in a separate colorVertices buffer, which prepare() rebuilds each frame from
 * the current alpha. After setStartFade(true), doDraw() counts frameCount down from 90; once it
 * reaches 0, each prepare() lowers alpha by fadeDuration.
 */
package com.jalnevo.opengl.object;

import android.opengl.Matrix;
import android.util.Log;

import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.opengl.Texture;
import com.jalnevo.opengl.VertexBufferObject;

import java.io.IOException;
import java.util.Arrays;

public class ThumbnailBackgroundObject extends TileObject {

    protected static final int TEXTURE_PARAM_OFFSET = 12;
    private static final short uSegments = 1;
    private static final short vSegments = 1;
    /**
     * 5 floats per vertex, position then UV. Color comes from colorVertices instead.
     */
    private static final int TILE_BUFFER_STRIDE = (3 + 2) * 4;
    protected VertexBufferObject colorVertices;
    private static final short NUM_TILE = 1;

    private int viewportWidth;
    private int viewportHeight;

    private int thumbnailWidth;
    private int thumbnailHeight;


    private float alpha = 1.0f;
    float[] mMatrix = new float[16];

    private boolean startFade = false;
    /**
     * Alpha lost per prepare() once the countdown ends. From 1.0 it reaches 0 after about 59
     * calls, with the last step clamped.
     */
    private final float fadeDuration = 0.017f;

    /**
     * Frames doDraw() counts after the fade starts before alpha begins to drop. resetAlpha() puts
     * it back to 90.
     */
    private int frameCount = 90;

    public ThumbnailBackgroundObject(OpenGLRenderer renderer, Texture texture,
                               double vertical, double horizontal, int thumbnailWidth, int thumbnailHeight)
            throws IOException, OpenGLException {
        super(renderer, texture, vertical, horizontal);

        Log.i("ThumbBackgroundObject", "init");
        // alpha already holds 1.0 here, because field initializers run once the super constructor
        // returns.
        this.colorVertices = VertexBufferObject.newArray(alphaVertices(alpha));
        Arrays.fill(mMatrix, 0);
    }


    public void setStartFade(boolean flag) {
        this.startFade = flag;
    }

    @Override
    protected short numTile() {
        return NUM_TILE;
    }

    @Override
    protected float[] tileVertices() {
        Log.i("ThumbRTile", "tilevetices");
        // 1 · 2 · 2 · 5 = 20 floats for four corners, i outer and j inner, so vertex index = 2i +
        // j.
        float[] vertices = new float[NUM_TILE * (uSegments + 1) * (vSegments + 1) * (TILE_BUFFER_STRIDE / 4)];
        int k = 0;
        for (int layer_num = 0; layer_num < NUM_TILE; layer_num++) {
            for (int i = 0; i <= uSegments; i++) {
                double uPercent = i / (double) uSegments;

                for (int j = 0; j <= vSegments; j++) {
                    double vPercent = j / (double) vSegments;

                    // point
                    vertices[k++] = (float) (uPercent - 0.5) ;
                    vertices[k++] = (float) (vPercent - 0.5) ;
                    vertices[k++] = (float) -1.0;

                    // texture
                    vertices[k++] = (float) uPercent;
                    // t = 1 − v, so the corners at y = −0.5 take t = 1 and those at y = 0.5 take t
                    // = 0.
                    vertices[k++] = (float) (1.0f - vPercent * 1.0);
                }
            }
        }

        return vertices;
    }

    private float[] alphaVertices(float alpha) {
        // One RGBA entry per corner: RGB stays 0 and only alpha carries the fade value.
        float[] vertices = new float[NUM_TILE * (uSegments + 1) * (vSegments + 1) * COLOR_PARAM_SIZE];

        int k = 0;
        for (int layer_num = 0; layer_num < NUM_TILE; layer_num++) {
            for (int i = 0; i <= uSegments; i++) {
                for (int j = 0; j <= vSegments; j++) {
                    vertices[k++] = (float) 0;
                    vertices[k++] = (float) 0;
                    vertices[k++] = (float) 0;
                    vertices[k++] = alpha;
                }
            }
        }

        return vertices;
    }

    public void setAlpha(float a) {
        alpha = a;
        Log.i("ThumbTile", "setAlpha: " + alpha);
        // Negative values clamp to 0. Nothing caps values above 1.
        if (alpha < 0f) {
            alpha = 0f;
        }
    }

    public void resetAlpha() {
        Log.i("ThumbTile", "resetAlpha");
        alpha = 1.0f;
        frameCount = 90;
    }

    @Override
    protected void prepare() {
        if (renderer != null) renderer.applyTexture("u_Tex", texture);

        // Alpha drops only once startFade is set and doDraw() has counted frameCount down to 0.
        // Below one step it snaps to 0, so it never goes negative.
        if (startFade) {
            if (frameCount == 0) {
                if (alpha < fadeDuration) {
                    alpha = 0;
                } else {
                    alpha -= fadeDuration;
                }
            }
        }
        try {
            colorVertices = VertexBufferObject.newArray(alphaVertices(alpha));
        } catch (OpenGLException e) {
            e.printStackTrace();
        }
        // The color attribute is declared while colorVertices is bound, with stride and offset 0
        // for its packed RGBA. tileVertices is bound afterwards for the UV and position
        // attributes.
        colorVertices.bind();
        if (renderer != null)
            renderer.setColorBufferAttibute("a_Color", COLOR_PARAM_SIZE, 0, 0);
        tileVertices.bind();
        if (renderer != null)
            renderer.setUVBufferAttribute("a_UV", TEXTURE_PARAM_SIZE, TILE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
        if (renderer != null)
            renderer.setVertexBufferAttibute("a_Position", VERTEX_PARAM_SIZE, TILE_BUFFER_STRIDE, 0);

    }

    @Override
    protected void doDraw(int width, int height, float[] viewMat, float[] projMat) {

        if(startFade) {
            if (frameCount > 0) {
                frameCount--;
            }
        }

        // Scales the caller's viewMat in place; the base then rotates it and uploads the matrices.
        Matrix.scaleM(viewMat,0,2.0f,2.0f,1.0f);

        super.doDraw(width, height, viewMat, projMat);
    }
}
