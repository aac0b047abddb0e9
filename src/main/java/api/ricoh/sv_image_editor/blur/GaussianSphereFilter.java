/*
 * Builds a blurred copy of srcTexture by running it along two routes and merging them. The first
 * route tilts the source by +90 degrees into 512x256, blurs it along X and then Y, and tilts the
 * result back by -90 degrees at full size. The second route blurs from SourceTextureUnit, the unit
 * the first tilt was given along with srcTexture. A blend pass then draws the middle band of the
 * second route over the first, and that texture is detached and returned. Texture units 2 to 6 are
 * assigned per stage, and the framebuffer binding, depth test and culling are restored before
 * returning.
 */
package api.ricoh.sv_image_editor.blur;

import android.content.Context;

import api.ricoh.sv_glcore.util.GLOffscreen;
import api.ricoh.sv_glcore.util.Tilt3D;
import api.ricoh.sv_glcore.util.TiltSphereRenderer;

import static android.opengl.GLES20.*;

public class GaussianSphereFilter 
{
    private static final int TextureUnitForTilt1 = GL_TEXTURE3;
    private static final int TextureUnitForTilt2 = GL_TEXTURE4;
    private static final int TextureUnitForBlur1 = GL_TEXTURE5;
    private static final int TextureUnitForBlur2 = GL_TEXTURE6;

    public static final int SourceTextureUnit = GL_TEXTURE2;

    private boolean depthTestEnabled;
    private boolean cullFaceEnabled;
    private int[]   cullFaceMode = new int[1];

    private TiltSphereRenderer _tiltRenderer1, _tiltRenderer2;
    private GaussianBlurSphereRenderer _blurRenderer;
    private GaussianBlendSphereRenderer _blendRenderer;

    private int[] oldFBO = new int[1];

    public int buildBlurTexture(Context context, int srcTexture ,int width,int height)
    {
        // The caller's framebuffer binding is saved here and rebound just before returning.
        glGetIntegerv(GL_FRAMEBUFFER_BINDING, oldFBO, 0);

        backupGLState();

        // initRenderer
        glDisable(GL_DEPTH_TEST);
        glEnable(GL_CULL_FACE);
        // Front faces are culled while the tilt and blur passes run; culling and depth test are
        // both switched off again before the blend.
        glCullFace(GL_FRONT);

        // Each renderer and offscreen is created while its own unit is active, and later passes
        // name these units: 3 for the first tilt, 4 for the second tilt, and 5 and 6 for the two
        // offscreens.
        glActiveTexture(TextureUnitForTilt1);
        // The first tilt and every blur pass run at 512x256; only the second tilt and the blend
        // use the caller's width and height.
        _tiltRenderer1 = new TiltSphereRenderer(context, 512, 256, Tilt3D.Tilt3DMake(.0f, (float)Math.toRadians(90.0), .0f));
        glActiveTexture(TextureUnitForTilt2);
        _tiltRenderer2 = new TiltSphereRenderer(context, width, height, Tilt3D.Tilt3DMake(.0f, (float)Math.toRadians(-90.0), .0f));
        _blurRenderer = new GaussianBlurSphereRenderer(context, 512, 256, BlurDirection.Xblur);
        _blendRenderer = new GaussianBlendSphereRenderer(context, width, height);

        GLOffscreen offscreen1 = null, offscreen2 = null;
        glActiveTexture(TextureUnitForBlur1);
        {
            offscreen1 = new GLOffscreen();
            offscreen1.initWithSize(512, 256, true);
        }
        glActiveTexture(TextureUnitForBlur2);
        {
            offscreen2 = new GLOffscreen();
            offscreen2.initWithSize(512, 256, true);
        }

        // Route one: tilt srcTexture, blur along X from unit 3 into offscreen1, then along Y from
        // unit 5 into offscreen2.
        tiltTexture(_tiltRenderer1, SourceTextureUnit, srcTexture);
        blurTexture(offscreen1, TextureUnitForTilt1, BlurDirection.Xblur);
        blurTexture(offscreen2, TextureUnitForBlur1, BlurDirection.Yblur);

        // This tilt must read offscreen2 before the second Y pass overwrites it. Route two then
        // reuses both offscreens: X from SourceTextureUnit into offscreen1, then Y into
        // offscreen2.
        tiltTexture(_tiltRenderer2, TextureUnitForBlur2, offscreen2.getColorTexture()[0]);
        blurTexture(offscreen1, SourceTextureUnit, BlurDirection.Xblur);
        blurTexture(offscreen2, TextureUnitForBlur1, BlurDirection.Yblur);

        glDisable(GL_DEPTH_TEST);
        glDisable(GL_CULL_FACE);
        // Draws the band from unit 6 (offscreen2) over the output texture of _tiltRenderer2, with
        // unit 4 as the polar input.
        blendTexture(TextureUnitForTilt2, TextureUnitForBlur2, _tiltRenderer2._offscreen.getColorTexture()[0]);

        // The texture is taken out of the offscreen before tearDownRenderers tears down
        // _tiltRenderer2, and this texture name is what the caller receives.
        int result = _tiltRenderer2._offscreen.detachTexture();

        // tearDown
        offscreen1.destruct();
        offscreen2.destruct();
        tearDownRenderers();
        restoreGLState();

        glBindFramebuffer(GL_FRAMEBUFFER, oldFBO[0]);

        return result;
    }

