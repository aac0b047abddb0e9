precision mediump float;
uniform sampler2D texture;
varying vec2 v_texcoord;
vec2 tiltedUV(vec2 uv);

void main() {
    gl_FragColor = texture2D(texture, tiltedUV(v_texcoord));
}
