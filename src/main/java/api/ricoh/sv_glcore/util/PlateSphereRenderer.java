/*
 * Draws one textured quad covering clip space into an offscreen target owned by
 * GLSnapshotableOffscreen, using a shader program loaded from raw resources. A caller runs
 * bindBuffers, then enterToDrawWithMatrix, then drawElements. After that it can take the rendered
 * target with detachOffscreen, and it releases GL objects with tearDown. All calls touch GLES20
 * state, so they must run on a thread with a current GL context. Subclasses can supply their own
 * shaders and extend assignUniforms and uniforms to add uniforms.
 */
package api.ricoh.sv_glcore.util;

import android.content.Context;
import android.opengl.GLES20;

import api.ricoh.sv_glcore.GLResult;
import api.ricoh.sv_glcore.OpenGLException;
import api.ricoh.sv_glcore.R;
import api.ricoh.sv_glcore.ShaderProgram;
import api.ricoh.sv_glcore.VertexBufferObject;

public class PlateSphereRenderer {

    /**
     * Four vertices of five floats each, x, y, z then u, v, so the stride is 20 bytes and the
     * texcoord offset is 12 bytes, matching bindBuffers.
     */
    static final float[] kVertex = {
            -1.0f, -1.0f,  0.0f, 0.0f, 0.0f,
            -1.0f,  1.0f,  0.0f, 0.0f, 1.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 0.0f,
            1.0f,  1.0f,  0.0f, 1.0f, 1.0f
    };

    /**
     * Drawn as a triangle strip, these four indices form the two triangles of the quad.
     */
    static final short[] kIndex = {
            0, 1, 2, 3
    };

    VertexBufferObject _VBO;
    VertexBufferObject _IBO;
    protected ShaderProgram _program;

    public GLSnapshotableOffscreen _offscreen;
    public int _textureName0;
    public int _textureTarget;
    public int _textureUnit;
    public boolean _hasAlpha;
    int textureWidth;
    int textureHeight;

    /**
     * Leaves everything unset; a subclass must call init before any other method.
     */
    public PlateSphereRenderer() {
    }

    public PlateSphereRenderer(Context context,
                               int textureWidth, int textureHeight,
                               int[] vshaderIDs, int[] fshaderIDs) {
        init(context, textureWidth, textureHeight, vshaderIDs, fshaderIDs);
    }

    public PlateSphereRenderer(Context context,
                               int textureWidth, int textureHeight,
                               int textureName) {
        init(context, textureWidth, textureHeight,
                new int[]{R.raw.plate_sphere_generic_vsh},
                new int[]{R.raw.plate_sphere_generic_fsh});
        // Set after init because init resets the texture name to 0.
        _textureName0 = textureName;
    }

    /**
     * Resets the texture binding to GL_TEXTURE_2D on unit 0 with alpha enabled, then creates the
     * buffers, the shader program and an offscreen target of the given size, in that order.
     */
    protected void init(Context context,
                        int textureWidth, int textureHeight,
                        int[] vshaderIDs, int[] fshaderIDs) {
        _textureName0 = 0;
        _textureTarget = GLES20.GL_TEXTURE_2D;
        _textureUnit = GLES20.GL_TEXTURE0;
        _hasAlpha = true;

        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;

        // A failed buffer or shader step throws; other GL errors in these steps are only
        // printed.
        configureBuffers();
        configureShaders(context, vshaderIDs, fshaderIDs);
        configureOffscreenWithSize(textureWidth, textureHeight);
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
            throw new RuntimeException(e);
        }
    }

    void configureShaders(Context context, int[] vshaderIDs, int[] fshaderIDs) {
        try {
            _program = new ShaderProgram(context, vshaderIDs, fshaderIDs);
            _program.enableAttribHandle("position");
            _program.enableAttribHandle("texcoord");
            assignUniforms();
        } catch (OpenGLException e) {
            throw new RuntimeException(e);
        }
    }

    void configureOffscreenWithSize(int textureWidth, int textureHeight) {
        _offscreen = new GLSnapshotableOffscreen();
        _offscreen.initWithSize(textureWidth, textureHeight, true, false);
    }

    /**
     * Binds the texture on its unit, then the vertex buffer before setting the attribute pointers,
     * since those pointers refer to the buffer bound at that moment. GL errors are printed, not
     * thrown.
     */
    public void bindBuffers() {
        // bind Textures
        GLES20.glActiveTexture(_textureUnit);
        GLES20.glBindTexture(_textureTarget, _textureName0);
        try {
            GLResult.checkResult("");
        } catch (OpenGLException e) {
            e.printStackTrace();
        }
        // bind BOs
        _VBO.bind();
        _program.setAttribute("texcoord", 2, GLES20.GL_FLOAT, 5 * 4, (3 * 4));
        _program.setAttribute("position", 3, GLES20.GL_FLOAT, 5 * 4, (0 * 4));
        _IBO.bind();
        try {
            GLResult.checkResult("");
        } catch (OpenGLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the program before setting uniforms, because uniform values go to the program in
     * use.
     */
    public void enterToDrawWithMatrix(float[] res) {
        _program.attach();
        uniforms(); // rendering required info
    }

    public void uniforms() {
        // The sampler uniform takes a unit index, not an enum: GL_TEXTURE1 becomes 1.
        _program.setUniform("texture", _textureUnit - GLES20.GL_TEXTURE0);
    }

    /**
     * Draws into the offscreen target when one is held; after detachOffscreen, no target switch
     * happens here. Both buffers are unbound after the draw.
     */
    public void drawElements() {
        if (_offscreen != null) {
            _offscreen.use();
        }

        _IBO.drawElements(GLES20.GL_TRIANGLE_STRIP);
        // unbind all
        _IBO.unbind();
        _VBO.unbind();
        try {
            GLResult.checkResult("");
        } catch (OpenGLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands ownership to the caller, so tearDown will not destruct the returned offscreen.
     */
    public GLSnapshotableOffscreen detachOffscreen() {
        GLSnapshotableOffscreen o = _offscreen;
        _offscreen = null;
        return o;
    }

    protected void assignUniforms() throws OpenGLException {
        _program.enableUniformHandle("texture");
    }

    /**
     * Each resource is released only when present and then nulled, so calling this twice is
     * harmless. Texture state is reset only when a non-default unit was set.
     */
    public void tearDown() {
        // destruct resource objects
        if (_offscreen != null) {
            _offscreen.destruct();
            _offscreen = null;
        }
        if (_textureUnit != GLES20.GL_TEXTURE0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            _textureName0 = 0;
            _textureTarget = GLES20.GL_TEXTURE_2D;
            _textureUnit = GLES20.GL_TEXTURE0;
        }
        if (_VBO != null) {
            _VBO.close();
            _VBO = null;
        }
        if (_IBO != null) {
            _IBO.close();
            _IBO = null;
        }
        if (_program != null) {
            _program.release();
            _program = null;
        }
    }

    public int getTextureUnit() {
        return _textureUnit;
    }

    public void setTextureUnit(int textureUnit) {
        _textureUnit = textureUnit;
    }

    public int getTextureName() {
        return _textureName0;
    }

    public void setTextureName(int textureName) {
        _textureName0 = textureName;
    }
}
