// Crop export (CropShadedProgram): sphere, tile, background and telop boards.
// u_MMatrix is the view (look-at) or model matrix, u_PMatrix the projection, tiltMatrix the
// per-frame tilt correction; u_STMatrix maps the decoder frame's UV.
attribute vec4 a_Position;
attribute vec2 a_UV;
uniform mat4 u_MMatrix;
uniform mat4 u_PMatrix;
uniform mat4 u_STMatrix;
uniform mat4 tiltMatrix;
varying vec2 v_UV;
varying vec2 v_RawUV;

void main() {
    gl_Position = u_PMatrix * u_MMatrix * tiltMatrix * a_Position;
    v_UV = (u_STMatrix * vec4(a_UV, 0.0, 1.0)).xy;
    v_RawUV = a_UV;
}
