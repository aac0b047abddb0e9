/*
 * Holds a yaw, roll and pitch triple and turns its pitch and roll into a nine-float rotation
 * matrix for shaders.
 */
package api.ricoh.sv_glcore.util;

/**
 * Struct representing device orientation
 */
public class Tilt3D {
    public float pitch;
    public float roll;
    public float yaw;

    static public Tilt3D Tilt3DMake(float yaw, float roll, float pitch) {
        Tilt3D t = new Tilt3D();
        t.yaw = yaw;
        t.roll = roll;
        t.pitch = pitch;
        return t;
    }

    // Builds a 3x3 rotation matrix from pitch and roll; yaw is not used.
    static public float[] GLKMatrix3MakeWithTilt3D(Tilt3D tilt) {
        float tiltMatrix[] = new float[9];

        // Pitch is negated before use. Zero pitch and zero roll give the identity; a pitch of π/2
        // with roll 0 gives 0,1,0, -1,0,0, 0,0,1.
        float c = (float) Math.cos(-tilt.pitch);
        float s = (float) Math.sin(-tilt.pitch);
        float cX = (float) Math.cos(tilt.roll);
        float sX = (float) Math.sin(tilt.roll);

        tiltMatrix[0] = c;
        tiltMatrix[1] = -s*cX;
        tiltMatrix[2] = -s*sX;
        tiltMatrix[3] = -(-s);
        tiltMatrix[4] = c*cX;
        tiltMatrix[5] = c*sX;
        tiltMatrix[6] = -0.0f;
        tiltMatrix[7] = -sX;
        tiltMatrix[8] = cX;

        return tiltMatrix;
    }
}
