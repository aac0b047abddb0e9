// Tone curve part, joined in front of a fragment shader that calls acvFilter().
uniform sampler2D u_ToneCurveTexture;

vec4 acvFilter(vec4 color) {
    return vec4(texture2D(u_ToneCurveTexture, vec2(color.r, 0.5)).r,
                texture2D(u_ToneCurveTexture, vec2(color.g, 0.5)).g,
                texture2D(u_ToneCurveTexture, vec2(color.b, 0.5)).b,
                color.a);
}
