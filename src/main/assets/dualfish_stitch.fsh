#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES texture;
uniform bool fullRange;
varying vec2 v_UVA;
varying vec2 v_UVB;
varying float v_X;
void main() {
    // Lens A covers the front half (|x| < 0.5), lens B the back; they blend across the seam.
    float weightB = smoothstep(0.46, 0.54, abs(v_X));
    vec4 color = mix(texture2D(texture, v_UVA), texture2D(texture, v_UVB), weightB);
    if (!fullRange) {
        color.rgb = clamp((color.rgb - 16.0 / 255.0) * (255.0 / 219.0), 0.0, 1.0);
    }
    gl_FragColor = color;
}
