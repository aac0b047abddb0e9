precision mediump float;
// Old film look: sepia, grain of noiseSize pixels, vertical scratches and a vignette; seed moves
// grain and scratches between frames.
uniform float sepia;
uniform float noise;
uniform float noiseSize;
uniform float scratch;
uniform float scratchDensity;
uniform float scratchWidth;
uniform float vignetting;
uniform float vignettingAlpha;
uniform float vignettingBlur;
uniform float seed;

float oldFilmRandom(vec2 p) {
    return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453);
}

vec4 oldFilmFilter(vec4 color, vec2 uv, vec4 filterArea, vec2 dimensions) {
    float grey = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    vec3 c = mix(color.rgb, vec3(grey) * vec3(1.2, 1.0, 0.8), sepia);

    vec2 cell = floor(uv * dimensions / max(noiseSize, 1.0));
    c += (oldFilmRandom(cell + vec2(seed)) - 0.5) * noise;

    float column = floor(uv.x * filterArea.x / max(scratchWidth, 1.0));
    if (oldFilmRandom(vec2(column, seed)) < scratchDensity * 0.05) {
        c = mix(c, vec3(scratch > 0.0 ? 1.0 : 0.0), abs(scratch));
    }

    float d = distance(uv, vec2(0.5)) * 2.0;
    float shade = smoothstep(vignetting, vignetting + vignettingBlur, d);
    c *= 1.0 - shade * vignettingAlpha;
    return vec4(clamp(c, 0.0, 1.0), color.a);
}
