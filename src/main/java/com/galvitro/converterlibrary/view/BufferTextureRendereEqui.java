/*
 * Renders NV12 equirectangular frames through a shader that turns each output pixel's direction on
 * the sphere by a 3x3 rotation and samples the source at the turned direction. The rotation comes
 * one of two ways. drawFrame with a tilt vector builds it from levelling (a quaternion taking the
 * measured up onto the vertical) and a yaw turn. drawFrame with an index reads it from the
 * quaternion sensor data. Both hand a row-major 3x3 to draw. initialize must run before any draw
 * on the GL thread: draw does nothing while mProgram is 0, and release sets it back to 0.
 */
package com.galvitro.converterlibrary.view;

import android.opengl.GLES20;

import com.galvitro.converterlibrary.utils.GLESUtils;
import com.galvitro.converterlibrary.utils.Matrix3;
import com.galvitro.converterlibrary.utils.Quaternion;
import com.galvitro.converterlibrary.utils.QuaternionData;
import com.galvitro.converterlibrary.utils.QuaternionSensorData;
import com.galvitro.mathlibrary.math.Vector3;
import com.galvitro.providerlibrary.common.values.VideoTopBottomCorrection;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Draws equirectangular NV12 frames (a Y plane, then interleaved U/V at half size) into the
 * current surface, turning the sphere so that the frame's measured up direction points up.
 */
public class BufferTextureRendereEqui extends BufferTextureRenderer {

    private static final String VERTEX_SHADER =
            "attribute vec4 a_Position;\n"
            + "attribute vec2 a_UV;\n"
            + "varying vec2 v_UV;\n"
            + "void main() {\n"
            + "    gl_Position = a_Position;\n"
            + "    v_UV = a_UV;\n"
            + "}\n";

    /**
     * Output texcoords map to longitude -PI..PI across and latitude +PI/2..-PI/2 down, e.g. v_UV
     * (0.5, 0.5) is direction (0, 0, 1); after rotation, atan and asin map the direction back to
     * source texcoords, and .r/.a of the LUMINANCE_ALPHA texture give the first and second byte of
     * each UV pair.
     */
    private static final String FRAGMENT_SHADER =
            "precision highp float;\n"
            + "uniform sampler2D u_TexY;\n"
            + "uniform sampler2D u_TexUV;\n"
            + "uniform mat3 u_Rotation;\n"
            + "varying vec2 v_UV;\n"
            + "const float PI = 3.14159265;\n"
            + "void main() {\n"
            + "    float lon = (v_UV.x * 2.0 - 1.0) * PI;\n"
            + "    float lat = (0.5 - v_UV.y) * PI;\n"
            + "    vec3 dir = vec3(cos(lat) * sin(lon), sin(lat), cos(lat) * cos(lon));\n"
            + "    vec3 src = u_Rotation * dir;\n"
            + "    vec2 uv = vec2(atan(src.x, src.z) / (2.0 * PI) + 0.5, 0.5 - asin(clamp(src.y, -1.0, 1.0)) / PI);\n"
            + "    float y = texture2D(u_TexY, uv).r;\n"
            + "    vec2 c = texture2D(u_TexUV, uv).ra - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.402 * c.y, y - 0.344 * c.x - 0.714 * c.y, y + 1.772 * c.x, 1.0);\n"
            + "}\n";

    private final int mInputWidth;
    private final int mInputHeight;
    private final int mOutputWidth;
    private final int mOutputHeight;
    private final boolean mVdstReverse;
    private final VideoTopBottomCorrection mTopBottomCorrection;
    private final QuaternionSensorData mQuaternionSensorData;

    private int mProgram;
    private final int[] mTextures = new int[2];
    /**
     * Full-screen quad as a triangle strip: bottom-left, bottom-right, top-left, top-right.
     */
    private final FloatBuffer mQuad = GLESUtils.makeFloatBuffer(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    /**
     * v is 0 at the top vertices, so the top of the output has lat +PI/2 in the shader.
     */
    private final FloatBuffer mUV = GLESUtils.makeFloatBuffer(new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f});

    public BufferTextureRendereEqui(int inputWidth, int inputHeight, int outputWidth, int outputHeight,
                                    boolean isVdstReverse, VideoTopBottomCorrection topBottomCorrection) {
        mInputWidth = inputWidth;
        mInputHeight = inputHeight;
        mOutputWidth = outputWidth;
        mOutputHeight = outputHeight;
        mVdstReverse = isVdstReverse;
        mTopBottomCorrection = topBottomCorrection;
        // Without sensor data, drawFrame(frame, index) always draws with the identity rotation.
        mQuaternionSensorData = null;
    }

