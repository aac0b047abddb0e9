/*
 * Uploads vertex or index data into a GL buffer object once, with GL_STATIC_DRAW, and keeps its
 * id, target, element count, GL element type and byte size. Factory methods turn float, short or
 * textured-vertex arrays into a direct native-order ByteBuffer, pick the target and type, and pass
 * it to the constructor, which creates and fills the buffer through newBuffer. Afterwards bind,
 * drawElements and unbind use the stored values, and close deletes the buffer.
 */
package api.ricoh.sv_glcore;

import android.opengl.GLES20;

import api.ricoh.sv_glcore.util.VertexDataTextured;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 頂点バッファーオブジェクトのクラスです。
 */
public class VertexBufferObject {

    private final int bufferId;

    private final int target;

    /**
     * Number of elements (floats or shorts) supplied, not bytes; drawElements(mode) uses it as the
     * index count.
     */
    private final int length;

    private final int type;

    private final int sizeInBytes;

    /**
     * Throws before any field is set if creation or upload fails, and in that case newBuffer has
     * already deleted the generated buffer.
     */
    public VertexBufferObject(int target, ByteBuffer data, int length, int type) throws OpenGLException {
        this.bufferId = newBuffer(target, data);
        this.target = target;

        this.length = length;
        this.type = type;

        this.sizeInBytes = data.capacity();
    }

    public static VertexBufferObject newArray(float[] buffer) throws OpenGLException {
        return newInstance(GLES20.GL_ARRAY_BUFFER, buffer);
    }

    public static VertexBufferObject newArray(short[] buffer) throws OpenGLException {
        return newInstance(GLES20.GL_ARRAY_BUFFER, buffer);
    }

    public static VertexBufferObject newArray(VertexDataTextured[] vertexData) throws OpenGLException {
        return newInstance(GLES20.GL_ARRAY_BUFFER, vertexData);
    }

    public static VertexBufferObject newUnsignedArray(short[] buffer) throws OpenGLException {
        return newUnsignedInstance(GLES20.GL_ARRAY_BUFFER, buffer);
    }

    /**
     * Each float is narrowed to a short, dropping any fraction, so 3.9f becomes index 3, and the
     * result is stored as GL_UNSIGNED_SHORT indices.
     */
    public static VertexBufferObject newElementArray(float[] buffer) throws OpenGLException {
        short[] indices = new short[buffer.length];
        for (int i = 0; i < buffer.length; i++) {
            indices[i] = (short) buffer[i];
        }
        return newUnsignedInstance(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices);
    }

    public static VertexBufferObject newElementArray(short[] buffer) throws OpenGLException {
        return newUnsignedInstance(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffer);
    }

    public static VertexBufferObject newUnsignedElementArray(short[] buffer) throws OpenGLException {
        return newUnsignedInstance(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffer);
    }

    public static VertexBufferObject newInstance(int target, float[] floatData) throws OpenGLException {
        ByteBuffer byteBuffer = VertexBufferObject.allocate(floatData.length, Float.SIZE);
        byteBuffer.asFloatBuffer().put(floatData);
        byteBuffer.position(0);

        return new VertexBufferObject(target, byteBuffer, floatData.length, GLES20.GL_FLOAT);
    }

    public static VertexBufferObject newInstance(int target, short[] shortBuffer) throws OpenGLException {
        return new VertexBufferObject(target, VertexBufferObject.allocate(shortBuffer), shortBuffer.length, GLES20.GL_SHORT);
    }

