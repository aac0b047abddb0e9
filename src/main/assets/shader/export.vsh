// Flat export (FlatShadedProgram): one textured rectangle; u_STMatrix maps the decoder frame's UV.
attribute vec4 a_Position;
attribute vec2 a_UV;
uniform mat4 uMVPMatrix;
uniform mat4 u_STMatrix;
varying vec2 v_UV;
varying vec2 v_RawUV;

void main() {
    gl_Position = uMVPMatrix * a_Position;
    v_UV = (u_STMatrix * vec4(a_UV, 0.0, 1.0)).xy;
    v_RawUV = a_UV;
}
