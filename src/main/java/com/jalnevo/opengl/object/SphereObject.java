/*
 * Builds a textured sphere mesh once per instance and draws it as indexed triangles. The
 * constructor fills one interleaved vertex buffer (position, color, UV) over a 180 × 180
 * latitude/longitude grid, plus a matching short index buffer. prepare() applies the texture,
 * binds the vertex buffer and points a_Position, a_Color and a_UV into it. doDraw() rotates the
 * view by the tilt angles, uploads the matrices, culls front faces, draws through the index
 * buffer, then unbinds both buffers. After release() closes both buffers, prepare() and doDraw()
 * return at once.
 */
package com.jalnevo.opengl.object;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.opengl.Texture;
import com.jalnevo.opengl.VertexBufferObject;
import com.jalnevo.util.Vector3;

import java.io.IOException;

public class SphereObject extends BaseObject {

    /**
     * Static, so sphereVertices() reads the value passed to the latest constructor, and every
     * instance shares it.
     */
    protected static double radius = 1.0d;
    private static final short uSegments = 180;
    private static final short vSegments = 180;
    /**
     * Every vertex gets this opaque white RGBA.
     */
    private static float[] color = {1.0f, 1.0f, 1.0f, 1.0f};
    // size of vertices -> 181 * 181 * (3 + 4 + 2) = 294849
    // size of indices -> 180 * 180 * 2 *3 = 194400

    private double elevationAngle = 0f;
    private double horizontalAngle = 0f;

    /**
     * 36 bytes per vertex: 3 position, 4 color and 2 UV floats. Color starts after 3 floats (12
     * bytes) and UV after 7 (28 bytes).
     */
    private static final int SPHERE_BUFFER_STRIDE = (3 + 4 + 2) * 4;
    private static final int COLOR_PARAM_OFFSET = 12;
    private static final int TEXTURE_PARAM_OFFSET = 28;

    private VertexBufferObject sphereVertices;
    private VertexBufferObject sphereIndices;
    private OpenGLRenderer renderer = null;

    public SphereObject(OpenGLRenderer renderer, Texture texture,
                        double elevationAngle, double horizontalAngle)
            throws IOException, OpenGLException {
        this(renderer, texture, elevationAngle, horizontalAngle, 1.0d);
    }

    public SphereObject(OpenGLRenderer renderer, Texture texture,
                        double elevationAngle, double horizontalAngle, double r)
            throws IOException, OpenGLException {
        this.renderer = renderer;
        this.elevationAngle = elevationAngle;
        this.horizontalAngle = horizontalAngle;
        // Must be set before sphereVertices() runs, because that static builder reads the static
        // radius.
        radius = r;
        this.sphereVertices = VertexBufferObject.newArray(sphereVertices());
        this.sphereIndices = VertexBufferObject.newUnsignedElementArray(sphereIndices());
        this.texture = texture;
    }

    private static float[] sphereVertices() {
        int k = 0;
        // The grid is 181 × 181 points, with one extra column and one extra row. This gives the
        // seam and both poles their own vertices, with u or v equal to 1.
        float[] spherical = new float[(uSegments + 1) * (vSegments + 1) * (SPHERE_BUFFER_STRIDE / 4)];
        for (int j = 0; j <= vSegments; j++) {
            double vPercent = j / (double) vSegments;
            // phi runs from 0 at j = 0 to π at j = 180. So y = cos(phi) · radius goes from +radius
            // in the first row to −radius in the last.
            double phi = vPercent * Math.PI;
            double sinPhi = StrictMath.sin(phi);
            double cosPhi = StrictMath.cos(phi);
            for (int i = 0; i <= uSegments; i++) {
                double uPercent = i / (double) uSegments;
                // theta starts at −π/2, so for i = 0 cos is 0 and sin is −1, putting the first
                // column at x = 0, z = −sinPhi · radius. i = 180 comes back to that same point,
                // which closes the seam.
                double theta = (uPercent * Math.PI * 2.0) - Math.PI / 2.0;

                // point
                spherical[k++] = (float) (StrictMath.cos(theta) * sinPhi * radius);
                spherical[k++] = (float) (cosPhi * radius);
                spherical[k++] = (float) (StrictMath.sin(theta) * sinPhi * radius);

                // color
                spherical[k++] = color[0];
                spherical[k++] = color[1];
                spherical[k++] = color[2];
                spherical[k++] = color[3];

                // texture
                spherical[k++] = (float) (uPercent * 1.0);
                spherical[k++] = (float) vPercent ;
            }
        }
        return spherical;
    }

