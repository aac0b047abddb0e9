precision mediump float;
uniform sampler2D texture;
uniform vec2 size;
varying vec2 v_texcoord;

// Nine-tap gaussian along y (size is one texel in texture coordinates).
void main() {
    vec2 stepUV = vec2(0.0, size.y);
    vec4 sum = texture2D(texture, v_texcoord) * 0.2270270270;
    sum += texture2D(texture, v_texcoord + stepUV * 1.3846153846) * 0.3162162162;
    sum += texture2D(texture, v_texcoord - stepUV * 1.3846153846) * 0.3162162162;
    sum += texture2D(texture, v_texcoord + stepUV * 3.2307692308) * 0.0702702703;
    sum += texture2D(texture, v_texcoord - stepUV * 3.2307692308) * 0.0702702703;
    gl_FragColor = sum;
}
