/*
 * Builds an old-film board filter. It loads board.vsh and four fragment sources, then rewrites the
 * fragment source so a marker comment becomes a call to oldFilmFilter on finalColor. It then
 * registers ten extra uniforms. Parameter values live in a nested Params object: setters write it,
 * and applyValues uploads it after the base uniforms, so setter changes reach the GPU only on the
 * next applyValues call. A static call counter shared by every instance redraws a random seed on
 * every tenth applyValues call. Params.createShader builds a shader and attaches itself as that
 * shader's params.
 */
package com.bellatra.theta.movie;

import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.util.Logger;
import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.OpenGLException;
import com.bellatra.theta.opengl.filter.FilterType;

import java.io.IOException;

public class BoardNostalgicShader2 extends BoardFilterShader {
    private final static Logger LOG = new Logger(BoardNostalgicShader2.class.getSimpleName());
    /**
     * Shared by all instances and never reset. It starts at 1 and is incremented before the test
     * in applyValues, so the first reseed happens on the ninth call overall (count reaches 10),
     * then every tenth call after that.
     */
    static int count = 1;
    private static final String[] VSH_FILE = new String[]{
            "board.vsh"};
    private static final String[] FSH_FILE = new String[]{
            "old-film.fsh",
            "Retouch.fsh",
            "acv.fsh",
            "board.fsh"};
    public static final String UNIFORM_SEPIA = "sepia";
    public static final String UNIFORM_NOISE = "noise";
    public static final String UNIFORM_NOISE_SIZE = "noiseSize";
    public static final String UNIFORM_SCRATCH = "scratch";
    public static final String UNIFORM_SCRATCH_DENSITY = "scratchDensity";
    public static final String UNIFORM_SCRATCH_WIDTH = "scratchWidth";
    public static final String UNIFORM_VIGNETTING = "vignetting";
    public static final String UNIFORM_VIGNETTING_ALPHA = "vignettingAlpha";
    public static final String UNIFORM_VIGNETTING_BLUR = "vignettingBlur";
    public static final String UNIFORM_SEED = "seed";
    /**
     * Marker searched for in the fragment source; if it is absent, String.replace leaves the
     * source unchanged and the filter call is never inserted.
     */
    private static final String COMMENT_CHANGE_FINAL_COLOR = "//Filter change finalColor";
    /**
     * Text put in place of the marker; it compiles only where finalColor, v_UV and u_TexSize are
     * in scope. filterArea repeats the texture width and height, e.g. a 1920x960 texture gives
     * (1920, 960, 1920, 960).
     */
    private static final String CODE_CHANGE_FINAL_COLOR = """
                vec4 filterArea = vec4(u_TexSize.x, u_TexSize.y, u_TexSize.x, u_TexSize.y);
                finalColor = oldFilmFilter(finalColor, v_UV, filterArea, u_TexSize);
            """;
    /**
     * Holds 0 until the first reseed; Math.random values lie in [0, 1). setSeed can override it,
     * but the next tenth applyValues call replaces it again.
     */
    private float seed;

    public static BoardNostalgicShader2 newInstance() throws IOException, OpenGLException {
        return new BoardNostalgicShader2(GLESutil.loadShader(VSH_FILE), GLESutil.loadShader(FSH_FILE));
    }

    /**
     * Same as newInstance except that the fragment sources are loaded through
     * GLESutil.loadVideoFragmentShader.
     */
    public static BoardNostalgicShader2 newInstanceForVideo() throws IOException, OpenGLException {
        return new BoardNostalgicShader2(GLESutil.loadShader(VSH_FILE), GLESutil.loadVideoFragmentShader(FSH_FILE));
    }

    /**
     * replaceShaderTextureColor is applied first, then the final-color marker is replaced, and
     * only the rewritten source reaches the base constructor.
     */
    BoardNostalgicShader2(String vs, String fs) throws IOException, OpenGLException {
        super(vs, replaceShaderFinalColor(replaceShaderTextureColor((fs))));

        // Swaps in this subclass's Params so getParams can cast it; Params.createShader later
        // replaces it with its own instance.
        params = new Params();

        // applyValues sets each of these ten names through the same constants, so a name added
        // here also needs a matching setUniform there.
        enableUniformHandle(UNIFORM_SEPIA);
        enableUniformHandle(UNIFORM_NOISE);
        enableUniformHandle(UNIFORM_NOISE_SIZE);
        enableUniformHandle(UNIFORM_SCRATCH);
        enableUniformHandle(UNIFORM_SCRATCH_DENSITY);
        enableUniformHandle(UNIFORM_SCRATCH_WIDTH);
        enableUniformHandle(UNIFORM_VIGNETTING);
        enableUniformHandle(UNIFORM_VIGNETTING_ALPHA);
        enableUniformHandle(UNIFORM_VIGNETTING_BLUR);
        enableUniformHandle(UNIFORM_SEED);
    }

