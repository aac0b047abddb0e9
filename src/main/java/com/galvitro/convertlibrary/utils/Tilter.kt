package com.galvitro.convertlibrary.utils

import android.opengl.GLES20
import com.galvitro.converterlibrary.utils.GLESUtils
import com.galvitro.converterlibrary.utils.Texture
import com.galvitro.exiflibrary.correction.QuaternionSensorData
import kotlin.math.PI

/**
 * Levels the frames of an equirectangular clip with its per-frame orientation quaternions: tilt
 * draws the rendered texture into the bound target, every output pixel sampling the source pixel
 * its direction turns to. Runs on the thread that holds the EGL context.
 */
class Tilter(private val sensorData: QuaternionSensorData?) {

    companion object {
        private const val VERTEX_SHADER = """
            attribute vec4 a_Position;
            attribute vec2 a_UV;
            varying vec2 v_UV;
            void main() {
                gl_Position = a_Position;
                v_UV = a_UV;
            }
        """
        private const val FRAGMENT_SHADER = """
            precision highp float;
            uniform sampler2D u_Tex;
            uniform mat3 u_Rotation;
            varying vec2 v_UV;
            const float PI = 3.14159265;
            void main() {
                float lon = (v_UV.x * 2.0 - 1.0) * PI;
                float lat = (v_UV.y - 0.5) * PI;
                vec3 dir = vec3(cos(lat) * sin(lon), sin(lat), cos(lat) * cos(lon));
                vec3 src = u_Rotation * dir;
                vec2 uv = vec2(atan(src.x, src.z) / (2.0 * PI) + 0.5, asin(clamp(src.y, -1.0, 1.0)) / PI + 0.5);
                gl_FragColor = texture2D(u_Tex, uv);
            }
        """

        /**
         * The angle ratio of the way from ang1 to ang2 (radians), going the short way round: 350
         * degrees to 10 degrees at 0.5 gives 360 degrees, not 180.
         */
        @JvmStatic
        fun interpolationByEulerAng(ang1: Double, ang2: Double, ratio: Double): Double {
            var delta = ang2 - ang1
            while (delta > PI) delta -= 2 * PI
            while (delta < -PI) delta += 2 * PI
            return ang1 + delta * ratio
        }
    }

    private var program = 0
    private val quad = GLESUtils.makeFloatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    private val uv = GLESUtils.makeFloatBuffer(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))

    /** Draws texture levelled by the quaternion of frameNumber; frames without one are drawn as they are. */
    fun tilt(texture: Texture, frameNumber: Int) {
        if (program == 0) program = GLESUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        val m = sensorData?.getData(frameNumber)?.toMatrixf() ?: floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)
        // Row-major to the column-major layout GLSL reads.
        val columnMajor = floatArrayOf(m[0], m[3], m[6], m[1], m[4], m[7], m[2], m[5], m[8])
        GLES20.glUseProgram(program)
        texture.active()
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Tex"), texture.samplerId)
        GLES20.glUniformMatrix3fv(GLES20.glGetUniformLocation(program, "u_Rotation"), 1, false, columnMajor, 0)
        val position = GLES20.glGetAttribLocation(program, "a_Position")
        val texCoord = GLES20.glGetAttribLocation(program, "a_UV")
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(texCoord)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, uv)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)
        GLES20.glUseProgram(0)
    }

    fun release() {
        if (program != 0) GLESUtils.deleteProgram(program)
        program = 0
    }
}
