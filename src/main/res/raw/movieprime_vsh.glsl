attribute vec4 position;
attribute vec2 texcoord;
uniform mat4 mvp_matrix;
uniform mat4 st_matrix;
varying vec2 v_texcoord;

void main() {
    v_texcoord = (st_matrix * vec4(texcoord, 0.0, 1.0)).xy;
    gl_Position = mvp_matrix * position;
}
