/*
 * Wraps one OpenGL ES buffer object. The companion factories copy a FloatArray or ShortArray into
 * a direct, native-order ByteBuffer, and the constructor uploads it with GL_STATIC_DRAW while
 * initializing bufferId, so constructing one needs a current GL context on the calling thread. The
 * stored type and length feed glDrawElements, which reads from whatever element buffer is bound,
 * so bind must come before drawElements or drawTriangles. close deletes the GL name, after which
 * the object must not be bound or drawn.
 */
package com.galvitro.mathlibrary.opengl

import android.opengl.GLES20.GL_ARRAY_BUFFER
import android.opengl.GLES20.GL_ELEMENT_ARRAY_BUFFER
import android.opengl.GLES20.GL_FLOAT
import android.opengl.GLES20.GL_SHORT
import android.opengl.GLES20.GL_STATIC_DRAW
import android.opengl.GLES20.GL_TRIANGLES
import android.opengl.GLES20.GL_UNSIGNED_SHORT
import android.opengl.GLES20.glBindBuffer
import android.opengl.GLES20.glBufferData
import android.opengl.GLES20.glDeleteBuffers
import android.opengl.GLES20.glDrawElements
import android.opengl.GLES20.glGenBuffers
import com.galvitro.mathlibrary.opengl.exception.GLException
import com.galvitro.mathlibrary.opengl.exception.GLResult
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * type is the GL data type passed to glDrawElements, and length is the element count (not bytes),
 * used as its default count.
 */
class VertexBufferObject(
    private val type: Int,
    private val target: Int,
    private val length: Int,
    buffer: ByteBuffer
) {
    private val bufferId: Int = newBuffer(target, buffer)
    private val sizeInBytes: Int = buffer.capacity()

    fun bind() {
        glBindBuffer(target, bufferId)
    }

    fun close() {
        dispose(bufferId)
    }

    @JvmOverloads
    fun drawElements(mode: Int, count: Int = length, offset: Int = 0) {
        glDrawElements(mode, count, type, offset)
    }

    fun drawTriangles() {
        drawElements(GL_TRIANGLES)
    }

    /**
     * Binding 0 detaches whatever buffer is bound to target, not only this one.
     */
    fun unbind() {
        glBindBuffer(target, 0)
    }

    companion object {
        fun newArray(data: FloatArray): VertexBufferObject {
            return newInstance(GL_ARRAY_BUFFER, data)
        }

        fun newUnsignedElementArray(data: ShortArray): VertexBufferObject {
            return newUnsignedInstance(GL_ELEMENT_ARRAY_BUFFER, data)
        }

        fun newInstance(target: Int, data: FloatArray): VertexBufferObject {
            val buffer = allocate(data.size, Float.SIZE_BITS)

            // The float view keeps its own position, so the parent buffer stays at 0. position(0)
            // still rewinds it before the upload.
            buffer.asFloatBuffer().put(data)
            buffer.position(0)

            return VertexBufferObject(GL_FLOAT, target, data.size, buffer)
        }

        fun newInstance(target: Int, data: ShortArray): VertexBufferObject {
            return VertexBufferObject(GL_SHORT, target, data.size, allocate(data))
        }

        fun newUnsignedInstance(target: Int, data: ShortArray): VertexBufferObject {
            return VertexBufferObject(GL_UNSIGNED_SHORT, target, data.size, allocate(data))
        }

        /**
         * The byte size is length × bits/8; for example, 6 floats take 6 × (32 / 8) = 24 bytes.
         */
        private fun allocate(length: Int, bits: Int): ByteBuffer {
            return allocate(length * (bits / Byte.SIZE_BITS))
        }


        private fun allocate(sizeInByte: Int): ByteBuffer {
            // Uses a direct buffer in native byte order so the values reach GL as the device lays
            // them out.
            return ByteBuffer.allocateDirect(sizeInByte).order(ByteOrder.nativeOrder())
        }


        private fun allocate(data: ShortArray): ByteBuffer {
            val buffer = allocate(data.size, Short.SIZE_BITS)
            buffer.asShortBuffer().put(data)
            buffer.position(0)

            return buffer
        }

        /**
         * Deletes bufferIds.size names, read from index 0.
         */
        private fun dispose(vararg bufferIds: Int) {
            glDeleteBuffers(bufferIds.size, bufferIds, 0)
        }


        private fun newBuffer(target: Int, data: ByteBuffer): Int {
            GLResult.cleanErrors()
            // Rewinds the buffer before the upload. glBufferData is given the capacity, so the
            // whole buffer is sent whatever its position.
            data.position(0)

            val bufferId = IntArray(1)
            glGenBuffers(1, bufferId, 0)
            GLResult.checkNewObject(bufferId[0], "glGenBuffers")

            try {
                glBindBuffer(target, bufferId[0])
                glBufferData(target, data.capacity(), data, GL_STATIC_DRAW)
                // Unbinds right after the upload, leaving the buffer unbound, so bind() is needed
                // before drawing.
                glBindBuffer(target, 0)

                // The Int returned by GLResult.checkResult becomes bufferId.
                return GLResult.checkResult(
                    bufferId[0], "glBufferData", target, data.capacity(), GL_STATIC_DRAW
                )
            } catch (glex: GLException) {
                // If a GLException or an Error escapes the upload steps, the generated name is
                // deleted before rethrowing, so no GL buffer is left allocated.
                dispose(*bufferId)
                throw glex
            } catch (err: Error) {
                dispose(*bufferId)
                throw err
            }
        }
    }

}
