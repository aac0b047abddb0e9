precision mediump float;
uniform sampler2D texture;
uniform vec2 size;
uniform int flip_virtical;
varying vec2 v_texcoord;
vec2 blurStep();

// Nine-tap gaussian along blurStep() (one texel in x or y; size is one texel in uv).
void main() {
    vec2 uv = v_texcoord;
    if (flip_virtical == 1) {
        uv.y = 1.0 - uv.y;
    }
    vec2 stepUV = blurStep() * size;
    vec4 sum = texture2D(texture, uv) * 0.2270270270;
    sum += texture2D(texture, uv + stepUV * 1.3846153846) * 0.3162162162;
    sum += texture2D(texture, uv - stepUV * 1.3846153846) * 0.3162162162;
    sum += texture2D(texture, uv + stepUV * 3.2307692308) * 0.0702702703;
    sum += texture2D(texture, uv - stepUV * 3.2307692308) * 0.0702702703;
    gl_FragColor = sum;
}
