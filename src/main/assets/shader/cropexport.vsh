attribute vec4 a_Position;
attribute vec2 a_UV;
uniform mat4 u_MMatrix;
uniform mat4 u_PMatrix;
uniform mat4 u_STMatrix;
uniform mat4 tiltMatrix;
varying vec2 v_UV;
varying vec2 v_STUV;

void main() {
    v_UV = a_UV;
    v_STUV = (u_STMatrix * vec4(a_UV, 0.0, 1.0)).xy;
    gl_Position = u_PMatrix * u_MMatrix * tiltMatrix * a_Position;
}
