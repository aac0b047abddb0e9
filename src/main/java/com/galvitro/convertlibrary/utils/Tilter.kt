package com.galvitro.convertlibrary.utils

import android.opengl.GLES20
import com.galvitro.converterlibrary.utils.GLESUtils
import com.galvitro.converterlibrary.utils.Texture
import com.galvitro.exiflibrary.correction.QuaternionSensorData
import java.nio.FloatBuffer
import kotlin.math.PI

/**
 * Levels an equirectangular frame: draws the texture into the current framebuffer, each output
 * direction sampled through the camera orientation that the sensor quaternion of the frame gives.
 * Needs a current GL context.
 */
class Tilter(private val sensorData: QuaternionSensorData) {
    private var program = 0
    private var positionLoc = -1
    private var uvLoc = -1
    private var textureLoc = -1
    private var rotationLoc = -1
    private val vertices: FloatBuffer = GLESUtils.makeFloatBuffer(
        floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    )
    private val uvs: FloatBuffer = GLESUtils.makeFloatBuffer(
        floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
    )

    private fun buildProgram() {
        program = GLESUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
        if (program == 0) {
            throw RuntimeException("Unable to create tilt program")
        }
        positionLoc = GLES20.glGetAttribLocation(program, "a_Position")
        uvLoc = GLES20.glGetAttribLocation(program, "a_UV")
        textureLoc = GLES20.glGetUniformLocation(program, "u_Tex")
        rotationLoc = GLES20.glGetUniformLocation(program, "u_Rotation")
    }

    /** Draws texture tilted by the orientation of frame; frames past the data are drawn level. */
    fun tilt(texture: Texture, frame: Int) {
        if (program == 0) {
            buildProgram()
        }
        val rotation = sensorData.getData(frame)?.toMatrixf() ?: IDENTITY
        GLES20.glUseProgram(program)
        texture.active()
        GLES20.glUniform1i(textureLoc, texture.samplerId)
        // rotation is row-major; uploaded untransposed, the shader gets its transpose (inverse)
        GLES20.glUniformMatrix3fv(rotationLoc, 1, false, rotation, 0)
        GLES20.glEnableVertexAttribArray(positionLoc)
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertices)
        GLES20.glEnableVertexAttribArray(uvLoc)
        GLES20.glVertexAttribPointer(uvLoc, 2, GLES20.GL_FLOAT, false, 8, uvs)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionLoc)
        GLES20.glDisableVertexAttribArray(uvLoc)
        GLES20.glUseProgram(0)
        GLESUtils.checkGlError("tilt")
    }

    fun release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program)
            program = 0
        }
    }

    companion object {
        private val IDENTITY = floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)

        /**
         * Angle (radians) at ratio between from and to along the shorter way round, e.g. 170° to
         * -170° at 0.5 gives 180°, not 0°.
         */
        @JvmStatic
        fun interpolationByEulerAng(from: Double, to: Double, ratio: Double): Double {
            var diff = to - from
            while (diff > PI) diff -= 2 * PI
            while (diff < -PI) diff += 2 * PI
            var result = from + diff * ratio
            while (result > PI) result -= 2 * PI
            while (result <= -PI) result += 2 * PI
            return result
        }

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
    float lon = (v_UV.x - 0.5) * 2.0 * PI;
    float lat = (v_UV.y - 0.5) * PI;
    vec3 dir = vec3(cos(lat) * sin(lon), sin(lat), cos(lat) * cos(lon));
    vec3 src = u_Rotation * dir;
    float u = atan(src.x, src.z) / (2.0 * PI) + 0.5;
    float v = asin(clamp(src.y, -1.0, 1.0)) / PI + 0.5;
    gl_FragColor = texture2D(u_Tex, vec2(u, v));
}
"""
    }
}
