attribute vec4 a_Position;
attribute vec2 a_UV;
uniform mat4 uMVPMatrix;
uniform mat4 u_STMatrix;
varying vec2 v_UV;
varying vec2 v_STUV;

void main() {
    v_UV = a_UV;
    v_STUV = (u_STMatrix * vec4(a_UV, 0.0, 1.0)).xy;
    gl_Position = uMVPMatrix * a_Position;
}
