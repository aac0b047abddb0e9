precision mediump float;
uniform sampler2D texture0;
uniform sampler2D texture1;
uniform float first_tex_val;
varying vec2 v_texcoord;
vec2 tiltedUV(vec2 uv);

// The source image is split in two textures at u = first_tex_val.
void main() {
    vec2 uv = tiltedUV(v_texcoord);
    if (uv.x < first_tex_val) {
        gl_FragColor = texture2D(texture0, vec2(uv.x / first_tex_val, uv.y));
    } else {
        gl_FragColor = texture2D(texture1, vec2((uv.x - first_tex_val) / (1.0 - first_tex_val), uv.y));
    }
}
