// Textured sphere or tile seen by the camera.
attribute vec4 a_Position;
attribute vec2 a_UV;
uniform mat4 u_MMatrix;
uniform mat4 u_PMatrix;
varying vec2 v_UV;
void main() {
    gl_Position = u_PMatrix * u_MMatrix * a_Position;
    v_UV = a_UV;
}
