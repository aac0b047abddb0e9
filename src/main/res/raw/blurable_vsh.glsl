attribute vec4 position;
attribute vec2 texcoord;
uniform mat4 mvp_matrix;
varying vec2 v_texcoord;

void main() {
    v_texcoord = texcoord;
    gl_Position = mvp_matrix * position;
}
