/*
 * Renders a full-screen quad through a shader program that samples two textures, drawing into an
 * offscreen target sized to the texture. Construction runs init, which builds the vertex and index
 * buffers, compiles the shaders and enables their handles, then allocates the offscreen. Each draw
 * needs bindBuffers to bind both textures and the interleaved buffers, enterToDrawWithMatrix to
 * attach the program and set the sampler units, and then drawElements. Texture names, targets and
 * units are public mutable fields, read again at every bind.
 */
package api.ricoh.sv_glcore.util;

import android.content.Context;
import android.opengl.GLES20;

import api.ricoh.sv_glcore.GLResult;
import api.ricoh.sv_glcore.OpenGLException;
import api.ricoh.sv_glcore.R;
import api.ricoh.sv_glcore.ShaderProgram;
import api.ricoh.sv_glcore.VertexBufferObject;

public class PlateSphereRendererTwoTextures {
    /**
     * Four vertices of five floats each, x y z then u v, spanning clip space from -1 to 1 with
     * texture coordinates from 0 to 1; bindBuffers relies on this 20-byte stride and 12-byte
     * texcoord offset.
     */
    static final float kVertex[] = {
            -1, -1, 0, 0, 0,
            -1, 1, 0, 0, 1,
            1, -1, 0, 1, 0,
            1, 1, 0, 1, 1
    };
    /**
     * As a triangle strip these indices form triangles 0-1-2 and 1-2-3, which together cover the
     * whole quad.
     */
    static final short kIndex[] = {0, 1, 2, 3};

    VertexBufferObject _VBO;
    VertexBufferObject _IBO;
    ShaderProgram _program;

    public int _textureName0;
    public int _textureName1;
    public int _textureTarget0;
    public int _textureTarget1;
    public int _textureUnit0;
    public int _textureUnit1;
    public GLSnapshotableOffscreen _offscreen;
    public boolean _hasAlpha;
    int textureWidth, textureHeight;
    /**
     * Leaves every GL object null because init is not run, so this instance cannot draw until
     * something sets it up.
     */
    public PlateSphereRendererTwoTextures(){
    }
    public PlateSphereRendererTwoTextures(Context context, int textureWidth, int textureHeight,
                                          int[] vsh, int[] fsh){
        init(context, textureWidth, textureHeight, vsh, fsh);
    }
    public PlateSphereRendererTwoTextures(Context context, int textureWidth, int textureHeight, int tex) {
        init(context, textureWidth, textureHeight,
                new int[] {R.raw.plate_sphere_generic_vsh},
                new int[] {R.raw.plate_sphere_generic_fsh}
        );
        // Assigned after init because init resets both names to 0; the same texture name goes to
        // both samplers.
        _textureName0 = tex;
        _textureName1 = tex;
    }

    protected void init(Context context, int textureWidth, int textureHeight,
                     int[] vsh, int[] fsh){
        _textureName0 = 0;
        _textureName1 = 0;
        _textureTarget0 = GLES20.GL_TEXTURE_2D;
        _textureTarget1 = GLES20.GL_TEXTURE_2D;
        _textureUnit0 = GLES20.GL_TEXTURE0;
        _textureUnit1 = GLES20.GL_TEXTURE0;
        _hasAlpha = true;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;

        configureBuffers();
        configureShaders(context, vsh, fsh);
        configureOffscreenWithSize(textureWidth, textureHeight);
        // GL errors found here are only printed, and construction still completes.
        try {
            GLResult.checkResult("");
        } catch (OpenGLException e) {
            e.printStackTrace();
        }
    }

    void configureBuffers() {
        try {
            _VBO = VertexBufferObject.newArray(kVertex);
            _IBO = VertexBufferObject.newUnsignedElementArray(kIndex);
        } catch (OpenGLException e) {
            // Turns a buffer creation failure into an unchecked exception, so the constructor
            // fails outright.
            throw new RuntimeException(e);
        }
    }

    void configureShaders(Context context, int[] vsh, int[] fsh) {
        try {
            _program = new ShaderProgram(context, vsh,fsh);
            _program.enableAttribHandle("position");
            _program.enableAttribHandle("texcoord0");
            // This is a virtual call, so a subclass override runs here during construction, before
            // that subclass's constructor body.
            assignUniforms();
        } catch (OpenGLException e) {
            throw new RuntimeException(e);
        }
    }

