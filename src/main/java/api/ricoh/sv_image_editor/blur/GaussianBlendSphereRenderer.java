/*
 * Draws an eight-vertex triangle strip into a texture that is attached to a framebuffer this class
 * creates. The strip is a full-width band from y 0.24 to 0.76, and it samples the textures on the
 * units the caller stores in polarTextureUnit and equatorialTextureUnit. GaussianSphereFilter
 * calls attachFramebuffer, bindBuffers, enterToDraw and drawElements, in that order. enterToDraw
 * attaches the shader and uploads the uniforms, and drawElements then supplies the attributes.
 * tearDown frees the shader, both buffers and the framebuffer.
 */
package api.ricoh.sv_image_editor.blur;

import android.content.Context;

import api.ricoh.sv_glcore.OpenGLException;
import api.ricoh.sv_glcore.ShaderProgram;
import api.ricoh.sv_glcore.VertexBufferObject;
import api.ricoh.sv_image_editor.R;

import java.nio.IntBuffer;

import static android.opengl.GLES20.*;

public class GaussianBlendSphereRenderer {

    ShaderProgram _program;
    VertexBufferObject _VBO, _IBO;

    int _textureHeight;
    int _textureWidth;

    public GaussianBlendSphereRenderer(Context context, int width, int height) {
        _textureWidth = width;
        _textureHeight = height;

        configureBuffers();
        configureShaders(context);
    }

    /**
     * These hold GL_TEXTUREn enum values, not unit indices; uniforms() converts them to indices by
     * subtracting GL_TEXTURE0.
     */
    public int polarTextureUnit;
    public int equatorialTextureUnit;

    void configureBuffers()
    {
        try {
            // If building either buffer throws, the exception is only printed and the field stays
            // null, so a later bind on it throws NullPointerException.
            _VBO = VertexBufferObject.newArray(kBrushVertex);
            _IBO = VertexBufferObject.newUnsignedElementArray(kBrushIndex);
        } catch (OpenGLException e) {
            e.printStackTrace();
        }
    }

    void configureShaders(Context context)
    {
        final int[] vshs = {
                R.raw.blend_vsh
        };
        final int[] fshs = {
                R.raw.blend_fsh
        };
        try {
            // A failure here is likewise only printed, which leaves _program null for enterToDraw.
            _program = new ShaderProgram(context, vshs, fshs);

            _program.enableAttribHandle("position");
            _program.enableAttribHandle("normal");

            _program.enableUniformHandle("texture");
            _program.enableUniformHandle("sourceTexture");
            _program.enableUniformHandle("center");
            _program.enableUniformHandle("alpha");
        } catch (OpenGLException e) {
            e.printStackTrace();
        }
    }

    public void bindBuffers() {

    }

    public void enterToDraw() {
        _program.attach();
        uniforms();
    }

    public void drawElements() {
        _VBO.bind();

        // Each vertex is six floats, or 24 bytes: position in floats 0 to 2 and normal in floats 3
        // to 5, starting at byte 12. The third normal component rises from 0 to 1 between y 0.24
        // and 0.26 and falls back to 0 between y 0.74 and 0.76.
        _program.setAttribute("normal", 3, GL_FLOAT, 6 * 4, 3 * 4);
        _program.setAttribute("position", 3, GL_FLOAT, 6 * 4, 0);

        // The viewport uses the width and height given to the constructor, not the size of the
        // texture passed to attachFramebuffer.
        glViewport(0, 0, _textureWidth, _textureHeight);
        _IBO.bind();
        _IBO.drawElements(GL_TRIANGLE_STRIP);

        _IBO.unbind();

        _VBO.unbind();
    }

    private int[] FBO = new int[1];

    public void attachFramebuffer(int targetTexture) {

        // Each call generates a new framebuffer name into FBO[0], and tearDown deletes that name.
        glGenFramebuffers(1, IntBuffer.wrap(FBO));
        glBindFramebuffer(GL_FRAMEBUFFER, FBO[0]);

        glFramebufferTexture2D(GL_FRAMEBUFFER,
                GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D,
                targetTexture, 0);

        glCheckFramebufferStatus(GL_FRAMEBUFFER);
    }

    void uniforms()
    {
        // Sampler uniforms take a unit index. With polarTextureUnit set to GL_TEXTURE4, as
        // GaussianSphereFilter sets it, the value sent is 4; equatorial GL_TEXTURE6 sends 6.
        _program.setUniform("texture", polarTextureUnit - GL_TEXTURE0);
        _program.setUniform("sourceTexture", equatorialTextureUnit - GL_TEXTURE0);

        _program.setUniform("center", .0f, .0f, .0f, 0.0f);
        _program.setUniform("alpha", 1.0f);
    }

    /**
     * Each step checks before freeing and then resets its field, so a second call does nothing
     * more. glBindTexture unbinds on whichever unit is currently active, and polarTextureUnit then
     * returns to GL_TEXTURE0.
     */
    void tearDown() {
        if(_program != null) {
            _program.release();
            _program = null;
        }

        if (polarTextureUnit != GL_TEXTURE0) {
            glBindTexture(GL_TEXTURE_2D, 0);
            polarTextureUnit = GL_TEXTURE0;
        }

        if (_VBO != null) {
            _VBO.close();
            _VBO = null;
        }
        if (_IBO != null) {
            _IBO.close();
            _IBO = null;
        }

        if (FBO[0] != 0) {
            glDeleteFramebuffers(1, IntBuffer.wrap(FBO));
            FBO[0] = 0;
        }
    }

    // =========================================================================
    // Constants

    final static float[] kBrushVertex = {
        0.f, 0.24f, .0f, .0f, .0f, .0f,
        1.f, 0.24f, .0f, .0f, .0f, .0f,

        .0f, 0.26f, .0f, .0f, .0f, 1.f,
        1.f, 0.26f, .0f, .0f, .0f, 1.f,

        .0f, 0.74f, .0f, .0f, .0f, 1.f,
        1.f, 0.74f, .0f, .0f, .0f, 1.f,

        .0f, 0.76f, .0f, .0f, .0f, 0.f,
        1.f, 0.76f, .0f, .0f, .0f, 0.f
    };

    final static short[] kBrushIndex = {
        0, 1, 2, 3, 4, 5, 6, 7
    };
}