    public BufferTextureRendereEqui(int inputWidth, int inputHeight, int outputWidth, int outputHeight,
                                    QuaternionSensorData quaternionSensorData) {
        mInputWidth = inputWidth;
        mInputHeight = inputHeight;
        mOutputWidth = outputWidth;
        mOutputHeight = outputHeight;
        mVdstReverse = false;
        // APPLY here means the tilt-vector drawFrame, if called on this instance, still levels.
        mTopBottomCorrection = VideoTopBottomCorrection.APPLY;
        mQuaternionSensorData = quaternionSensorData;
    }

    @Override
    public void initialize() {
        mProgram = GLESUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        // Texture 0 takes the Y plane and texture 1 the UV plane; linear filters without mipmaps
        // and CLAMP_TO_EDGE are what OpenGL ES 2.0 needs for non-power-of-two textures to be
        // complete.
        GLES20.glGenTextures(2, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    @Override
    public void release() {
        GLES20.glDeleteTextures(2, mTextures, 0);
        GLESUtils.deleteProgram(mProgram);
        mProgram = 0;
    }

    @Override
    public void drawFrame(ByteBuffer frame, Vector3 tiltVec, double yawAngle) {
        Matrix3 rotation = Matrix3.identity();
        // A null tilt or DISAPPLY keeps the identity, so the frame is drawn as recorded and the
        // yaw is ignored too.
        if (tiltVec != null && mTopBottomCorrection != VideoTopBottomCorrection.DISAPPLY) {
            rotation = levelling(tiltVec).multi(Matrix3.rotateYaw(yawAngle));
        }
        draw(frame, rotation.toFloat());
    }

    @Override
    public void drawFrame(ByteBuffer frame, int index) {
        float[] rotation = {1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
        if (mQuaternionSensorData != null) {
            QuaternionData data = mQuaternionSensorData.getData(index);
            if (data != null) {
                // An index with no data keeps the identity.
                rotation = data.toMatrixf();
            }
        }
        draw(frame, rotation);
    }

    /** The rotation that turns the measured up direction onto +y (-y when vdst is reversed). */
    private Matrix3 levelling(Vector3 tiltVec) {
        // Tilt y and z are swapped before normalizing, so tilt z becomes the sphere's vertical
        // axis here.
        Vector3 up = new Vector3(tiltVec.getX(), tiltVec.getZ(), tiltVec.getY()).normalize();
        Vector3 target = new Vector3(0, mVdstReverse ? -1 : 1, 0);
        // The cross product's length is the sine of the angle between up and target, and its
        // direction is the turn axis; atan2(sin, dot) gives the angle in 0..PI. Example: up (1, 0,
        // 0), target (0, 1, 0): axis (0, 0, 1), sin 1, dot 0, angle PI/2.
        Vector3 axis = up.cross(target);
        double sin = axis.length();
        // Parallel vectors give a zero axis and the identity; this includes up pointing exactly
        // opposite the target.
        if (sin <= 0.0) {
            return Matrix3.identity();
        }
        return new Quaternion(axis.normalize(), Math.atan2(sin, up.dot(target))).toMatrix();
    }

    private void draw(ByteBuffer frame, float[] rowMajorRotation) {
        if (mProgram == 0) {
            return;
        }
        // The NV12 Y plane is width*height bytes, followed by the UV plane at half width and half
        // height, two bytes per texel. Example: 1920x960 gives 1843200 Y bytes and 960x480 UV
        // texels.
        int ySize = mInputWidth * mInputHeight;
        // duplicate has its own position, so moving it leaves the caller's buffer position as it
        // was.
        ByteBuffer planes = frame.duplicate();
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[0]);
        planes.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, mInputWidth, mInputHeight, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "u_TexY"), 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[1]);
        // Clamped to the limit so a short buffer does not make position() throw; slice then makes
        // the UV plane start at index 0.
        planes.position(Math.min(ySize, planes.limit()));
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, mInputWidth / 2, mInputHeight / 2, 0,
                GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, planes.slice());
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "u_TexUV"), 1);

        // GLSL matrices are column-major: transpose the row-major rotation.
        float[] m = rowMajorRotation;
        float[] columnMajor = {m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8]};
        GLES20.glUniformMatrix3fv(GLES20.glGetUniformLocation(mProgram, "u_Rotation"), 1, false, columnMajor, 0);

        int position = GLES20.glGetAttribLocation(mProgram, "a_Position");
        int uv = GLES20.glGetAttribLocation(mProgram, "a_UV");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mQuad);
        GLES20.glEnableVertexAttribArray(uv);
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 0, mUV);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(uv);
        GLES20.glUseProgram(0);
    }
}
