/*
 * Builds and draws a textured sphere of radius 0.9 as a 181 by 181 grid of latitude and longitude
 * vertices. The constructor uploads the interleaved vertices and the triangle indices once. Each
 * draw sets the shader's object type uniform to 0, culls front faces and draws the indexed
 * triangles through the attribute handles given at construction.
 */
package com.bellatra.theta.movie;

import com.jalnevo.movie.PrimeShader;
import android.opengl.GLES20;

import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.VertexBufferObject;

public class Sphere {

    private static final int VERTEX_PARAM_SIZE = 3;

    private static final int TEXTURE_PARAM_OFFSET = 3 * Float.SIZE / Byte.SIZE;

    private static final int TEXTURE_PARAM_SIZE = 2;

    private static final int VERTEX_SIZE = VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE; // 5

    private static final int SPHERE_BUFFER_STRIDE = VERTEX_SIZE * Float.SIZE / Byte.SIZE;

    private static final int __DV = 180;

    private static final int __DU = 180;

    private final VertexBufferObject vertexBuffer;
    private final VertexBufferObject indexBuffer;
    private final int vertHandle;
    private final int uvHandle;

    public Sphere(int vertHandle, int uvHandle) throws OpenGLException {
        vertexBuffer = VertexBufferObject.newArray(Sphere.newVertices());

        indexBuffer = VertexBufferObject.newUnsignedElementArray(Sphere.newIndex());

        this.vertHandle = vertHandle;
        this.uvHandle = uvHandle;
    }

    public void draw(PrimeShader shader) {
        GLES20.glUniform1i(shader.getObjectTypeHandle(), 0);

        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        vertexBuffer.bind();
        GLES20.glVertexAttribPointer(uvHandle, Sphere.TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, false,
                Sphere.SPHERE_BUFFER_STRIDE, Sphere.TEXTURE_PARAM_OFFSET);
        GLES20.glVertexAttribPointer(vertHandle, Sphere.VERTEX_PARAM_SIZE, GLES20.GL_FLOAT, false,
                Sphere.SPHERE_BUFFER_STRIDE, 0);

        indexBuffer.bind();
        indexBuffer.drawTriangles();
        indexBuffer.unbind();

        vertexBuffer.unbind();
    }

    private static float[] newVertices() {
        final double radius = 0.9;
        // The grid has 181 x 181 = 32761 vertices, which keeps every index below the 32767 limit
        // of a signed short. A finer grid would overflow the short casts in newIndex.
        final float[] position = new float[(__DU + 1) * (__DV + 1) * VERTEX_SIZE];
        int count = 0;
        for (int i = 0; i <= Sphere.__DV; i++) {
            final double v = i / (double) Sphere.__DV;
            // v runs from 0 at the top pole (y = 0.9) to 1 at the bottom pole (y = -0.9). sin
            // scales the ring radius: it is 0 at both poles and 1 at v = 0.5.
            final double cos = StrictMath.cos(StrictMath.PI * v);
            final double sin = StrictMath.sin(StrictMath.PI * v);
            for (int j = 0; j <= Sphere.__DU; j++) {
                final double u = j / (double) Sphere.__DU;
                // The quarter-turn shift puts u = 0 at x = 0, z = -sin*radius, and u = 0.25 at
                // positive x. Each row starts and ends at the same point (u = 0 and u = 1). This
                // duplicated seam lets texture u run the full 0 to 1.
                final double angle = 2.0 * StrictMath.PI * u - StrictMath.PI / 2;

                position[count++] = (float) (StrictMath.cos(angle) * sin * radius);
                position[count++] = (float) (cos * radius);
                position[count++] = (float) (StrictMath.sin(angle) * sin * radius);
                position[count++] = (float) u;
                // Texture v is flipped, so the top pole samples v = 1.
                position[count++] = (float) (1.0f - v);
            }
        }

        return position;
    }

    private static short[] newIndex() {

        final short[] index = new short[6 * __DU * __DV];

        int count = 0;
        short j;
        for (short i = 0; i < Sphere.__DV; i++) {
            for (j = 0; j < Sphere.__DU; j++) {
                // Each row holds __DU + 1 = 181 vertices. The last cell, i = j = 179, uses indices
                // 32578, 32579, 32759 and 32760.
                final short ULState0 = (short) (j + i * (__DU + 1));
                final short ULState1 = (short) (ULState0 + 1);
                final short DRState0 = (short) (ULState0 + __DU + 1);
                final short DRState1 = (short) (DRState0 + 1);

                index[count++] = ULState0;
                index[count++] = ULState1;
                index[count++] = DRState0;

                index[count++] = DRState0;
                index[count++] = ULState1;
                index[count++] = DRState1;

            }
        }

        return index;
    }

}
