precision mediump float;
// Old film look: sepia, grain, a scratch and a vignette; RandomValue and TimeLapse move the grain
// and scratch between frames.
uniform float SepiaValue;
uniform float NoiseValue;
uniform float ScratchValue;
uniform float InnerVignetting;
uniform float OuterVignetting;
uniform float RandomValue;
uniform float TimeLapse;

float oldFilmRandom(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

vec4 oldFilmFilter(vec4 color, vec2 uv) {
    float grey = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    vec3 sepia = vec3(grey) * vec3(1.2, 1.0, 0.8);
    vec3 c = mix(color.rgb, sepia, SepiaValue);
    c += (oldFilmRandom(uv + vec2(RandomValue, TimeLapse)) - 0.5) * NoiseValue;
    float scratchX = fract(RandomValue * 7.0);
    if (ScratchValue > 0.0 && abs(uv.x - scratchX) < 0.001) {
        c = mix(c, vec3(1.0), ScratchValue);
    }
    float d = distance(uv, vec2(0.5));
    c *= 1.0 - smoothstep(InnerVignetting, OuterVignetting, d);
    return vec4(clamp(c, 0.0, 1.0), color.a);
}
