/*
 * Wraps one OpenGL ES 2.0 buffer object. The static factories turn float or short arrays into
 * direct native-order byte buffers, and the constructor uploads that data once through newBuffer.
 * Each instance keeps the target, the GL buffer ID, the element count and the GL element type.
 * Callers bind before pointing attributes at the buffer or drawing, and drawElements passes the
 * stored type as the index type, so it suits element-array buffers. update rewrites the contents
 * in place, and close deletes the GL buffer.
 */
package com.jalnevo.opengl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 頂点情報を構成するバッファオブジェクトのクラス
 */
public class VertexBufferObject {
    /** ログ用TAG */
    private static final String TAG = VertexBufferObject.class.getSimpleName();

    /** バッファのターゲット */
    private final int target;

    /** バッファのID */
    private final int bufferId;

    /** バッファのサイズ */
    private final int sizeInBytes;

    /** バッファの長さ */
    private final int length;

    /** バッファのデータ型 */
    private final int type;

    /**
     * newBuffer runs first, so a failed upload throws before any field is set. sizeInBytes is the
     * whole capacity, e.g. 10 floats give 40 bytes.
     */
    public VertexBufferObject(int target, ByteBuffer data, int length, int type) throws OpenGLException {
        this.bufferId = newBuffer(target, data);
        this.target = target;
        this.length = length;
        this.type = type;
        this.sizeInBytes = data.capacity();
    }

    public static VertexBufferObject newArray(float[] data) throws OpenGLException {
        return newInstance(GLES20.GL_ARRAY_BUFFER, data);
    }

    public static VertexBufferObject newArray(short[] data) throws OpenGLException {
        return newInstance(GLES20.GL_ARRAY_BUFFER, data);
    }

    public static VertexBufferObject newUnsignedArray(short[] data) throws OpenGLException {
        return newUnsignedInstance(GLES20.GL_ARRAY_BUFFER, data);
    }


    /**
     * Each float is truncated to a short by the cast, so 3.9f becomes index 3. The result is
     * stored as unsigned short indices.
     */
    public static VertexBufferObject newElementArray(float[] data) throws OpenGLException {
        short[] indices = new short[data.length];
        for (int i = 0; i < data.length; i++) {
            indices[i] = (short) data[i];
        }
        return newUnsignedInstance(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices);
    }

    public static VertexBufferObject newElementArray(short[] data) throws OpenGLException {
        return newUnsignedInstance(GLES20.GL_ELEMENT_ARRAY_BUFFER, data);
    }

    public static VertexBufferObject newUnsignedElementArray(short[] data) throws OpenGLException {
        return newUnsignedInstance(GLES20.GL_ELEMENT_ARRAY_BUFFER, data);
    }


    /**
     * At 32 bits per float this is data.length*4 bytes. The FloatBuffer view writes into the same
     * memory, and position is reset to 0 so the upload starts at the first byte.
     */
    public static VertexBufferObject newInstance(int target, float[] data) throws OpenGLException {
        ByteBuffer buffer = allocate(data.length, 32);
        buffer.asFloatBuffer().put(data);
        buffer.position(0);
        return new VertexBufferObject(target, buffer, data.length, GLES20.GL_FLOAT);
    }

    public static VertexBufferObject newInstance(int target, short[] data) throws OpenGLException {
        ByteBuffer buffer = allocate(data);
        return new VertexBufferObject(target, buffer, data.length, GLES20.GL_SHORT);
    }

    public static VertexBufferObject newUnsignedInstance(int target, short[] data) throws OpenGLException {
        ByteBuffer buffer = allocate(data);
        return new VertexBufferObject(target, buffer, data.length, GLES20.GL_UNSIGNED_SHORT);
    }

    /**
     * Bytes = size * (bitSize/8), e.g. 100 shorts at 16 bits give 200 bytes. A bitSize below 8
     * yields zero bytes.
     */
    public static ByteBuffer allocate(int size, int bitSize) {
        return allocate(size * (bitSize/8));
    }

