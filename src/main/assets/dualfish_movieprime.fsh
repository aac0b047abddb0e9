#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_Tex;
uniform bool fullRange;
varying vec2 v_UV1;
varying vec2 v_UV2;
varying float v_Blend;
void main() {
    vec4 color = mix(texture2D(u_Tex, v_UV1), texture2D(u_Tex, v_UV2), v_Blend);
    // Limited-range video (16..235) is stretched to full range.
    if (!fullRange) {
        color.rgb = clamp((color.rgb - 16.0 / 255.0) * (255.0 / 219.0), 0.0, 1.0);
    }
    gl_FragColor = color;
}
