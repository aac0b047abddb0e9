// Stitches a dual-fisheye frame into an equirectangular target; position.x runs -1..1 across 360 degrees.
attribute vec4 position;
attribute vec4 texcoordA;
attribute vec4 texcoordB;
uniform mat4 stMatrix;
varying vec2 v_UVA;
varying vec2 v_UVB;
varying float v_X;
void main() {
    gl_Position = position;
    v_UVA = (stMatrix * texcoordA).xy;
    v_UVB = (stMatrix * texcoordB).xy;
    v_X = position.x;
}
