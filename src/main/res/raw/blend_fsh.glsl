precision mediump float;
uniform sampler2D texture;
uniform sampler2D sourceTexture;
uniform sampler2D orgTexture;
uniform float alpha;
varying vec2 v_texcoord;
varying float v_weight;

// Paints sourceTexture (blurred, or the original to erase) over the original, fading out at the rim.
void main() {
    vec4 original = texture2D(orgTexture, v_texcoord);
    vec4 source = texture2D(sourceTexture, v_texcoord);
    gl_FragColor = mix(original, source, clamp(v_weight * alpha, 0.0, 1.0));
}