    /**
     * destTextureUnit becomes the renderer's unit and srcTextureUnit is stored in _textureName0;
     * at its first use it carries the srcTexture name. The matrix is a new float[16], which Java
     * fills with zeros.
     */
    private void tiltTexture(TiltSphereRenderer renderer, int destTextureUnit, int srcTextureUnit) {
        renderer._textureUnit = destTextureUnit;
        renderer._textureName0 = srcTextureUnit;

        renderer.enterToDrawWithMatrix(new float[16]);
        renderer.bindBuffers();
        renderer.drawElements();
    }


    /**
     * Every blur pass shares the single _blurRenderer: each call retargets its offscreen and input
     * unit and rebuilds its shader for blurDir.
     */
    private void blurTexture(GLOffscreen offscreen, int textureUnit, BlurDirection blurDir) {
        _blurRenderer.offscreen = offscreen;
        _blurRenderer.textureUnit = textureUnit;

        _blurRenderer.configureShaders(blurDir);

        _blurRenderer.bindBuffers();
        _blurRenderer.enterToDraw();
        _blurRenderer.drawElements();
    }

    private void blendTexture(int polar, int equatorial, int dest) {
        _blendRenderer.polarTextureUnit = polar;
        _blendRenderer.equatorialTextureUnit = equatorial;
        _blendRenderer.attachFramebuffer(dest);

        _blendRenderer.bindBuffers();
        _blendRenderer.enterToDraw();
        _blendRenderer.drawElements();
    }

    private void tearDownRenderers() {
        _tiltRenderer1.tearDown();
        _tiltRenderer2.tearDown();
        _blurRenderer.tearDown();
        _blendRenderer.tearDown();
    }

    /**
     * Only the depth test, face culling and cull mode are saved; the active texture unit and the
     * viewport are not among them.
     */
    private void backupGLState() {
        depthTestEnabled = glIsEnabled(GL_DEPTH_TEST);
        cullFaceEnabled = glIsEnabled(GL_CULL_FACE);
        glGetIntegerv(GL_CULL_FACE_MODE, cullFaceMode, 0);
    }

    private void restoreGLState() {
        if (depthTestEnabled) {
            glEnable(GL_DEPTH_TEST);
        } else {
            glDisable(GL_DEPTH_TEST);
        }

        if (cullFaceEnabled) {
            glEnable(GL_CULL_FACE);
        } else {
            glDisable(GL_CULL_FACE);
        }

        glCullFace(cullFaceMode[0]);
    }

}
