attribute vec4 a_Position;
attribute vec2 a_UV;
uniform mat4 u_MMatrix;
uniform mat4 u_PMatrix;
uniform bool flip_vertical;
varying vec2 v_UV;

void main() {
    v_UV = flip_vertical ? vec2(a_UV.x, 1.0 - a_UV.y) : a_UV;
    gl_Position = u_PMatrix * u_MMatrix * a_Position;
}
