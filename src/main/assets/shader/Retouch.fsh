precision mediump float;
// Image corrections, in the same order and with the same formulas as AbstractFilter's CPU path.
uniform float brightness;
uniform float contrast;
uniform float saturation;
uniform float exposure;
uniform float temperature;
uniform float highlight;
uniform float shadow;

vec4 retouch(vec4 color) {
    vec3 c = color.rgb * pow(2.0, exposure) + vec3(brightness);
    c = (c - vec3(0.5)) * contrast + vec3(0.5);
    float luminance = dot(c, vec3(0.299, 0.587, 0.114));
    c = vec3(luminance) + (c - vec3(luminance)) * saturation;
    c.r += temperature * 0.5;
    c.b -= temperature * 0.5;
    luminance = clamp(dot(c, vec3(0.299, 0.587, 0.114)), 0.0, 1.0);
    float dark = (1.0 - luminance) * (1.0 - luminance);
    float bright = luminance * luminance;
    c += vec3(shadow * dark * 0.5);
    c -= vec3((1.0 - highlight) * bright * 0.5);
    return vec4(clamp(c, 0.0, 1.0), color.a);
}
