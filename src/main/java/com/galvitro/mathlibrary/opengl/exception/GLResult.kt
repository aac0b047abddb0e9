package com.galvitro.mathlibrary.opengl.exception

import android.opengl.GLES20
import android.opengl.GLU
import timber.log.Timber

object GLResult {
    /**
     * Check the new OpenGL object.
     *
     * @param glObject [Int] the object handle.
     * @param function [String] name of the function.
     * @param args [Any] arguments used to call the function.
     * @return [Int] the OpenGL object.
     */
    @Throws(GLException::class)
    fun checkNewObject(glObject: Int, function: String, vararg args: Any): Int {
        // A handle of 0 means the create call failed. Any pending GL errors are put into the
        // message.
        if (glObject == 0) {
            val errorMsg = errorText(function, args)
            val ex = GLException(errorMsg)
            Timber.e(ex)
            throw ex
        }
        return glObject
    }

    /**
     * Check the OpenGL function call result.
     *
     * @param function [String] name of the function.
     * @param args [Any] arguments used to call the function.
     */
    @Throws(GLException::class)
    fun checkResult(function: String, vararg args: Any) {
        // Drains every pending error, so errors left behind by earlier calls are also reported
        // against this function.
        val errorMsg = errorText(function, args)
        if (errorMsg.isNotEmpty()) {
            val ex = GLException(errorMsg)
            Timber.d(ex)
            throw ex
        }
    }

    /**
     * Check the OpenGL function call result.
     *
     * @param returnValue [T] the function call result.
     * @param function [String] name of the function.
     * @param args [Any] arguments used to call the function.
     * @return [T] the function call result.
     */
    @Throws(GLException::class)
    fun <T> checkResult(returnValue: T, function: String, vararg args: Any): T {
        checkResult(function, *args)
        return returnValue
    }

    /**
     * Cleans all errors in the error stack.
     */
    fun cleanErrors() {
        // Check all previous 'gl' errors
        var error: Int
        // Loops until the queue is empty, so a later check reports only errors raised after this
        // call.
        do {
            error = GLES20.glGetError()
            if (error != GLES20.GL_NO_ERROR) {
                Timber.e(GLU.gluErrorString(error))
            }
        } while (error != GLES20.GL_NO_ERROR)
    }

    private fun errorText(function: String, args: Array<out Any>): String {
        // Read once into a local, because a second access would find the error flags already
        // cleared and return an empty list.
        val errors = errors
        return if (errors.isNotEmpty()) {
            // Example: two errors for "glFoo" with args (1, 2) give "<text1>\n<text2>\n: Failed to
            // call glFoo([1, 2])".
            val errorMessage = errors.fold(StringBuilder()) { sb, error ->
                sb.append(GLU.gluErrorString(error))
                sb.append("\n")
            }
                .append(": Failed to call ").append(function).append("(")
                .append(args.contentToString()).append(")")
                .toString()
            errorMessage
        } else {
            ""
        }
    }

    /**
     * Each glGetError call returns and clears one recorded error flag. The loop keeps reading
     * until GL_NO_ERROR, so every read of this property empties the queue.
     */
    private val errors: List<Int>
        get() {
            val errors = ArrayList<Int>()
            var error: Int
            while (true) {
                error = GLES20.glGetError()
                if (error != GLES20.GL_NO_ERROR) {
                    errors.add(error)
                } else {
                    break
                }
            }
            return errors
        }

    /**
     * Logs the OpenGL function call result.
     *
     * @param function [String] name of the function.
     * @param args [Any] arguments used to call the function.
     */
    fun logError(function: String, vararg args: Any) {
        // Drains errors the same way checkResult does, but only logs them and never throws.
        val errorMessage = errorText(function, args)
        if (errorMessage.isNotEmpty()) {
            Timber.e(errorMessage)
        }
    }
}
