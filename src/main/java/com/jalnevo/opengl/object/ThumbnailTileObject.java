/*
 * Draws one textured quad scaled to keep a thumbnail's aspect ratio within the viewport, with a
 * color whose four channels all equal a fading alpha. It overrides tileVertices() and numTile() so
 * TileObject builds a single quad, and keeps color in a separate colorVertices buffer that
 * prepare() closes and rebuilds every frame. The fade runs as in the background variant: doDraw()
 * counts frameCount down from 90, then prepare() subtracts fadeDuration each call. doDraw() uses
 * its own scale matrix, built from the viewport size given to onSurfaceChanged() and the thumbnail
 * size given to the constructor.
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

public class ThumbnailTileObject extends TileObject {

    protected static final int TEXTURE_PARAM_OFFSET = 12;
    private static final short uSegments = 1;
    private static final short vSegments = 1;
    private static final int TILE_BUFFER_STRIDE = (3 + 2) * 4;
    private VertexBufferObject colorVertices;
    private static final short NUM_TILE = 1;

    private int thumbnailWidth;
    private int thumbnailHeight;

    private int viewportWidth;
    private int viewportHeight;


    private float alpha = 1.0f;
    /**
     * This object's own view matrix, reset to identity and rescaled in every doDraw(). The
     * caller's viewMat is not used.
     */
    private float[] mMatrix = new float[16];

    private boolean startFade = false;
    private final float fadeDuration = 0.017f;

    /**
     * Frames doDraw() counts after setStartFade(true) before alpha starts dropping. resetAlpha()
     * restores it.
     */
    private int frameCount = 90;

    public ThumbnailTileObject(OpenGLRenderer renderer, Texture texture,
                               double vertical, double horizontal, int thumbnailWidth, int thumbnailHeight)
            throws IOException, OpenGLException {
        super(renderer, texture, vertical, horizontal);

        Log.i("ThumbRTile", "init");
        this.colorVertices = VertexBufferObject.newArray(alphaVertices(alpha));
        Arrays.fill(mMatrix, 0);
        // Read by doDraw() to compute the thumbnail's aspect ratio.
        this.thumbnailWidth =  thumbnailWidth;
        this.thumbnailHeight =  thumbnailHeight;
    }

    /**
     * Must be called before drawing, since doDraw() divides by these sizes. While both are 0, its
     * ratios are NaN.
     */
    public void onSurfaceChanged(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    @Override
    protected short numTile() {
        return NUM_TILE;
    }

    @Override
    protected float[] tileVertices() {
        Log.i("ThumbRTile", "tilevetices");
        // Four corners, i outer and j inner, so vertex index = 2i + j. This matches the 0-1-2 and
        // 2-1-3 triangles TileObject builds for one quad.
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
                    vertices[k++] = (float) (1.0f - vPercent * 1.0);
                }
            }
        }

        return vertices;
    }

    private float[] alphaVertices(float alpha) {
        // All four channels carry alpha, unlike the background's black-with-alpha color.
        float[] vertices = new float[NUM_TILE * (uSegments + 1) * (vSegments + 1) * COLOR_PARAM_SIZE];

        int k = 0;
        for (int layer_num = 0; layer_num < NUM_TILE; layer_num++) {
            for (int i = 0; i <= uSegments; i++) {
                for (int j = 0; j <= vSegments; j++) {
                    vertices[k++] = alpha;
                    vertices[k++] = alpha;
                    vertices[k++] = alpha;
                    vertices[k++] = alpha;
                }
            }
        }

        return vertices;
    }

    public void setAlpha(float a) {
        // Logs the value from before the update, then stores a with negatives clamped to 0.
        Log.i("ThumbTile", "setAlpha: " + alpha);
        alpha = a;
        if (alpha < 0f) {
            alpha = 0f;
        }
    }

    public void resetAlpha() {
        Log.i("ThumbTile", "resetAlpha");
        alpha = 1.0f;
        frameCount = 90;
    }

    public void setStartFade(boolean flag) {
        startFade = flag;
    }

    @Override
    protected void prepare() {
        if (renderer != null) renderer.applyTexture("u_Tex", texture);

        // Alpha drops only after the 90-frame countdown ends, by fadeDuration per call, and snaps
        // to 0 instead of going negative.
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
            // Rebuilt every frame so the color buffer carries the current alpha; the old buffer is
            // closed first, so its GL storage is not left behind.
            colorVertices.close();
            colorVertices = VertexBufferObject.newArray(alphaVertices(alpha));
        } catch (OpenGLException e) {
            e.printStackTrace();
        }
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

        Matrix.setIdentityM(mMatrix, 0);
        // Landscape or square viewport. For 1920×1080 with a 1920×1080 thumbnail, both ratios are
        // about 1.78, so multipleRatio = 2 ≥ 1.78 and the scale is (2, 2). A 4:3 thumbnail gives
        // 1.33 / 1.78 · 2 = 1.5, so the scale is (1.5, 2).
        if (viewportWidth >= viewportHeight) {
            float viewportRatio = (float) viewportWidth / (float) viewportHeight;
            float thumbnailRatio = (float) thumbnailWidth / (float) thumbnailHeight;
            float multipleRatio = thumbnailRatio / viewportRatio * 2.0f;
            if (multipleRatio >= viewportRatio) {
                Matrix.scaleM(mMatrix, 0, 2.0f, multipleRatio, 1.0f);
            } else {
                Matrix.scaleM(mMatrix, 0, multipleRatio, 2.0f, 1.0f);
            }
        } else {
            // Portrait viewport, using height/width ratios. For 1080×1920 with a 1920×1080
            // thumbnail: viewportRatio ≈ 1.78, thumbnailRatio = 0.5625 and multipleRatio ≈ 0.63.
            // Since 1.78 ≥ 0.63, the scale is (2, 0.63).
            float viewportRatio = (float) viewportHeight / (float) viewportWidth;
            float thumbnailRatio = (float) thumbnailHeight / (float) thumbnailWidth;
            float multipleRatio = thumbnailRatio / viewportRatio * 2.0f;
            if (viewportRatio >= multipleRatio) {
                Matrix.scaleM(mMatrix, 0, 2.0f, multipleRatio, 1.0f);
            } else {
                Matrix.scaleM(mMatrix, 0, multipleRatio, 2.0f, 1.0f);
            }
        }

        // frameCount stops at 0. From then on, prepare() lowers alpha.
        if(startFade) {
            if (frameCount > 0) {
                frameCount--;
            }
        }

        // mMatrix takes the place of viewMat. The base applies the tilt rotations to it in place,
        // then draws.
        super.doDraw(width, height, mMatrix, projMat);

        // The base unbinds only the tile buffers, so the separate color buffer is unbound here.
        colorVertices.unbind();
    }
}
