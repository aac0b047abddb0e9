attribute vec4 a_Position;
attribute vec2 a_UV;
attribute vec4 a_Color;
uniform mat4 u_PMatrix;
uniform mat4 u_MMatrix;
uniform mat4 u_STMatrix;
varying vec2 v_UV;
varying vec4 v_Color;

// A flat board showing a video frame: the coordinate goes through the SurfaceTexture transform.
void main() {
    v_UV = (u_STMatrix * vec4(a_UV, 0.0, 1.0)).xy;
    v_Color = a_Color;
    gl_Position = u_PMatrix * u_MMatrix * a_Position;
}
