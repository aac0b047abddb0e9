/*
 * Extends the generic sphere renderer with the tilt fragment shader, linked with tilt_lib, and
 * sends it a tilt matrix. That matrix is rebuilt from a Tilt3D each time uniforms runs.
 */
package api.ricoh.sv_glcore.util;

import android.content.Context;

import api.ricoh.sv_glcore.OpenGLException;
import api.ricoh.sv_glcore.R;

public class TiltSphereRenderer extends PlateSphereRenderer {
    Tilt3D _tilt;

    public TiltSphereRenderer(Context context, int textureWidth, int textureHeight, Tilt3D tilt) {
        super(context, textureWidth, textureHeight,
                new int[]{R.raw.plate_sphere_generic_vsh},
                new int[] {R.raw.tilt_fsh, R.raw.tilt_lib}
        );
        // Stored by reference, so later edits to the caller's Tilt3D appear at the next uniforms
        // call.
        _tilt = tilt;
    }

    protected void assignUniforms() throws OpenGLException {
        super.assignUniforms();
        _program.enableUniformHandle("tilt_matrix");
    }

    public void uniforms() {
        super.uniforms();
        float tiltMatrix[] = Tilt3D.GLKMatrix3MakeWithTilt3D(_tilt);
        _program.setUniformMatrix3("tilt_matrix", tiltMatrix);
    }
}
