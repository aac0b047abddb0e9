precision mediump float;
uniform sampler2D texture0;
uniform sampler2D texture1;
uniform float first_tex_val;
varying vec2 v_texcoord;
vec2 tiltedUV(vec2 uv);

// Left part of the plate from texture0, the rest from texture1, split at first_tex_val.
void main() {
    vec2 uv = tiltedUV(v_texcoord);
    if (uv.x < first_tex_val) {
        gl_FragColor = texture2D(texture0, vec2(uv.x / first_tex_val, uv.y));
    } else {
        gl_FragColor = texture2D(texture1, vec2((uv.x - first_tex_val) / (1.0 - first_tex_val), uv.y));
    }
}
