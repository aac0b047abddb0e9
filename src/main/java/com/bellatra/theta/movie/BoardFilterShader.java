/*
 * Extends the board shader with tone-curve filtering and seven image corrections. At construction
 * the fragment source's marker comment is swapped for calls to acvFilter and retouch, and the
 * matching uniforms are registered. Each applyValues call runs the base setup, keeps one ACVFilter
 * whose curve file matches the current filter type, rebuilds it when the file changes, then sends
 * the model matrix and the correction values. The setters only write into Params, so changes reach
 * the GPU on the next applyValues; Params can also create a shader that uses it as its settings.
 */
package com.bellatra.theta.movie;

import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.util.Logger;
import com.jalnevo.opengl.GLESutil;
import com.jalnevo.opengl.OpenGLException;
import com.bellatra.theta.opengl.filter.ACVFilter;
import com.bellatra.theta.opengl.filter.FilterType;

import java.io.IOException;

public class BoardFilterShader extends BoardShader {

   private final static Logger LOG
      = new Logger(BoardFilterShader.class.getSimpleName());

   private final static String[] VSH_FILE = {
      "board.vsh"};
   private final static String[] FSH_FILE = {
      "Retouch.fsh",
      "acv.fsh",
      "board.fsh"
   };

   /**
    * Marker text in the fragment source; String.replace leaves the source unchanged if the marker
    * is absent, and then no filter code is inserted.
    */
   private static final String COMMENT_CHANGE_TEXTURE_COLOR =
      "//Filter change textureColor";
   /**
    * The tone curve runs before retouch, so the corrections act on the curve-mapped color.
    */
   private static final String CODE_CHANGE_TEXTURE_COLOR =
      "    textureColor = acvFilter(textureColor);\n" +
         "    textureColor = retouch(textureColor);\n";

   /**
    * Uniform names, registered in the constructor before any setUniform or getUniformHandle call
    * uses them.
    */
   public static final String UNIFORM_BRIGHTNESS = "brightness";
   public static final String UNIFORM_CONTRAST = "contrast";
   public static final String UNIFORM_SATURATION = "saturation";
   public static final String UNIFORM_EXPOSURE = "exposure";
   public static final String UNIFORM_TEMPERATURE = "temperature";
   public static final String UNIFORM_HIGHLIGHT = "highlight";
   public static final String UNIFORM_SHADOW = "shadow";
   public static final String UNIFORM_TONE_CURVE_TEXTURE = "u_ToneCurveTexture";

   /**
    * Created lazily by applyValues, and destroyed when the curve file changes or on release.
    */
   private ACVFilter acvFilter;

   /**
    * Replaces the base's params with a fresh Params that holds the default filter type and
    * corrections; createShader later swaps in its own Params.
    */
   BoardFilterShader(
      final String vsh,
      final String fsh) throws IOException, OpenGLException {
      super(vsh, replaceShaderTextureColor(fsh));
      params = new Params();
      enableUniformHandle(UNIFORM_BRIGHTNESS);
      enableUniformHandle(UNIFORM_CONTRAST);
      enableUniformHandle(UNIFORM_SATURATION);
      enableUniformHandle(UNIFORM_EXPOSURE);
      enableUniformHandle(UNIFORM_TEMPERATURE);
      enableUniformHandle(UNIFORM_HIGHLIGHT);
      enableUniformHandle(UNIFORM_SHADOW);
      enableUniformHandle(UNIFORM_TONE_CURVE_TEXTURE);
   }

   public static BoardFilterShader newInstance()
      throws IOException, OpenGLException {
      return new BoardFilterShader(
         GLESutil.loadShader(VSH_FILE),
         GLESutil.loadShader(FSH_FILE));
   }

   /**
    * Same vertex source, but the fragment list goes through the video variant of the loader.
    */
   public static BoardFilterShader newInstanceForVideo()
      throws IOException, OpenGLException {
      return new BoardFilterShader(
         GLESutil.loadShader(VSH_FILE),
         GLESutil.loadVideoFragmentShader(FSH_FILE));
   }

   protected static String replaceShaderTextureColor(final String fsh) {
      return fsh.replace(COMMENT_CHANGE_TEXTURE_COLOR,
         CODE_CHANGE_TEXTURE_COLOR);
   }

   private Params getParams() {
      return (Params) params;
   }

