// Image corrections, same order and formulas as Retouch.fsh and the filters' CPU path.
uniform float brightness;
uniform float contrast;
uniform float saturation;
uniform float exposure;
uniform float temperature;
uniform float highlight;
uniform float shadow;

vec4 imageCorrection(vec4 color) {
    vec3 c = (color.rgb * pow(2.0, exposure) + vec3(brightness - 0.5)) * contrast + vec3(0.5);
    float luminance = clamp(dot(c, vec3(0.299, 0.587, 0.114)), 0.0, 1.0);
    float lift = shadow * 0.5 * (1.0 - luminance) * (1.0 - luminance);
    float pull = (1.0 - highlight) * 0.5 * luminance * luminance;
    c += vec3(lift - pull);
    luminance = dot(c, vec3(0.299, 0.587, 0.114));
    c = vec3(luminance) + (c - vec3(luminance)) * saturation;
    c.r += temperature * 0.25;
    c.b -= temperature * 0.25;
    return vec4(clamp(c, 0.0, 1.0), color.a);
}
