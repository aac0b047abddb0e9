#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_Tex;
uniform float u_Alpha;
varying vec2 v_UV;
void main() {
    vec4 color = texture2D(u_Tex, v_UV);
    gl_FragColor = vec4(color.rgb, color.a * u_Alpha);
}
