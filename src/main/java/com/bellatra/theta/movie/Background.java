/*
 * Builds a single flat textured quad for drawing behind other content. It holds four interleaved
 * vertices, each with x, y, z followed by u, v, and six indices forming two triangles, all
 * uploaded to GPU buffers once in the constructor. enableTexture points the shader's background
 * sampler at a texture and sets its object-type uniform to 1; draw binds both buffers, sets the
 * attribute pointers and draws the triangles.
 */
package com.bellatra.theta.movie;

import com.jalnevo.movie.PrimeShader;
import static android.opengl.GLES20.GL_CULL_FACE;
import static android.opengl.GLES20.GL_FLOAT;
import static android.opengl.GLES20.GL_FRONT;
import static android.opengl.GLES20.glCullFace;
import static android.opengl.GLES20.glEnable;
import static android.opengl.GLES20.glUniform1i;
import static android.opengl.GLES20.glVertexAttribPointer;

import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.Texture;
import com.jalnevo.opengl.VertexBufferObject;

public class Background {

    private final VertexBufferObject vertexBuffer;
    private final VertexBufferObject indexBuffer;
    private final int uvHandle;
    private final int vertHandle;

    /**
     * Six indices for each cell of the quad grid: two triangles of three indices each.
     */
    protected final static int INDEX_PARAM_SIZE = 2 * 3;
    private final static int VERTEX_PARAM_SIZE = 3;
    private final static int TEXTURE_PARAM_SIZE = 2;
    private final static int VERTEX_SIZE = 5;
    /**
     * The texture coordinates start 12 bytes (three floats) into each vertex.
     */
    private final static int TEXTURE_PARAM_OFFSET = VERTEX_PARAM_SIZE * 4;
    /**
     * Each vertex is 20 bytes (five floats); both attribute pointers use this stride.
     */
    private final static int SPHERE_BUFFER_STRIDE = VERTEX_SIZE * 4;
    private static final int DU = 1;
    private static final int DV = 1;

    public Background(int vertHandle, int uvHandle) throws OpenGLException {
        this.vertexBuffer = VertexBufferObject.newArray(newVertices());
        this.indexBuffer = VertexBufferObject.newUnsignedElementArray(newIndex());
        this.vertHandle = vertHandle;
        this.uvHandle = uvHandle;
    }

    public void enableTexture(PrimeShader backgroundShader, Texture texture) {
        // glUniform sets values on the program currently in use, so backgroundShader's program
        // must already be active.
        glUniform1i(backgroundShader.getObjectTypeHandle(), 1);
        final int location = backgroundShader.getBackgroundTextureHandle();
        texture.active();
        glUniform1i(location, texture.getSamplerId());
    }

    // 必要な頂点数を渡してます
    private static float[] newVertices() {
        int i = 0;
        float[] vertices = new float[VERTEX_SIZE * ((DU + 1) * (DV + 1))];
        // The loops run over fixed bounds 0..1, giving vertices 0:(-24,12) tex(0,1), 1:(-24,-12)
        // tex(0,0), 2:(24,12) tex(1,1), 3:(24,-12) tex(1,0), all at z=3.
        for (int u = 0; u <= 1; u++) {
            final double du = u / (double)DU;
            for (int v = 1; v >= 0; v--) {
                final double dv = v / (double)DV;
                vertices[i++] = (float) (du - 0.5) * 48; 		//x
                vertices[i++] =(float) (dv - 0.5) * 24;	//y
                vertices[i++] =3;		//z
                vertices[i++] = (float)du;			//tx
                vertices[i++] = (float)dv;			//ty
            }
        }
        return vertices;
    }

    private static short[] newIndex() {
        int i = 0;
        // The array has room for exactly one cell, 6 entries.
        short[] indices = new short[INDEX_PARAM_SIZE * (0 + 1) * (0 + 1)];
        // With DU and DV both 1, one pass runs with dv=0, giving indices 0,1,2 and 2,1,3, which
        // are the two triangles spanning the four vertices.
        for (short u = 0; u < DU; u++) {
            final short du = (short)(u * 2);
            for (short v = 0; v < DV; v++) {
                final int dv = du + v;
                final short i00 = (short)(dv + 0);
                final short i01 = (short)(dv + 1);
                final short i11 = (short)((dv + 1) + 1);
                indices[i++] = i00;
                indices[i++] = i01;
                indices[i++] = i11;
                indices[i++] = i11;
                indices[i++] = i01;
                indices[i++] = (short)(i01 + 1 + 1);
            }
        }
        return indices;
    }

    public void draw() {
        // 複数のバッファを転送するためストライドが発生
        glCullFace(GL_FRONT);
        glEnable(GL_CULL_FACE);
        vertexBuffer.bind();
        // The attribute arrays must already be enabled by the caller, since this method never
        // calls glEnableVertexAttribArray.
        glVertexAttribPointer(uvHandle, TEXTURE_PARAM_SIZE, GL_FLOAT, false,
                SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);

        glVertexAttribPointer(vertHandle, VERTEX_PARAM_SIZE, GL_FLOAT, false, SPHERE_BUFFER_STRIDE, 0);
        indexBuffer.bind();
        indexBuffer.drawTriangles();
        indexBuffer.unbind();
        vertexBuffer.unbind();
    }
}
