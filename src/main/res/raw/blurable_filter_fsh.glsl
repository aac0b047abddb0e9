precision mediump float;
uniform sampler2D texture;
varying vec2 v_texcoord;
vec4 imageCorrection(vec4 color);

void main() {
    gl_FragColor = imageCorrection(texture2D(texture, v_texcoord));
}