    void configureOffscreenWithSize(int textureWidth, int textureHeight) {
        _offscreen = new GLSnapshotableOffscreen();
        _offscreen.initWithSize(textureWidth, textureHeight, true, false);
    }


    public void bindBuffers() {
        GLES20.glActiveTexture(_textureUnit0);
        GLES20.glBindTexture(_textureTarget0, _textureName0);

        GLES20.glActiveTexture(_textureUnit1);
        GLES20.glBindTexture(_textureTarget1, _textureName1);

        try {
            GLResult.checkResult("");
        } catch (OpenGLException e) {
            e.printStackTrace();
        }

        _VBO.bind();
        // A stride of 5*4 bytes is one whole vertex; texcoord0 starts after the three position
        // floats, at byte 12.
        _program.setAttribute("texcoord0", 2, GLES20.GL_FLOAT, 5*4, 3*4);
        _program.setAttribute("position", 3, GLES20.GL_FLOAT, 5*4, 0);
        _IBO.bind();

        try {
            GLResult.checkResult("");
        } catch (OpenGLException e) {
            e.printStackTrace();
        }
    }
    public void enterToDrawWithMatrix(float[] matrix) {
        _program.attach();
        uniforms();
    }


    public void uniforms(){
        // A sampler takes a unit index, not the GL enum: GL_TEXTURE1 minus GL_TEXTURE0 gives 1.
        _program.setUniform("texture0", _textureUnit0 - GLES20.GL_TEXTURE0);
        _program.setUniform("texture1", _textureUnit1 - GLES20.GL_TEXTURE0);
    }

    public void drawElements() {
        // After detachOffscreen this field is null, and use() is skipped.
        if (null != _offscreen) {
            _offscreen.use();
        }
        _IBO.drawElements(GLES20.GL_TRIANGLE_STRIP);

        // Both buffers are unbound after the draw, so bindBuffers must run again before the next
        // drawElements.
        _IBO.unbind();
        _VBO.unbind();
        try {
            GLResult.checkResult("");
        } catch (OpenGLException e) {
            e.printStackTrace();
        }
    }

    public GLSnapshotableOffscreen detachOffscreen() {
        // Ownership passes to the caller, and tearDown no longer destructs this offscreen.
        GLSnapshotableOffscreen offscreen = _offscreen;
        _offscreen = null;
        return offscreen;
    }

    void assignUniforms() throws OpenGLException {
        _program.enableUniformHandle("texture0");
        _program.enableUniformHandle("texture1");
    }

    public void tearDown() {
        if (null != _offscreen) {
            _offscreen.destruct();
            _offscreen = null;
        }
        // Texture fields go back to their defaults only when unit 0 was moved off GL_TEXTURE0; the
        // zero bind applies to whichever unit is active at that moment.
        if( _textureUnit0 != GLES20.GL_TEXTURE0 ){
            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );
            _textureName0 = 0;
            _textureTarget0 = GLES20.GL_TEXTURE_2D;
            _textureUnit0 = GLES20.GL_TEXTURE0;

            _textureName1 = 0;
            _textureTarget1 = GLES20.GL_TEXTURE_2D;
            _textureUnit1 = GLES20.GL_TEXTURE0;
        }


        // Each release nulls its field, so a second tearDown call does nothing more.
        if (null != _VBO) {
            _VBO.close();
            _VBO = null;
        }
        if (null != _IBO) {
            _IBO.close();
            _IBO = null;
        }
        if (null != _program) {
            _program.release();
            _program = null;
        }
    }

    public int getTextureUnit() {
        return _textureUnit0;
    }
    /**
     * Expects a GL enum such as GL_TEXTURE1, not an index; uniforms subtracts GL_TEXTURE0 to get
     * the index.
     */
    public void setTextureUnit(int texIndex) {
        _textureUnit0 = texIndex;
    }
    public void setTextureUnit1(int texIndex) {
        _textureUnit1 = texIndex;
    }

    public void setTextureName(int name) {
        _textureName0 = name;
    }
    public void setTextureName1(int name) {
        _textureName1 = name;
    }
}