    public static VertexBufferObject newInstance(int target, VertexDataTextured[] vertexData) throws OpenGLException {
        // Packs 7 floats per vertex: position x, y, z, then two texture coordinate pairs. Two
        // vertices give 14 floats or 56 bytes, so attribute pointers need a 28-byte stride.
        float[] floatBuffer = new float[7 * vertexData.length];
        int bufferIndex = 0;

        // Each pass writes all 7 slots, advancing i six times inside the body and once in the loop
        // header, while bufferIndex moves on by one vertex.
        for(int i=0; i < floatBuffer.length; i++){
            floatBuffer[i++] = (float) vertexData[bufferIndex].vertex.getX();
            floatBuffer[i++] = (float) vertexData[bufferIndex].vertex.getY();
            floatBuffer[i++] = (float) vertexData[bufferIndex].vertex.getZ();

            floatBuffer[i++] = (float) vertexData[bufferIndex].texcoord1.getX();
            floatBuffer[i++] = (float) vertexData[bufferIndex].texcoord1.getY();

            floatBuffer[i++] = (float) vertexData[bufferIndex].texcoord2.getX();
            floatBuffer[i] = (float) vertexData[bufferIndex].texcoord2.getY();

            bufferIndex++;
        }

        ByteBuffer byteBuffer = VertexBufferObject.allocate(floatBuffer.length, Float.SIZE);
        byteBuffer.asFloatBuffer().put(floatBuffer);
        byteBuffer.position(0);

        return new VertexBufferObject(
                target, byteBuffer, floatBuffer.length, GLES20.GL_FLOAT
        );
    }

    public static VertexBufferObject newUnsignedInstance(int target, short[] shortBuffer) throws OpenGLException {
        return new VertexBufferObject(target, VertexBufferObject.allocate(shortBuffer), shortBuffer.length, GLES20.GL_UNSIGNED_SHORT);
    }

    /**
     * Converts a bit size to bytes, so 10 floats at Float.SIZE of 32 bits yield 10 × 4 = 40 bytes.
     */
    public static ByteBuffer allocate(int capacity, int sizeBits) {
        return allocate(capacity * (sizeBits / Byte.SIZE));
    }

    public void bind() {
        // バインド
        GLES20.glBindBuffer(target, bufferId);
    }

    public void close() {
        dispose(bufferId);
    }

    public void unbind() {
        // バインドを外す
        GLES20.glBindBuffer(target, 0);
    }

    public int getBufferId() {
        return bufferId;
    }

    public int getLength() {
        return length;
    }

    public int getSizeInBytes() {
        return sizeInBytes;
    }

    public int getTarget() {
        return target;
    }

    public int getType() {
        return type;
    }

    public void drawElements(int mode) {
        drawElements(mode, length, 0);
    }

    /**
     * Offset is a byte offset into the buffer bound to GL_ELEMENT_ARRAY_BUFFER, and type must be
     * one glDrawElements accepts, so this fits instances from the element-array factories.
     */
    public void drawElements(int mode, int count, int offset) {
        GLES20.glDrawElements(mode, count, type, offset);
    }

    public void drawTriangles() {
        drawElements(GLES20.GL_TRIANGLES);
    }

    private static ByteBuffer allocate(short[] shortBuffer) {
        ByteBuffer byteBuffer = VertexBufferObject.allocate(shortBuffer.length, Short.SIZE);
        byteBuffer.asShortBuffer().put(shortBuffer);
        byteBuffer.position(0);
        return byteBuffer;
    }

    private static ByteBuffer allocate(int sizeInBytes) {
        // GL reads the data from native memory, so the buffer is allocated direct and in the
        // platform's byte order.
        return ByteBuffer.allocateDirect(sizeInBytes).order(ByteOrder.nativeOrder());
    }

    private static void dispose(int... buffers) {
        GLES20.glDeleteBuffers(buffers.length, buffers, 0);
    }

    private static int newBuffer(int target, ByteBuffer data) throws OpenGLException {
        GLResult.cleanErrors();

        // Rewinds the data so the upload starts at byte 0, whatever the caller's position.
        data.position(0);
        final int[] buffer = new int[1];
        GLES20.glGenBuffers(1, buffer, 0);
        GLResult.checkNewObject(buffer[0], "glGenBuffers");
        // The buffer is unbound again before returning, so creating one leaves no buffer bound on
        // target.
        try {
            // 頂点バッファーをOpenGLのコンテキストにバインド
            GLES20.glBindBuffer(target, buffer[0]);
            // 頂点バッファーをVBOに転送
            GLES20.glBufferData(target,
                    data.capacity(),
                    data,
                    GLES20.GL_STATIC_DRAW);
            // VBOのバインドを外す
            GLES20.glBindBuffer(target, 0);

            return GLResult.checkResult(buffer[0], "glBufferData", target, data.capacity(), GLES20.GL_STATIC_DRAW);
        } catch (OpenGLException e) {
            dispose(buffer);
            throw e;
        } catch (Error err) {
            dispose(buffer);
            throw err;
        }
    }
}
