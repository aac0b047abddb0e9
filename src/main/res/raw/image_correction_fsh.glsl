uniform float brightness;
uniform float contrast;
uniform float saturation;

vec4 imageCorrection(vec4 color) {
    vec3 c = color.rgb + vec3(brightness);
    c = (c - vec3(0.5)) * contrast + vec3(0.5);
    float luminance = dot(c, vec3(0.299, 0.587, 0.114));
    c = vec3(luminance) + (c - vec3(luminance)) * saturation;
    return vec4(clamp(c, 0.0, 1.0), color.a);
}
