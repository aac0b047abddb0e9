/*
 * Adds a tilt matrix and a float first_tex_val to the two-texture renderer, using its own shaders
 * plus the shared tilt library; both values are sent each time uniforms runs, and the setters
 * change them between draws.
 */
package api.ricoh.sv_glcore.util;

import android.content.Context;

import api.ricoh.sv_glcore.OpenGLException;
import api.ricoh.sv_glcore.R;

public class TiltSphereRendererTwoTextures extends PlateSphereRendererTwoTextures
{

    public TiltSphereRendererTwoTextures(Context context, int textureWidth, int textureHeight,Tilt3D Tilt)
    {
        super(context, textureWidth, textureHeight,
                new int[]{R.raw.tilttwotextures_vsh},
                new int[] {R.raw.tilttwotextures_fsh, R.raw.tilt_lib}
        );
        _tilt = Tilt;
        // Set after super returns, by which time init has already enabled both handles through the
        // override below; these fields have no initializers, so the values set here stay.
        mFirstTexVal=1;
    }

    void assignUniforms() throws OpenGLException
    {
        super.assignUniforms();
        _program.enableUniformHandle("tilt_matrix");
        _program.enableUniformHandle("first_tex_val");
    }

    public void uniforms()
    {
        super.uniforms();
        float tiltMatrix[] = Tilt3D.GLKMatrix3MakeWithTilt3D(_tilt);
        _program.setUniformMatrix3("tilt_matrix", tiltMatrix);
        _program.setUniform("first_tex_val", mFirstTexVal);
    }
    public void setFirstTexVal(float firstTexVal){ mFirstTexVal = firstTexVal; }
    public void setTilt(Tilt3D Tilt){ _tilt = Tilt; }

    private Tilt3D _tilt;
    private float mFirstTexVal;
}
