/*
 * Builds a UV sphere mesh of 81 by 41 vertices once, on the first prepare that has both a shader
 * and a texture, uploads it to vertex and index buffers, and draws it from the inside with the
 * bitmap as texture. prepare attaches the shader, binds the texture and the vertex buffer and sets
 * the attribute layout. doDraw then sets the projection from the sight position's camera angle,
 * builds the model matrix from its pitch, yaw and camera z plus the stored tilt, and draws the
 * indexed triangles. The vertex buffer bound in prepare stays bound until doDraw unbinds it, so
 * the two must run in that order.
 */
package api.ricoh.sv_glcore.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import api.ricoh.sv_glcore.GLESutil;
import api.ricoh.sv_glcore.OpenGLException;
import api.ricoh.sv_glcore.R;
import api.ricoh.sv_glcore.ShaderProgram;
import api.ricoh.sv_glcore.SightPosition;
import api.ricoh.sv_glcore.VertexBufferObject;

import java.io.IOException;

/**
 * An equirectangular image on a sphere of radius 0.9, seen from inside through the sight
 * position; the tilt of the camera (pitch and roll, degrees) is undone when drawing. Needs a
 * current GL context.
 */
public class SphereModel extends BaseModel {
    private static final int VSH_FILE_ID = R.raw.sphereview_vsh;
    private static final int FSH_FILE_ID = R.raw.sphereview_fsh;

    /**
     * 80 columns and 40 rows of cells give (80+1)·(40+1) = 3321 vertices; indices are shorts, so
     * the vertex count must stay below 32768.
     */
    private static final short U_DIVISIONS = 80;
    private static final short V_DIVISIONS = 40;
    private static final float SPHERE_RADIUS = 0.9f;
    private static final int SPHERE_BUFFER_STRIDE = 20;    // 4 * (3 vertex + 2 texture)
    private static final int TEXTURE_PARAM_OFFSET = 12;    // after the 3 position floats

    protected SightPosition sightPosition;
    private VertexBufferObject sphereVertices;
    private VertexBufferObject sphereIndices;
    /**
     * Camera tilt in degrees, undone in doDraw; it stays zero when the no-argument constructor is
     * used.
     */
    private double pitchAngle;
    private double rollAngle;

    /**
     * A model without a texture yet; the subclass sets one.
     */
    public SphereModel() {
    }

    public SphereModel(Bitmap bitmap, double pitchAngle, double rollAngle) {
        this.pitchAngle = pitchAngle;
        this.rollAngle = rollAngle;
        // The texture is created on unit GL_TEXTURE0 here, so the GL context must be current when
        // this constructor runs.
        this.texture = createTexture(bitmap, GLES20.GL_TEXTURE0);
    }

    /**
     * Enables the two vertex attributes and four uniforms that prepare and doDraw set.
     */
    public ShaderProgram buildShaders(Context context) throws IOException, OpenGLException {
        final ShaderProgram shader = new ShaderProgram(context, new int[]{VSH_FILE_ID}, new int[]{FSH_FILE_ID});
        shader.enableAttribHandle(THETAX_POSITION);
        shader.enableAttribHandle(THETAX_UV);
        shader.enableUniformHandle(MODEL_MATRIX);
        shader.enableUniformHandle(PROJECTION_MATRIX);
        shader.enableUniformHandle(TEXTURE);
        shader.enableUniformHandle(FLIP_VERTICAL);
        return shader;
    }

    /**
     * Must be set before anything is drawn; doDraw reads the camera angle, camera z, pitch and yaw
     * from this object on every frame.
     */
    public void setCameraAndAngle(SightPosition sightPosition) {
        this.sightPosition = sightPosition;
    }

    @Override
    public void setTiltAngle(double pitchAngle, double rollAngle) {
        this.pitchAngle = pitchAngle;
        this.rollAngle = rollAngle;
    }

