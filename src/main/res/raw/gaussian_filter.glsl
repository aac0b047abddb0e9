attribute vec3 position;
attribute vec2 texcoord;
uniform int flip_virtical;
varying vec2 v_texcoord;

// Full-plate quad for the gaussian passes; flip_virtical 1 turns the picture upside down.
void main() {
    v_texcoord = flip_virtical == 1 ? vec2(texcoord.x, 1.0 - texcoord.y) : texcoord;
    gl_Position = vec4(position, 1.0);
}
