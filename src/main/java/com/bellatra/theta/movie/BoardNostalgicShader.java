/*
 * Extends the board shader with an old-film effect: the fragment source's marker comment is
 * replaced by a call to oldFilmFilter on the final color, and seven uniforms are registered for
 * it. Each applyValues call runs the base setup and advances a counter that refreshes a random
 * value and bumps the time value at every tenth count. It then sends the model matrix and the
 * sepia, noise, scratch and vignetting settings. Those settings live in Params and reach the GPU
 * on the next applyValues.
 */
package com.bellatra.theta.movie;

import com.jalnevo.util.Logger;
import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.OpenGLException;

import java.io.IOException;

public class BoardNostalgicShader extends BoardShader {

   private final static Logger LOG =
      new Logger(BoardNostalgicShader.class.getSimpleName());

   private final static String[] VSH_FILE = {
      "board.vsh"
   };
   private final static String[] FSH_FILE = {
      "oldfilm.fsh",
      "board.fsh"};

   /**
    * The inserted line uses finalColor and v_UV, so the marker must sit where both are in scope;
    * if the marker is missing, the source is left as is.
    */
   private static final String COMMENT_CHANGE_FINAL_COLOR =
      "//Filter change finalColor";
   private static final String CODE_CHANGE_FINAL_COLOR =
      "    finalColor = oldFilmFilter(finalColor, v_UV);\n";

   public static final String UNIFORM_SEPIA = "SepiaValue";
   public static final String UNIFORM_NOISE = "NoiseValue";
   public static final String UNIFORM_SCRATCH = "ScratchValue";
   public static final String UNIFORM_INNER_VIGNETTING = "InnerVignetting";
   public static final String UNIFORM_OUTER_VIGNETTING = "OuterVignetting";
   public static final String UNIFORM_RANDOM = "RandomValue";
   public static final String UNIFORM_TIMELAPSE = "TimeLapse";

   /**
    * Animation state sent as uniforms; applyValues changes it only when count reaches a multiple
    * of 10.
    */
   private float random = 0.0f;
   private float timeLapse = 0.0f;

   private int count = 1;

   BoardNostalgicShader(
      final String vsh,
      final String fsh) throws IOException, OpenGLException {
      super(vsh, replaceShaderFinalColor(fsh));
      params = new Params();
      enableUniformHandle(UNIFORM_SEPIA);
      enableUniformHandle(UNIFORM_NOISE);
      enableUniformHandle(UNIFORM_SCRATCH);
      enableUniformHandle(UNIFORM_INNER_VIGNETTING);
      enableUniformHandle(UNIFORM_OUTER_VIGNETTING);
      enableUniformHandle(UNIFORM_RANDOM);
      enableUniformHandle(UNIFORM_TIMELAPSE);
   }

   public static BoardNostalgicShader newInstance()
      throws IOException, OpenGLException {
      return new BoardNostalgicShader(
         GLESutil.loadShader(VSH_FILE),
         GLESutil.loadShader(FSH_FILE));
   }

   public static BoardNostalgicShader newInstanceForVideo()
      throws IOException, OpenGLException {
      return new BoardNostalgicShader(
         GLESutil.loadShader(VSH_FILE),
         GLESutil.loadVideoFragmentShader(FSH_FILE));
   }

   private static String replaceShaderFinalColor(
      final String fsh) {
      return fsh.replace(
         COMMENT_CHANGE_FINAL_COLOR,
         CODE_CHANGE_FINAL_COLOR);
   }

   private Params getParams() {
      return (Params)params;
   }

   @Override
   public void applyValues() throws IOException {
      super.applyValues();

      // count starts at 1 and is incremented first, so the first refresh happens on the ninth call
      // (count 10), then on every tenth call after that.
      count++;
      if (count % 10 == 0) {
         random = (float)Math.random();
         timeLapse += 1;
      }

      setUniformMatrix4("u_MMatrix", modelMatrix);

      Params params = getParams();
      setUniform(UNIFORM_SEPIA, params.sepia);
      setUniform(UNIFORM_NOISE, params.noise);
      setUniform(UNIFORM_SCRATCH, getParams().scratch);
      // Vignetting maps to an inner and an outer edge 0.4 apart: the default 0.3 gives 0.7 and
      // 1.1.
      setUniform(UNIFORM_INNER_VIGNETTING, 1f - params.vignetting);
      setUniform(UNIFORM_OUTER_VIGNETTING, 1.4f - params.vignetting);
      setUniform(UNIFORM_RANDOM, random);
      setUniform(UNIFORM_TIMELAPSE, timeLapse);
   }

   // ----------- Filter Control Functions starts ---------------------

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

   public float getScratch() {
      return getParams().scratch;
   }

   public void setScratch(float scratch) {
      getParams().scratch = scratch;
   }

   public float getVignetting() {
      return getParams().vignetting;
   }

   public void setVignetting(float vignetting) {
      getParams().vignetting = vignetting;
   }

   public float getRandom() {
      return random;
   }

   /**
    * Sends the uniform at once as well as storing it; the next refresh in applyValues overwrites
    * it.
    */
   public void setRandom(float random) {
      this.random = random;
      setUniform(UNIFORM_RANDOM, random);
   }

   /**
    * Reading also pushes the current timeLapse to the shader.
    */
   public float getTimeLapse() {
      setUniform(UNIFORM_TIMELAPSE, this.timeLapse);
      return timeLapse;
   }

   /**
    * Stored only; sent at the next applyValues and increased by 1 at each refresh.
    */
   public void setTimeLapse(float timeLapse) {
      this.timeLapse = timeLapse;
   }
   // ----------- Filter Control Functions ends ---------------------


   public static class Params extends BoardShader.Params {
      // ----------- Filter Control Items starts ---------------------
      public float sepia = 0f;
      public float noise = 0f;
      /**
       * Defaults: no sepia or noise, and 0.3 for scratch and vignetting.
       */
      public float scratch = 0.3f;
      public float vignetting = 0.3f;
      // ----------- Filter Control Items ends ---------------------

      public Params() {
         super();
      }

      public Params(
         float sepia, float noise, float scratch, float vignetting) {
         this.sepia = sepia;
         this.noise = noise;
         this.scratch = scratch;
         this.vignetting = vignetting;
      }

      @Override
      public BoardShader createShader() throws OpenGLException, IOException {
         // Builds a shader and makes this Params its settings, so the shader's setters write into
         // this object.
         final BoardNostalgicShader shader = BoardNostalgicShader.newInstance();
         shader.params = this;
         return shader;
      }
   }


}