   @Override
   public void applyValues() throws IOException {
      // Order matters: the base setup runs first, then the tone curve filter is made current, then
      // the uniforms are written.
      super.applyValues();

      Params params = getParams();

      // Example: switching acvFilterType to a type with a different curve file destroys the old
      // filter here, and a new one is built below; two types that share a file keep the existing
      // filter. acvFilterType must not be null, since getAcvFile is called on it.
      if (acvFilter != null
         && !params.acvFilterType.getAcvFile()
         .equals(acvFilter.getAcvFile())) {
         acvFilter.destroy();
         acvFilter = null;
      }

      if (acvFilter == null) {
         acvFilter = new ACVFilter();
         acvFilter.setAcvFile(params.acvFilterType.getAcvFile());
         // The uniform location is set before initTexture and onInitialized run.
         acvFilter.setToneCurveTextureUniformLocation(
            getUniformHandle(UNIFORM_TONE_CURVE_TEXTURE));
         acvFilter.initTexture();
         acvFilter.onInitialized();
         LOG.i("ACV:" + params.acvFilterType);
      }

      // set uniform & texture to shader
      acvFilter.onDraw();

      // Sends the inherited modelMatrix on every call.
      setUniformMatrix4("u_MMatrix", modelMatrix);

      ImageCorrectionItems items = params.imageCorrectionItems;

      setUniform(UNIFORM_BRIGHTNESS, items.getBrightness());
      setUniform(UNIFORM_CONTRAST, items.getContrast());
      setUniform(UNIFORM_SATURATION, items.getSaturation());
      setUniform(UNIFORM_EXPOSURE, items.getExposure());
      // The uniform takes getDrawTemperature, not the value that getTemperature returns.
      setUniform(UNIFORM_TEMPERATURE, items.getDrawTemperature());
      setUniform(UNIFORM_HIGHLIGHT, items.getHighlight());
      setUniform(UNIFORM_SHADOW, items.getShadow());

   }

   // ----------- Filter Control Functions starts ---------------------

   public float getBrightness() {
      return getParams().imageCorrectionItems.getBrightness();
   }

   /**
    * Each setter only updates the Params object; the shader receives the value at the next
    * applyValues.
    */
   public void setBrightness(float brightness) {
      getParams().imageCorrectionItems.setBrightness(brightness);
   }

   public float getContrast() {
      return getParams().imageCorrectionItems.getContrast();
   }

   public void setContrast(float contrast) {
      getParams().imageCorrectionItems.setContrast(contrast);
   }

   public float getSaturation() {
      return getParams().imageCorrectionItems.getSaturation();
   }

   public void setSaturation(float saturation) {
      getParams().imageCorrectionItems.setSaturation(saturation);
   }

   public float getExposure() {
      return getParams().imageCorrectionItems.getExposure();
   }

   public void setExposure(float exposure) {
      getParams().imageCorrectionItems.setExposure(exposure);
   }

   public float getTemperature() {
      return getParams().imageCorrectionItems.getTemperature();
   }

   public void setTemperature(float temperature) {
      getParams().imageCorrectionItems.setTemperature(temperature);
   }

   public float getHighlight() {
      return getParams().imageCorrectionItems.getHighlight();
   }

   public void setHighlight(float highlight) {
      getParams().imageCorrectionItems.setHighlight(highlight);
   }

   public float getShadow() {
      return getParams().imageCorrectionItems.getShadow();
   }

   public void setShadow(float shadow) {
      getParams().imageCorrectionItems.setShadow(shadow);
   }

   /**
    * A change of curve file takes effect at the next applyValues, which rebuilds the filter.
    */
   public void setACVFilterType(FilterType acvFilter) {
      getParams().acvFilterType = acvFilter;
   }

   // ----------- Filter Control Functions ends ---------------------

   @Override
   public void release() {
      // Destroys the filter after the base release; clearing the field means a later applyValues
      // would build a new one.
      super.release();
      if (acvFilter != null) {
         acvFilter.destroy();
         acvFilter = null;
      }
   }

   /**
    * Settings holder: the default filter type is VIRGO with a default ImageCorrectionItems.
    */
   public static class Params extends BoardShader.Params {
      // ----------- Filter Control Items starts ---------------------
      public FilterType acvFilterType = FilterType.VIRGO;
      public ImageCorrectionItems imageCorrectionItems = new ImageCorrectionItems();
      // ----------- Filter Control Items ends ---------------------

      public Params() {
         super();
      }

      public Params(
         FilterType acvFilterType,
         float brightness, float contrast,
         float saturation, float exposure,
         float temperature,
         float highlight, float shadow) {
         this.acvFilterType = acvFilterType;
         this.imageCorrectionItems = new ImageCorrectionItems(
            brightness, contrast, saturation, exposure,
            temperature, highlight, shadow);
      }

      /**
       * Stores the given corrections instance itself, so later setter calls on the shader change
       * the caller's object.
       */
      public Params(
         FilterType acvFilterType,
         ImageCorrectionItems imageCorrectionItems) {
         this.acvFilterType = acvFilterType;
         this.imageCorrectionItems = imageCorrectionItems;
      }

      @Override
      public BoardShader createShader() throws OpenGLException, IOException {
         // Builds a shader and makes this Params its settings, replacing the one its constructor
         // made, so setter calls on the shader write into this object.
         final BoardFilterShader shader = BoardFilterShader.newInstance();
         shader.params = this;
         return shader;
      }
   }
}
