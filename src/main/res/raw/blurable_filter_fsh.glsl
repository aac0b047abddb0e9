precision mediump float;
uniform sampler2D texture;
uniform vec4 maskColor;
uniform int monochrome;
uniform bool enableBlur;
uniform bool enableCorrection;
varying vec2 v_texcoord;
vec4 imageCorrection(vec4 color);

// maskColor.a > 0 tints the picture (the blur area shown while painting); monochrome greys it
// (the trackball overlay).
void main() {
    vec4 color = texture2D(texture, v_texcoord);
    if (enableCorrection) {
        color = imageCorrection(color);
    }
    if (monochrome == 1) {
        float grey = dot(color.rgb, vec3(0.299, 0.587, 0.114));
        color = vec4(grey, grey, grey, color.a);
    }
    gl_FragColor = vec4(mix(color.rgb, maskColor.rgb, maskColor.a * 0.3), color.a);
}
