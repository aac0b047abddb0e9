attribute vec4 a_Position;
attribute vec2 a_UV;
attribute vec4 a_Color;
uniform mat4 u_PMatrix;
uniform mat4 u_MMatrix;
uniform mat4 u_STMatrix;
varying vec2 v_UV;
varying vec4 v_Color;

// A flat board (screen, telop, snapshot) with a still texture.
void main() {
    v_UV = a_UV;
    v_Color = a_Color;
    gl_Position = u_PMatrix * u_MMatrix * a_Position;
}
