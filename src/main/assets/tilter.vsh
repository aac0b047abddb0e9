// Full-viewport quad for levelling an equirectangular image.
attribute vec4 a_Position;
attribute vec2 a_UV;
varying vec2 v_UV;
void main() {
    gl_Position = a_Position;
    v_UV = a_UV;
}
