/*
 * Wraps a flat float array holding one four-float quaternion per frame, and reports the frame
 * count, per-frame QuaternionData and a correction matrix for a frame. The array is stored as
 * given, and getFloatArray returns that same reference. calcAudio360QuaternionCorrection turns a
 * frame's quaternion into a Matrix3 and passes it through multi4. For frames after the first, it
 * also applies a yaw built from the neighbouring frames' multi5 angles.
 */
package com.bellatra.theta.util;

import com.galvitro.convertlibrary.utils.Tilter;
import com.jalnevo.util.Vector3;
import com.galvitro.exiflibrary.correction.QuaternionData;

public class QuaternionDataTable {
    private float[] mQuaternion;

    public QuaternionDataTable(float[] quaternion) {
        mQuaternion = quaternion;
    }

    /**
     * Trailing floats that don't fill a whole quaternion are dropped by integer division: 10
     * floats give 2 frames.
     */
    public int getFrameCount() {
        if (mQuaternion == null) {
            return 0;
        }
        return mQuaternion.length / 4;
    }

    /**
     * Returns null for a null array, a negative frame, or a frame whose first index, frame * 4, is
     * at or past the array end; otherwise it passes four consecutive floats in array order.
     */
    public QuaternionData getQuaternionData(int frame) {
        if (mQuaternion == null) {
            return null;
        }
        if (frame < 0) {
            return null;
        }
        if (frame * 4 >= mQuaternion.length) {
            return null;
        }
        return new QuaternionData(
                mQuaternion[frame * 4],
                mQuaternion[frame * 4 + 1],
                mQuaternion[frame * 4 + 2],
                mQuaternion[frame * 4 + 3],
                0L);
    }

    public float[] getFloatArray() {
        return mQuaternion;
    }

    public Matrix3 calcAudio360QuaternionCorrection(int zeroBasedFrameNumber) {
        if (mQuaternion == null || mQuaternion.length < 4) {
            return null;
        }

        // Clamps to the last whole quaternion: with 12 floats and frame 5, index 20 + 3 ≥ 12, so
        // the start drops to 8 (frame 2).
        int frame = zeroBasedFrameNumber * 4;
        if (frame + 3 >= mQuaternion.length) {
            frame = mQuaternion.length - 4;
        }

        float[] corQuat = new float[4];
        corQuat[0] = mQuaternion[frame];
        corQuat[1] = mQuaternion[frame + 1];
        corQuat[2] = mQuaternion[frame + 2];
        corQuat[3] = mQuaternion[frame + 3];
        // quaternion2Matrixf normalizes its argument in place, so copying into corQuat first keeps
        // mQuaternion unchanged.
        Matrix3 corMatrix = new Matrix3(quaternion2Matrixf(corQuat));
        // The first frame has no predecessor, so it gets only the multi4 correction; an array of
        // exactly four floats always ends here.
        if (frame == 0) {
            return corMatrix.multi4();
        }

        float[] corQuatPre = new float[4];
        corQuatPre[0] = mQuaternion[frame - 4];
        corQuatPre[1] = mQuaternion[frame - 3];
        corQuatPre[2] = mQuaternion[frame - 2];
        corQuatPre[3] = mQuaternion[frame - 1];

        float[] corQuatNex = new float[4];
        // At the last frame the next quaternion falls back to the current one, so the z angle is
        // then averaged between the previous and current frames.
        if (frame + 4 < mQuaternion.length) {
            corQuatNex[0] = mQuaternion[frame + 4];
            corQuatNex[1] = mQuaternion[frame + 5];
            corQuatNex[2] = mQuaternion[frame + 6];
            corQuatNex[3] = mQuaternion[frame + 7];
        } else {
            corQuatNex[0] = mQuaternion[frame];
            corQuatNex[1] = mQuaternion[frame + 1];
            corQuatNex[2] = mQuaternion[frame + 2];
            corQuatNex[3] = mQuaternion[frame + 3];
        }

        Matrix3 preMatrix = new Matrix3(quaternion2Matrixf(corQuatPre));
        Matrix3 nexMatrix = new Matrix3(quaternion2Matrixf(corQuatNex));
        Vector3 matrixEu1 = preMatrix.multi5();
        Vector3 matrixEu2 = nexMatrix.multi5();
        // Interpolates at weight 0.5 between the multi5 z angles of the previous and next frames.
        double zAng = Tilter.Companion.interpolationByEulerAng(matrixEu1.getZ(), matrixEu2.getZ(), 0.5);
        // The negated angle becomes a rotation about y, multiplied on the left so that it acts
        // after the multi4 correction when applied to vectors.
        Matrix3 zRoll = Matrix3.rotateYaw(-zAng);
        return zRoll.multi(corMatrix.multi4());
    }

    // Converts a quaternion (w, x, y, z) into a row-major 3x3 rotation matrix; normalizes the input in place
    private float[] quaternion2Matrixf(float[] q) {
        float[] m = new float[9];
        // Normalizing keeps the matrix a pure rotation; an all-zero quaternion skips the division
        // and produces the zero matrix.
        double n = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        if (n != 0) {
            q[0] /= (float) n;
            q[1] /= (float) n;
            q[2] /= (float) n;
            q[3] /= (float) n;
        }

        // Right-Handed
        m[0] = (float) (Math.pow(q[0], 2) + Math.pow(q[1], 2) - Math.pow(q[2], 2) - Math.pow(q[3], 2));
        m[1] = (float) (2 * (q[1] * q[2] - q[3] * q[0]));
        m[2] = (float) (2 * (q[1] * q[3] + q[2] * q[0]));

        m[3] = (float) (2 * (q[1] * q[2] + q[3] * q[0]));
        m[4] = (float) (Math.pow(q[0], 2) - Math.pow(q[1], 2) + Math.pow(q[2], 2) - Math.pow(q[3], 2));
        m[5] = (float) (2 * (q[2] * q[3] - q[1] * q[0]));

        m[6] = (float) (2 * (q[1] * q[3] - q[2] * q[0]));
        m[7] = (float) (2 * (q[2] * q[3] + q[1] * q[0]));
        m[8] = (float) (Math.pow(q[0], 2) - Math.pow(q[1], 2) - Math.pow(q[2], 2) + Math.pow(q[3], 2));

        return m;
    }
}