    public void bind() {
        GLES20.glBindBuffer(target, bufferId);
    }

    public void close() {
        dispose(bufferId);
    }

    public void unbind() {
        GLES20.glBindBuffer(target, 0);
    }

    // getter -----------------------------------------------------------------
    public int getBufferId() {
        return this.bufferId;
    }

    public int getLength() {
        return this.length;
    }

    public int getSizeInBytes() {
        return this.sizeInBytes;
    }

    public int getTarget() {
        return this.target;
    }

    public int getType() {
        return this.type;
    }
    //-------------------------------------------------------------------------

    public void drawElements(int mode) {
        drawElements(mode, length, 0);
    }

    /**
     * offset is a byte offset into the element buffer bound at the time of the call, so that
     * buffer must be bound first.
     */
    public void drawElements(int mode, int count, int offset) {
        GLES20.glDrawElements(mode, count, type, offset);
    }

    public void drawTriangles() {
        drawElements(GLES20.GL_TRIANGLES);
    }

    /**
     * バッファ領域を確保
     * @param size バッファサイズ
     * @return バッファ情報
     */
    private static ByteBuffer allocate(int size) {
        // GLES20 calls that take client data need direct memory in native byte order; a heap
        // buffer or the wrong order would not upload correctly.
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    /**
     * short値のバッファ
     * @param data buffer data
     * @return ByteBuffer
     */
    private static ByteBuffer allocate(short[] data) {
        ByteBuffer buffer = allocate(data.length, 16);
        buffer.asShortBuffer().put(data);
        buffer.position(0);
        return buffer;
    }

    /**
     * バッファを解放する
     * @param buffers  バッファのID
     */
    private static void dispose(int ...buffers) {
        GLES20.glDeleteBuffers(buffers.length, buffers, 0);
    }

    /**
     * 新しいバッファを確保する
     * @param target バッファのターゲット
     * @param buffer 転送するデータ
     * @return 生成したバッファのID
     * @throws OpenGLException バッファの生成に失敗した場合
     */
    private static int newBuffer(int target, ByteBuffer buffer) throws OpenGLException {
        // Pending GL errors are cleared first so that checkNewObject judges only glGenBuffers. The
        // position reset makes the upload read from the first byte.
        GLResult.cleanErrors();
        buffer.position(0);

        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        GLResult.checkNewObject(buffers[0], "glGenBuffers");
        int bufferId = buffers[0];

        try {
            GLES20.glBindBuffer(target, bufferId);
            GLES20.glBufferData(target, buffer.capacity(), buffer, GLES20.GL_STATIC_DRAW);
            // Unbinding to 0 leaves nothing bound to the target, so later calls do not write to or
            // read from this buffer by accident.
            GLES20.glBindBuffer(target, 0);
        } catch (Error e) {
            dispose(bufferId);
            throw e;
        }

        return bufferId;
    }

    /**
     * Updates the vertex buffer object.
     */
    public void update(FloatBuffer pointData) throws OpenGLException {
        try {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
            // Writes capacity*4 bytes from offset 0 through GL_ARRAY_BUFFER, whatever target the
            // object was created with. The data must fit within the size allocated at creation.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, pointData.capacity()*4, pointData);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        } catch (Error e) {
            dispose(bufferId);
            throw e;
        }
    }

    /**
     * Updates the vertex buffer object.
     */
    public void update(float[] point) throws OpenGLException {
        // Copies the array into a direct native-order float buffer at 4 bytes per float, rewound
        // to 0 before the upload.
        ByteBuffer pointByteBuffer = ByteBuffer.allocateDirect(point.length * 4);
        pointByteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer pointData = pointByteBuffer.asFloatBuffer();
        pointData.put(point);
        pointData.position(0);

        update(pointData);
    }

}
