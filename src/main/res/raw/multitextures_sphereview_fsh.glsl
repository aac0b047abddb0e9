precision mediump float;
uniform sampler2D texture0;
uniform sampler2D texture1;
uniform float alpha;
varying vec2 v_texcoord;

// The second texture is laid over the first with the given alpha.
void main() {
    vec4 base = texture2D(texture0, v_texcoord);
    vec4 over = texture2D(texture1, v_texcoord);
    gl_FragColor = mix(base, over, over.a * alpha);
}