    @Override
    public void prepare(ShaderProgram shader) {
        // Nothing is set up until both a shader and a texture exist, which matters when a subclass
        // sets the texture later.
        if (shader == null || texture == null) {
            return;
        }
        // The mesh is built once and then reused; if creating a buffer fails, the error is printed
        // and this frame's setup is skipped.
        if (sphereVertices == null) {
            try {
                sphereVertices = VertexBufferObject.newArray(sphereVertices());
                sphereIndices = VertexBufferObject.newUnsignedElementArray(sphereIndices());
            } catch (OpenGLException e) {
                e.printStackTrace();
                return;
            }
        }
        shader.attach();
        texture.active();
        shader.setUniform(TEXTURE, texture.getSamplerId());
        // The vertex buffer is bound before the attribute pointers are set so that they read from
        // it: each 20-byte vertex holds its position at byte 0 and u, v at byte 12.
        sphereVertices.bind();
        shader.setAttribute(THETAX_UV, TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
        shader.setAttribute(THETAX_POSITION, VERTEX_PARAM_SIZE, GLES20.GL_FLOAT, SPHERE_BUFFER_STRIDE, 0);
        shader.setUniform(FLIP_VERTICAL, flipVertical);
    }

    @Override
    public void doDraw(final ShaderProgram shader, final int width, final int height) {
        // Without the index buffer or a sight position (setCameraAndAngle not yet called), nothing
        // is drawn.
        if (shader == null || sphereIndices == null || sightPosition == null) {
            return;
        }
        Matrix.setIdentityM(pMatrix, 0);
        // The aspect ratio is width / height in float, so 1080 by 1920 gives 0.5625.
        GLESutil.gluPerspective(pMatrix, sightPosition.getCameraAngle(), (float) width / height, NearZ, FarZ);

        Matrix.setIdentityM(mMatrix, 0);
        // rotateM multiplies on the right, so a vertex gets the last rotation first: roll about z,
        // then the undone pitch about x, then a half-turn about y, then the sight's yaw and pitch,
        // and finally the move by camera z.
        Matrix.translateM(mMatrix, 0, 0, 0, sightPosition.getCameraZ());
        Matrix.rotateM(mMatrix, 0, sightPosition.getPitch(), 1, 0, 0);
        Matrix.rotateM(mMatrix, 0, sightPosition.getYaw(), 0, 1, 0);
        // Math.toDegrees(-π) is -180°, a half-turn about y.
        Matrix.rotateM(mMatrix, 0, (float) Math.toDegrees(-Math.PI), 0, 1, 0);
        Matrix.rotateM(mMatrix, 0, (float) -pitchAngle, 1, 0, 0);
        Matrix.rotateM(mMatrix, 0, (float) rollAngle, 0, 0, 1);
        updateMatrix(shader);

        // Seen from outside the sphere the triangles wind counter-clockwise, so with
        // counter-clockwise front faces, culling the front leaves the inner surface that the
        // viewer sees.
        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        sphereIndices.bind();
        sphereIndices.drawTriangles();
        // Both buffers are unbound after drawing, including the vertex buffer that prepare left
        // bound.
        sphereIndices.unbind();
        sphereVertices.unbind();
    }

    /**
     * Draws the current view into a square of the given side and reads it back (rows in image
     * order, so the drawing is flipped vertically).
     */
    public Bitmap createCaptureData(ShaderProgram shader, int squareSize) {
        // The flip is switched on only for this draw and off again afterwards, so on-screen
        // drawing is unaffected; the viewport is left at the square size.
        setFlipVertical(true);
        GLES20.glViewport(0, 0, squareSize, squareSize);
        GLESutil.clearView();
        draw(shader, squareSize, squareSize);
        capture(squareSize, squareSize);
        // Cleared again so the capture square does not stay in the framebuffer.
        GLESutil.clearView();
        setFlipVertical(false);
        return getImage();
    }

    public void releaseTexture() {
        if (texture != null) {
            texture.release();
        }
    }

    /**
     * x, y, z, u, v per vertex; row 0 is the top pole, u = 0 lies on -Z.
     */
    private static float[] sphereVertices() {
        // Each row repeats its first position at i = 80 with u = 1, forming a seam column so the
        // texture runs from 0 to 1 without wrapping back; 41 rows × 81 × 5 = 16605 floats.
        final float[] vertices = new float[(U_DIVISIONS + 1) * (V_DIVISIONS + 1) * 5];
        int index = 0;
        for (int j = 0; j <= V_DIVISIONS; j++) {
            final double v = j / (double) V_DIVISIONS;
            final double theta = Math.PI * v;
            for (int i = 0; i <= U_DIVISIONS; i++) {
                final double u = i / (double) U_DIVISIONS;
                // The -π/2 offset makes u = 0 give phi = -π/2, so x = 0 and z = -r·sin θ (the -Z
                // side); u = 0.25 gives phi = 0, the +X side.
                final double phi = 2.0 * Math.PI * u - Math.PI / 2.0;
                vertices[index++] = (float) (StrictMath.sin(theta) * StrictMath.cos(phi)) * SPHERE_RADIUS;
                // y = r·cos θ runs from +0.9 at row 0 down to -0.9 at row 40.
                vertices[index++] = (float) StrictMath.cos(theta) * SPHERE_RADIUS;
                vertices[index++] = (float) (StrictMath.sin(theta) * StrictMath.sin(phi)) * SPHERE_RADIUS;
                vertices[index++] = (float) u;
                vertices[index++] = (float) v;
            }
        }
        return vertices;
    }

    private static short[] sphereIndices() {
        final short[] indices = new short[U_DIVISIONS * V_DIVISIONS * INDEX_PARAM_SIZE];
        int index = 0;
        for (short j = 0; j < V_DIVISIONS; j++) {
            for (short i = 0; i < U_DIVISIONS; i++) {
                // Each cell's corners are vertex and vertex+1 on its row and next and next+1 on
                // the row below, split into two triangles; j = 0, i = 0 gives (0, 1, 81) and (81,
                // 1, 82), and the last cell ends at 3320, the last vertex.
                final short vertex = (short) (j * (U_DIVISIONS + 1) + i);
                final short next = (short) (vertex + U_DIVISIONS + 1);
                indices[index++] = vertex;
                indices[index++] = (short) (vertex + 1);
                indices[index++] = next;
                indices[index++] = next;
                indices[index++] = (short) (vertex + 1);
                indices[index++] = (short) (next + 1);
            }
        }
        return indices;
    }
}
