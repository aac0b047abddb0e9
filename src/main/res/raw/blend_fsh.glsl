precision mediump float;
uniform sampler2D texture0;
uniform sampler2D texture1;
uniform vec2 center;
uniform float size;
varying vec2 v_texcoord;

// texture1 (blurred) inside the brush circle around center, texture0 elsewhere.
void main() {
    float inside = 1.0 - smoothstep(size * 0.8, size, distance(v_texcoord, center));
    gl_FragColor = mix(texture2D(texture0, v_texcoord), texture2D(texture1, v_texcoord), inside);
}