    // Injects the old-film filter call at the marker comment in the fragment shader source
    private static String replaceShaderFinalColor(String src) {
        return src.replace(COMMENT_CHANGE_FINAL_COLOR, CODE_CHANGE_FINAL_COLOR);
    }

    /**
     * The cast holds only while params is a BoardNostalgicShader2.Params, which the constructor
     * and Params.createShader both ensure; a base Params here would make every getter and setter
     * throw ClassCastException.
     */
    private Params getParams() {
        return (Params) this.params;
    }

    @Override
    public void applyValues() throws IOException {
        // Base uniforms (texture size, matrices, blur) go first, then the film parameters and the
        // current seed.
        super.applyValues();

        count++;
        if (count % 10 == 0)
            seed = (float) Math.random();
        Params ps = getParams();
        setUniform(UNIFORM_SEPIA, ps.sepia);
        setUniform(UNIFORM_NOISE, ps.noise);
        setUniform(UNIFORM_NOISE_SIZE, ps.noiseSize);
        setUniform(UNIFORM_SCRATCH, ps.scratch);
        setUniform(UNIFORM_SCRATCH_DENSITY, ps.scratchDensity);
        setUniform(UNIFORM_SCRATCH_WIDTH, ps.scratchWidth);
        setUniform(UNIFORM_VIGNETTING, ps.vignetting);
        setUniform(UNIFORM_VIGNETTING_ALPHA, ps.vignettingAlpha);
        setUniform(UNIFORM_VIGNETTING_BLUR, ps.vignettingBlur);
        setUniform(UNIFORM_SEED, seed);
    }

    /**
     * The getters and setters below only read or write the current Params or seed; nothing reaches
     * the GPU until applyValues runs.
     */
    public float getSepia() {
        return getParams().sepia;
    }

    public void setSepia(float sepia) {
        getParams().sepia = sepia;
    }

    public float getNoise() {
        return getParams().noise;
    }

    public void setNoise(float noise) {
        getParams().noise = noise;
    }

    public float getNoiseSize() {
        return getParams().noiseSize;
    }

    public void setNoiseSize(float noiseSize) {
        getParams().noiseSize = noiseSize;
    }

    public float getScratch() {
        return getParams().scratch;
    }

    public void setScratch(float scratch) {
        getParams().scratch = scratch;
    }

    public float getScratchDensity() {
        return getParams().scratchDensity;
    }

    public void setScratchDensity(float scratchDensity) {
        getParams().scratchDensity = scratchDensity;
    }

    public float getScratchWidth() {
        return getParams().scratchWidth;
    }

    public void setScratchWidth(float scratchWidth) {
        getParams().scratchWidth = scratchWidth;
    }

    public float getVignetting() {
        return getParams().vignetting;
    }

    public void setVignetting(float vignetting) {
        getParams().vignetting = vignetting;
    }

    public float getVignettingAlpha() {
        return getParams().vignettingAlpha;
    }

    public void setVignettingAlpha(float vignettingAlpha) {
        getParams().vignettingAlpha = vignettingAlpha;
    }

    public float getVignettingBlur() {
        return getParams().vignettingBlur;
    }

    public void setVignettingBlur(float vignettingBlur) {
        getParams().vignettingBlur = vignettingBlur;
    }

    public float getSeed() {
        return seed;
    }

    public void setSeed(float seed) {
        this.seed = seed;
    }

    /**
     * These defaults are what a shader gets from its constructor. The full constructor also hands
     * filter type and correction items to BoardFilterShader.Params.
     */
    static public class Params extends BoardFilterShader.Params {
        public float sepia = 0.3f;
        public float noise = 0.3f;
        public float noiseSize = 1.0f;
        public float scratch = 0.3f;
        public float scratchDensity = 0.5f;
        public float scratchWidth = 1.0f;
        public float vignetting = 0.3f;
        public float vignettingAlpha = 0.5f;
        public float vignettingBlur = 0.3f;

        public Params() {
        }

        public Params(FilterType filter, ImageCorrectionItems items,
                      float sepia, float noise, float noiseSize, float scratch, float scratchDensity, float scratchWidth, float vignetting, float vignettingAlpha, float vignettingBlur) {
            super(filter, items);
            this.sepia = sepia;
            this.noise = noise;
            this.noiseSize = noiseSize;
            this.scratch = scratch;
            this.scratchDensity = scratchDensity;
            this.scratchWidth = scratchWidth;
            this.vignetting = vignetting;
            this.vignettingAlpha = vignettingAlpha;
            this.vignettingBlur = vignettingBlur;
        }

        @Override
        public BoardShader createShader() throws OpenGLException, IOException {
            // Builds through newInstance, then attaches this object so the shader reads the same
            // field values this Params holds.
            BoardShader shader = BoardNostalgicShader2.newInstance();
            shader.params = this;
            return shader;
        }
    }

}
