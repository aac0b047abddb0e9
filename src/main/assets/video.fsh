#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_Tex;
varying vec2 v_UV;
void main() {
    gl_FragColor = texture2D(u_Tex, v_UV);
}
