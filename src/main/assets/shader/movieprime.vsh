attribute vec4 a_Position;
attribute vec2 a_UV;
uniform mat4 u_MMatrix;
uniform mat4 u_PMatrix;
uniform mat4 u_STMatrix;
uniform mat4 tiltMatrix;
uniform bool flip_vertical;
varying vec2 v_UV;
varying vec2 v_STUV;

// Movie sphere, tiles, background and billboards. v_STUV is the coordinate in the latest video
// frame (SurfaceTexture transform), v_UV the plain one for still textures.
void main() {
    vec2 uv = flip_vertical ? vec2(a_UV.x, 1.0 - a_UV.y) : a_UV;
    v_UV = uv;
    v_STUV = (u_STMatrix * vec4(uv, 0.0, 1.0)).xy;
    gl_Position = u_PMatrix * u_MMatrix * tiltMatrix * a_Position;
}
