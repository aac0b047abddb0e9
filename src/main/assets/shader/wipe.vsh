attribute vec4 position;
attribute vec2 texcoord;
uniform mat4 modelViewProjectionMatrix;
varying vec2 v_texcoord;

// The wipe window; texcoord runs over the window (-w..w, -1..1).
void main() {
    v_texcoord = texcoord;
    gl_Position = modelViewProjectionMatrix * position;
}
