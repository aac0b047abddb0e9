/*
 * Runs one blur pass along X or Y, chosen by BlurDirection. A four-vertex strip reads the middle
 * band of the texture on textureUnit and renders it into the GLOffscreen the caller assigns to
 * offscreen. configureShaders can be called again between passes to switch direction, because it
 * releases the previous program first. Before a pass, the caller sets offscreen and textureUnit;
 * the pass itself is bindBuffers, enterToDraw, then drawElements. tearDown frees the shader, the
 * assigned offscreen and both buffers.
 */
package api.ricoh.sv_image_editor.blur;

import android.content.Context;

import api.ricoh.sv_glcore.OpenGLException;
import api.ricoh.sv_glcore.R;
import api.ricoh.sv_glcore.ShaderProgram;
import api.ricoh.sv_glcore.VertexBufferObject;
import api.ricoh.sv_glcore.util.GLOffscreen;

import static android.opengl.GLES20.*;

public class GaussianBlurSphereRenderer
{   
    ShaderProgram _program;
    VertexBufferObject _VBO, _IBO;

    int _textureHeight;
    int _textureWidth;
    /**
     * Passed to ShaderProgram each time configureShaders runs.
     */
    Context _context;

    public int textureUnit;
    public GLOffscreen offscreen;

    public GaussianBlurSphereRenderer(Context context, int width, int height, BlurDirection blurDir) {
        _context = context;
        _textureWidth = width;
        _textureHeight = height;

        configureBuffers();
        configureShaders(blurDir);
    }

    @Deprecated
    public GaussianBlurSphereRenderer(int width, int height, BlurDirection blurDir) {
        _textureWidth = width;
        _textureHeight = height;

        configureBuffers();
        configureShaders(blurDir);
    }

    void configureBuffers()
    {
        try {
            // If either buffer fails to build, the exception is only printed and the field stays
            // null, so a later bind on it throws NullPointerException.
            _VBO = VertexBufferObject.newArray(kBlurVertex);
            _IBO = VertexBufferObject.newUnsignedElementArray(kBlurIndex);
        } catch (OpenGLException e) {
            e.printStackTrace();
        }
    }

    void configureShaders(BlurDirection blurDir)
    {
        final int[] vshs = {
                R.raw.gaussian_filter
        };
        final int[] fshs = {
                BlurDirection.Xblur.equals(blurDir) ? R.raw.gaussian_x_filter : R.raw.gaussian_y_filter
        };

        try {
            // Releasing first keeps a single program alive while GaussianSphereFilter reconfigures
            // this renderer for each pass.
            if (_program != null) {
                _program.release();
                _program = null;
            }
            _program = new ShaderProgram(_context, vshs, fshs);

            _program.enableAttribHandle("position");
            _program.enableAttribHandle("texcoord");

            _program.enableUniformHandle("texture");
            _program.enableUniformHandle("size");
            _program.enableUniformHandle("flip_virtical");
        } catch (OpenGLException e) {
            e.printStackTrace();
        }
    }

    public void bindBuffers() {
        _VBO.bind();
    }

    public void enterToDraw() {
        _program.attach();
        uniforms();
    }

    public void drawElements() {
        // offscreen must be assigned before this call, since the pass renders into it.
        offscreen.use();

        _VBO.bind();

        // Each vertex is five floats, or 20 bytes: position in the first three and texcoord in the
        // last two, starting at byte 12.
        _program.setAttribute("texcoord", 2, GL_FLOAT, 5 * 4, 3 * 4);
        _program.setAttribute("position", 3, GL_FLOAT, 5 * 4, 0);

        _IBO.bind();
        _IBO.drawElements(GL_TRIANGLE_STRIP);

        _IBO.unbind();

        _VBO.unbind();
    }

    void uniforms()
    {
        // The unit enum is converted to an index: GL_TEXTURE5 sends 5.
        _program.setUniform("texture", textureUnit - GL_TEXTURE0);
        _program.setUniform("flip_virtical", 0);
        // This is one texel in texture coordinates, e.g. 1/512 by 1/256 for the 512x256 passes in
        // GaussianSphereFilter.
        _program.setUniform("size", 1.0f / _textureWidth, 1.0f / _textureHeight);
    }

    public void tearDown() {
        if(_program != null) {
            _program.release();
            _program = null;
        }

        if (offscreen != null) {
            offscreen.destruct();
            offscreen = null;
        }

        if (textureUnit != GL_TEXTURE0) {
            glBindTexture(GL_TEXTURE_2D, 0);
            textureUnit = GL_TEXTURE0;
        }

        if (_VBO != null) {
            _VBO.close();
            _VBO = null;
        }
        if (_IBO != null) {
            _IBO.close();
            _IBO = null;
        }
    }

    // =========================================================================
    // Constants

    final static float[] kBlurVertex = {
        -1.f, -0.6f, .0f, 0.f, 0.2f,
        -1.f,  0.6f, .0f, 0.f, 0.8f,
         1.f, -0.6f, .0f, 1.f, 0.2f,
         1.f,  0.6f, .0f, 1.f, 0.8f
    };

    /**
     * The quad spans x from -1 to 1 and y from -0.6 to 0.6 in clip space, with texcoord v from 0.2
     * to 0.8. Rows 20% to 80% of the source therefore land on the same rows of the target, and the
     * top and bottom fifths are not drawn.
     */
    final static short[] kBlurIndex = {
        0, 1, 2, 3
    };
}
