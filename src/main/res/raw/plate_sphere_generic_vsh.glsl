attribute vec3 position;
attribute vec2 texcoord;
varying vec2 v_texcoord;

// Full-plate quad: position is already in clip space.
void main() {
    v_texcoord = texcoord;
    gl_Position = vec4(position, 1.0);
}
