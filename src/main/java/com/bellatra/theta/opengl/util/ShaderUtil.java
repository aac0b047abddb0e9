/*
 * Holds the shader variable names used for uniforms and vertex attributes as constants, so Java
 * code and GLSL sources agree on one spelling. Names with u_ and a_ prefixes follow a uniform and
 * attribute pattern, while the image-adjustment names and the tilt matrix have no prefix.
 */
package com.bellatra.theta.opengl.util;

public class ShaderUtil {

    public static final String IMAGE_TEXTURE = "u_ImageTex";
    public static final String BACKGROUND_TEXTURE = "u_BackgroundTex";
    public static final String TEXTURE_TYPE = "u_TextureType";
    public static final String TEXTURE = "u_Tex";
    public static final String TEXTURE_SIZE = "u_TexSize";

    public static final String OBJECT_TYPE = "u_ObjectType";

    public static final String TONE_CURVE = "u_ToneCurveTexture";
    /**
     * These adjustment names carry no u_ prefix, so the shader source has to declare them exactly
     * as written here.
     */
    public static final String EXPOSURE = "exposure";
    public static final String CONTRAST = "contrast";
    public static final String BRIGHTNESS = "brightness";
    public static final String SATURATION = "saturation";
    public static final String SHADOW = "shadow";
    public static final String HIGHLIGHT = "highlight";
    public static final String TEMPERATURE = "temperature";

    /**
     * Vertex attribute names, looked up separately from the uniform names above and below.
     */
    public static final String ATTRIB_POSITION = "a_Position";
    public static final String ATTRIB_UV = "a_UV";
    public static final String ATTRIB_COLOR = "a_Color";

    public static final String MODEL_MATRIX = "u_MMatrix";
    public static final String PROJECTION_MATRIX = "u_PMatrix";
    public static final String ST_MATRIX = "u_STMatrix";
    /**
     * Unlike the other matrix names, this string has no underscore after the leading u, so lookups
     * must match it character for character.
     */
    public static final String MP_MATRIX = "uMVPMatrix";

    public static final String UNIFORM_COLOR = "u_Color";
    public static final String UNIFORM_TILT_MATRIX = "tiltMatrix";

    public static final String UNIFORM_BLUR = "u_Blur";

}
