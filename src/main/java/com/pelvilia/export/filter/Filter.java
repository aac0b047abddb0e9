package com.pelvilia.export.filter;

import android.opengl.GLES20;

import com.bellatra.theta.opengl.filter.FilterType;
import com.calnotor.filter.ACVFilter;

import java.io.IOException;

/**
 * A colour filter of the export shader programs: it may replace the fragment shader files and
 * sets its own uniforms on the linked program.
 */
public interface Filter {
    /** Fragment shader asset files, or null for the program's default ones. */
    String[] getFragmentShader();

    /** Called once with the linked program, before the program looks up its own locations. */
    void onInit(int program);

    /** Called on every draw, with the program in use. */
    void onDraw(int program);

    /**
     * The export filter of the editor's filter type: null for none, else the mono average or the
     * type's tone curve, applied before the image corrections as the filters' CPU path does.
     */
    static Filter of(FilterType type) throws IOException {
        if (type == null || type == FilterType.NONE) {
            return null;
        }
        if (type.getAcvFile() == null) {
            return new Filter() {
                @Override public String[] getFragmentShader() { return new String[]{"exportmono.fsh", "Retouch.fsh"}; }
                @Override public void onInit(int program) { }
                @Override public void onDraw(int program) { }
            };
        }
        final ACVFilter toneCurve = new ACVFilter();
        toneCurve.setAcvFile(type.getAcvFile());
        return new Filter() {
            @Override public String[] getFragmentShader() { return new String[]{"exportacv.fsh", "Retouch.fsh", "acv.fsh"}; }

            @Override
            public void onInit(int program) {
                toneCurve.setToneCurveTextureUniformLocation(
                        GLES20.glGetUniformLocation(program, ACVFilter.UNIFORM_TONE_CURVE_TEXTURE));
                toneCurve.initTexture();
            }

            @Override public void onDraw(int program) { toneCurve.onDraw(); }
        };
    }
}
