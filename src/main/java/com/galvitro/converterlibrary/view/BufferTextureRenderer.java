package com.galvitro.converterlibrary.view;

import com.galvitro.mathlibrary.math.Vector3;

import java.nio.ByteBuffer;

/**
 * Draws decoded video frames, handed over as byte buffers, into the current EGL surface.
 * initialize and every draw run on the thread that holds the EGL context.
 */
public abstract class BufferTextureRenderer {

    public abstract void initialize();

    public abstract void release();

    /** Draws a frame levelled by its tilt vector (null: as recorded) and turned by yaw (radians). */
    public abstract void drawFrame(ByteBuffer frame, Vector3 tiltVec, double yawAngle);

    /** Draws frame number index, levelled by that frame's orientation quaternion. */
    public abstract void drawFrame(ByteBuffer frame, int index);
}
