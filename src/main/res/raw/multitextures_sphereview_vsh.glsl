attribute vec4 a_Position;
attribute vec2 a_UV_L;
attribute vec2 a_UV_R;
uniform mat4 u_MMatrix;
uniform mat4 u_PMatrix;
uniform bool flip_vertical;
varying vec2 v_UV_L;
varying vec2 v_UV_R;

void main() {
    v_UV_L = flip_vertical ? vec2(a_UV_L.x, 1.0 - a_UV_L.y) : a_UV_L;
    v_UV_R = flip_vertical ? vec2(a_UV_R.x, 1.0 - a_UV_R.y) : a_UV_R;
    gl_Position = u_PMatrix * u_MMatrix * a_Position;
}
