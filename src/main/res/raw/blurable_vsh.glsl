attribute vec4 position;
attribute vec2 texcoord;
uniform mat4 modelViewProjectionMatrix;
varying vec2 v_texcoord;

void main() {
    v_texcoord = texcoord;
    gl_Position = modelViewProjectionMatrix * position;
}
