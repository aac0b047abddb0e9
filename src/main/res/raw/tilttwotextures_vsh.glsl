attribute vec3 position;
attribute vec2 texcoord0;
varying vec2 v_texcoord;

void main() {
    v_texcoord = texcoord0;
    gl_Position = vec4(position, 1.0);
}