    private static short[] sphereIndices() {
        int k = 0;
        // Six indices are written per quad (two triangles). The largest, for j = i = 179, is 32399
        // + 180 + 181 = 32760, which still fits in a short.
        short[] indices = new short[uSegments * vSegments * INDEX_PARAM_SIZE];
        for (short j = 0; j < vSegments; j++) {
            // Row j starts at vertex j · 181, matching the j-outer, i-inner order in
            // sphereVertices().
            short jbase = (short) (j * (uSegments + 1));

            for (short i = 0; i < uSegments; i++) {
                short a = (short) (jbase + i);
                short b = (short) (jbase + i + 1);
                // c is the vertex under a in the next row. The quad is split into triangles a-b-c
                // and c-b-(b + 181).
                short c = (short) (a + uSegments + 1);
                indices[k++] = a;
                indices[k++] = b;
                indices[k++] = c;
                indices[k++] = c;
                indices[k++] = b;
                indices[k++] = (short) (b + uSegments + 1);
            }
        }

        return indices;
    }

    @Override
    protected void prepare() {
        // After release() both buffers are null, so nothing is bound or pointed at.
        if (sphereVertices == null || sphereIndices == null) return;

        if (renderer != null) renderer.applyTexture("u_Tex", texture);
        // The attribute pointers below are set while the interleaved buffer is bound. It stays
        // bound until doDraw() unbinds it.
        sphereVertices.bind();
        if (renderer != null)
            renderer.setUVBufferAttribute("a_UV", TEXTURE_PARAM_SIZE, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
        if (renderer != null)
            renderer.setVertexBufferAttibute("a_Position", VERTEX_PARAM_SIZE, SPHERE_BUFFER_STRIDE, 0);
        if (renderer != null)
            renderer.setColorBufferAttibute("a_Color", COLOR_PARAM_SIZE, SPHERE_BUFFER_STRIDE, COLOR_PARAM_OFFSET);
    }

    @Override
    protected void doDraw(int width, int height, float[] viewMat, float[] projMat) {
        if (sphereVertices == null || sphereIndices == null) return;

        // rotateM changes the caller's viewMat in place: first a rotation about X by minus the
        // elevation, then about Z by the horizontal angle.
        Matrix.rotateM(viewMat, 0, -(float)elevationAngle, 1, 0, 0);
        Matrix.rotateM(viewMat, 0, (float)horizontalAngle, 0, 0, 1);
        if (renderer != null) updateMatrix(renderer, viewMat, projMat);

        // Front-facing triangles are discarded, so only back-facing ones are rasterized.
        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        if (renderer != null) renderer.resize(width, height);

        sphereIndices.bind();
        sphereIndices.drawTriangles();
        sphereIndices.unbind();

        sphereVertices.unbind();
    }

    @Override
    public void setTiltAngle(double vec, double rot) {
        elevationAngle = vec;
        horizontalAngle = rot;
    }

    public Vector3 getPos(int width, int height, int x, int y, double fovy) {
        // aspectRatio here is four times width/height. Example: width = height = 100, fovy = π/2,
        // x = 50, y = 0 gives dx = 4 · 1 / 100 = 0.04, xp = 2, yp = 0 and z = 8 / 8 = 1, so the
        // result is (1, 0, 0).
        double aspectRatio = (double) width / height * 4.0;
        double dy = 4.0 * Math.tan(fovy / 2.0) / (double)height;
        double dx = aspectRatio * Math.tan(fovy / 2.0) / (double)width;
        double yp = dy * (double)y;
        double xp = dx * (double)x;
        double desDistance = 4.0;
        // When x is 0, xp is 0, so z is 0, and the divisions by xp below make y_vec and z_vec NaN.
        double z = xp * desDistance / (xp * xp + yp * yp + 4.0);
        double x_vec = z;
        double y_vec = yp / xp * x_vec;
        double z_vec = (2.0 * x_vec / xp) - 1.0;

        return new Vector3(x_vec, y_vec, z_vec);
    }

    @Override
    public void release() {
        // Null checks let a second call pass with no effect, and later prepare() and doDraw()
        // calls do nothing.
        super.release();

        if (sphereIndices != null) {
            sphereIndices.close();
            sphereIndices = null;
        }
        if (sphereVertices != null) {
            sphereVertices.close();
            sphereVertices = null;
        }
        texture = null;
        renderer = null;
    }



}
