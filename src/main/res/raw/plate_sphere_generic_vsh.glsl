attribute vec4 position;
attribute vec2 texcoord;
varying vec2 v_texcoord;

// Full-screen plate: position is already in clip space.
void main() {
    v_texcoord = texcoord;
    gl_Position = position;
}
